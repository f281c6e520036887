package renravel.icpbrasil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renravel.TestServices;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import services.ICPBrasilServices;

class ICPBrasilStoreTest {

    static ICPBrasilServices services;

    @BeforeAll
    static void start() throws Exception {
        services = TestServices.get();
    }

    @Test
    void signersOfTheKeyStoreLoadTheirKeys() throws Exception {
        List<String> aliases = new LinkedList<>();
        for (ICPBrasilSigner signer : ICPBrasilStore.getInstance().getSigners()) {
            aliases.add(signer.getAlias());
        }
        assertTrue(aliases.contains("FULANO DE TAL"), aliases.toString());
        assertTrue(aliases.contains("BELTRANO DA SILVA"), aliases.toString());

        ICPBrasilSigner signer = ICPBrasilStore.getInstance().getSigner(ICPBrasilCertificate.getInstance(services.fulano.certificate));
        assertEquals("FULANO DE TAL", signer.getAlias());
        signer.load(null);
        assertArrayEquals(services.fulano.keys.getPrivate().getEncoded(), signer.getKey().getEncoded());
    }
}
