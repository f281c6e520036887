/*
 * Returns the whole content under the key CEI and counts as the Juridic kind, so it shares a key
 * with the 2.16.76.1.3.6 variant when merged.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Hashtable;

public class AlternativeOtherName21676137 extends MandatoryAlternativeOtherName{

    protected AlternativeOtherName21676137(OtherName on) {
        super(on);
    }

    @Override
    public boolean isJuridic(){
        return true;
    }

    @Override
    public Hashtable<String,String> getValue(){
        Hashtable<String,String> table = new Hashtable<String, String>();
        table.put("CEI",content);
        return table;
    }
}
