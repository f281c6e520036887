/*
 * Splits fixed-width content into birth date, CPF, NIS, RG and a trailing remainder, then checks
 * the CPF and the date. Each problem is recorded as an anomaly instead of being thrown, and the
 * name counts as the Fisic kind.
 */
package renravel.icpbrasil.cert.utils;

import renravel.util.CPF;

import java.util.GregorianCalendar;
import java.util.Hashtable;

public class AlternativeOtherName21676131 extends MandatoryAlternativeOtherName{
    String date,cpf,nis,rg,ouf;

    public AlternativeOtherName21676131(OtherName on) {
        super(on);
        // Short content is flagged but still sliced, because slice clamps both bounds. With 40
        // characters, rg gets characters 30 to 40 and ouf is empty.
        if (content.length() < 45)
            addAnomaly(CertificateAnomaly.SUBJECT_ALT_NAME_FORMAT_INVALID, content);
        date = slice(content, 0, 8);
        cpf  = slice(content, 8, 19); // CPF
        nis  = slice(content, 19, 30); // NIS (PIS, PASEP ou CI)
        rg   = slice(content, 30, 45);          // RG
        ouf = slice(content, 45, content.length());			// OU
        try {
            // Only a thrown exception matters here; the constructed CPF object is discarded.
            new CPF(cpf);
        } catch (Exception ex) {
            addAnomaly(CertificateAnomaly.CPF_INVALID, cpf);
        }
        // The date is read as ddMMyyyy. With leniency off, getTime rejects impossible values such
        // as 31022000, which is 31 February 2000. Short or non-numeric text fails in substring or
        // parseInt, and every one of these cases records BIRTH_DATE_INVALID.
        try {
            GregorianCalendar data = new GregorianCalendar();
            data.setLenient(false);
            data.set(GregorianCalendar.YEAR, Integer.parseInt(date.substring(4, 8)));
            // Calendar months are zero-based
            data.set(GregorianCalendar.MONTH, Integer.parseInt(date.substring(2, 4)) - 1);
            data.set(GregorianCalendar.DATE, Integer.parseInt(date.substring(0, 2)));
            data.getTime();
        } catch (Exception ex) {
            addAnomaly(CertificateAnomaly.BIRTH_DATE_INVALID,date);
        }

    }
    private static String slice(String s, int begin, int end) {
        int length = s.length();
        return s.substring(Math.min(begin, length), Math.min(end, length));
    }

    public boolean isFisic(){
        return true;
    }

    /**
     * These keys match the 2.16.76.1.3.4 variant, so when both names are merged into SubjectNames
     * the later one overwrites the earlier one.
     */
    public Hashtable<String,String> getValue(){
        Hashtable<String,String> table = new Hashtable<String, String>(5);
        table.put("CPF",cpf);
        table.put("DATE",date);
        table.put("NIS",nis);
        table.put("RG",rg);
        table.put("OUF",ouf);
        return table;
    }

}
