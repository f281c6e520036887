/*
 * Checks that the CNPJ and CPF constructors accept numbers with correct check digits and throw on
 * a changed check digit or on a number one digit short. The CPF cases alter each of its two check
 * digits separately.
 */
package renravel.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DocumentNumbersTest {

    @Test
    void cnpjChecksItsDigitsAndLength() {
        assertDoesNotThrow(() -> new CNPJ("11222333000181"));
        assertThrows(Exception.class, () -> new CNPJ("11222333000182"));
        assertThrows(Exception.class, () -> new CNPJ("1122233300018"));
    }

    @Test
    void cpfChecksItsDigitsAndLength() {
        assertDoesNotThrow(() -> new CPF("11144477735"));
        // a remainder under 2 gives the check digit 0
        assertDoesNotThrow(() -> new CPF("12345678909"));
        // Changes the first check digit while keeping the second; the next line does the reverse.
        assertThrows(Exception.class, () -> new CPF("11144477745"));
        assertThrows(Exception.class, () -> new CPF("11144477736"));
        assertThrows(Exception.class, () -> new CPF("1114447773"));
    }
}
