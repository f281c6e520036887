/*
 * Returns the whole content under the key CEI and counts as the Fisic kind, with no checks beyond
 * those of its parent.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Hashtable;

public class AlternativeOtherName21676136 extends MandatoryAlternativeOtherName {


    public AlternativeOtherName21676136(OtherName on) {
        super(on);
    }

    @Override
    public boolean isFisic(){
        return true;
    }
    @Override
    public Hashtable<String,String> getValue(){
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("CEI",content);
        return table;
    }
}
