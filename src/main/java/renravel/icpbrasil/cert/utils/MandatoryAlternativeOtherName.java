/*
 * Adds the format checks shared by all OID-specific names. The value must be a printable or octet
 * string, and the content may use only letters, digits, space and the listed punctuation.
 */
package renravel.icpbrasil.cert.utils;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class MandatoryAlternativeOtherName extends AlternativeOtherName {

    public MandatoryAlternativeOtherName(OtherName on) {
        super(on);
        if (!((on.getValue().getObject() instanceof DERPrintableString)
                || (on.getValue().getObject() instanceof DEROctetString)))
            addAnomaly(CertificateAnomaly.SUBJECT_ALT_NAME_FORMAT_INVALID,on);
        // A null content becomes empty so that subclasses can measure and slice it. The regex then
        // accepts it, because it allows zero characters.
        if (content == null)
            content = "";
        if(!(content.matches("[a-zA-Z0-9!\"#$%&'()*\\+,\\-./\\:; ]*"))){
            addAnomaly(CertificateAnomaly.INVALID_SPECIAL_CHARACTER,on);
        }

    }
}
