/*
 * Splits content into four fixed-width parts: 12 characters of titulo, 3 of zona, 4 of secao and
 * the rest as municipio. The name counts as the Fisic kind, and no part is validated beyond
 * overall length.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Hashtable;

public class AlternativeOtherName21676135 extends MandatoryAlternativeOtherName{
    String titulo,zona,secao,municipio;

    public AlternativeOtherName21676135(OtherName on) {
        super(on);
        // Content under 19 characters is flagged but still sliced. With 14 characters, zona gets
        // characters 12 to 14 while secao and municipio are empty.
        if (content.length() < 19)
            addAnomaly(CertificateAnomaly.SUBJECT_ALT_NAME_FORMAT_INVALID, content);
        titulo = slice(content, 0, 12);
        zona  = slice(content, 12, 15);
        secao  = slice(content, 15, 19);
        municipio = slice(content, 19, content.length());
    }

    private static String slice(String s, int begin, int end) {
        int length = s.length();
        return s.substring(Math.min(begin, length), Math.min(end, length));
    }

    @Override
    public boolean isFisic(){
        return true;
    }

    @Override
    public Hashtable<String,String> getValue(){
        Hashtable<String,String> table = new Hashtable<String, String>();
        table.put("TITULO",titulo);
        table.put("ZONA",zona);
        table.put("SECAO",secao);
        table.put("MUNICIPIO",municipio);
        return table;
    }

}
