/*
 * Validates the whole content by constructing a CNPJ and returns it under the key CNPJ. A failed
 * check records CNPJ_INVALID with the content as its reference, and the name counts as the Juridic
 * kind.
 */
package renravel.icpbrasil.cert.utils;

import renravel.util.CNPJ;

import java.util.Hashtable;

public class AlternativeOtherName21676133 extends MandatoryAlternativeOtherName{

    protected AlternativeOtherName21676133(OtherName on) {
        super(on);
        try {
            new CNPJ(content);
        } catch (Exception ex) {
            addAnomaly(CertificateAnomaly.CNPJ_INVALID, content);
        }
    }

    @Override
    public boolean isJuridic(){
        return true;
    }

    @Override
    public Hashtable<String,String> getValue(){
        Hashtable<String,String> table = new Hashtable<String, String>();
        table.put("CNPJ",content);
        return table;
    }
}
