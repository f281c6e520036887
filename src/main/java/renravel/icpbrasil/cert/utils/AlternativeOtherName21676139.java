/*
 * Returns the whole content under the key RIC and counts as the Fisic kind, with no checks beyond
 * those of its parent.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Hashtable;

public class AlternativeOtherName21676139 extends MandatoryAlternativeOtherName {


    public AlternativeOtherName21676139(OtherName on) {
        super(on);
    }

    @Override
    public boolean isFisic(){
        return true;
    }
    @Override
    public Hashtable<String,String> getValue(){
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("RIC",content);
        return table;
    }
}
