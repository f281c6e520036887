/*
 * Returns the whole content under the single key NOME and counts as the Juridic kind, with no
 * checks beyond those of its parent.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Hashtable;

public class AlternativeOtherName21676132 extends MandatoryAlternativeOtherName{

    protected AlternativeOtherName21676132(OtherName on) {
        super(on);

    }

    @Override
    public boolean isJuridic(){
        return true;
    }

    @Override
    public Hashtable<String,String> getValue(){
        Hashtable<String,String> table = new Hashtable<String, String>();
        table.put("NOME",content);
        return table;
    }

}
