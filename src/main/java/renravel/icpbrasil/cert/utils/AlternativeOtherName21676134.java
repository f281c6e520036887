/*
 * Uses the same fixed-width layout and the same checks as the 2.16.76.1.3.1 variant: birth date,
 * CPF, NIS, RG and a trailing remainder. The difference is that this name counts as the Juridic
 * kind, and its CPF and date problems become anomalies instead of exceptions.
 */
package renravel.icpbrasil.cert.utils;

import renravel.util.CPF;

import java.util.GregorianCalendar;
import java.util.Hashtable;

public class AlternativeOtherName21676134 extends MandatoryAlternativeOtherName {
    String date,cpf,nis,rg,ouf;

    protected AlternativeOtherName21676134(OtherName on) {
        super(on);
        // Short content is flagged but still sliced with clamped bounds. With 30 characters, rg
        // and ouf are both empty and the CPF and date are read as usual.
        if (content.length() < 45)
            addAnomaly(CertificateAnomaly.SUBJECT_ALT_NAME_FORMAT_INVALID, content);
        date = slice(content, 0, 8);
        cpf  = slice(content, 8, 19); // CPF
        nis  = slice(content, 19, 30); // NIS (PIS, PASEP ou CI)
        rg   = slice(content, 30, 45);          // RG
        ouf = slice(content, 45, content.length());			// OU
        try {
            new CPF(cpf);
        } catch (Exception ex) {
            addAnomaly(CertificateAnomaly.CPF_INVALID, cpf);
        }
        // Non-lenient parsing makes getTime throw for impossible dates such as 31022000. Text
        // shorter than 8 characters fails earlier in substring, and either failure records
        // BIRTH_DATE_INVALID.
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
    @Override
    public boolean isJuridic(){
        return true;
    }
    @Override
    public Hashtable<String,String> getValue(){
        // The keys are identical to the 2.16.76.1.3.1 variant, so merging both into one table
        // keeps only the later values.
        Hashtable<String,String> table = new Hashtable<String, String>(5);
        table.put("CPF",cpf);
        table.put("DATE",date);
        table.put("NIS",nis);
        table.put("RG",rg);
        table.put("OUF",ouf);
        return table;
    }
}
