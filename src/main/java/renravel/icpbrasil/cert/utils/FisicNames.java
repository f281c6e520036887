/*
 * Builds the Fisic view of a certificate's subject names by merging every name's key-value pairs
 * into this table. Each OID from the mandatory list that no name carried is reported as a fault.
 * The accessors read the merged CPF, RG and DATE entries.
 */
package renravel.icpbrasil.cert.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FisicNames extends SubjectNames {
    static String[] mandatory = {"2.16.76.1.3.1", "2.16.76.1.3.6", "2.16.76.1.3.5", "2.16.76.1.3.9"};

    protected FisicNames(List<AlternativeOtherName> names) {
        List<String> nec = new LinkedList<String>();
        nec.addAll(Arrays.asList(mandatory));
        for (AlternativeOtherName name : names) {
            String oid = name.getOid();
            // Only the first match is removed, so a duplicate OID removes nothing more. Because
            // putAll is used, a later name with the same key overwrites an earlier one.
            for (int i = 0; i < nec.size(); i++) {
                if (nec.get(i).equals(oid)) {
                    nec.remove(i);
                    break;
                }
            }
            this.putAll(name.getValue());
        }
        for (String fault : nec) {
            anomalys.add(new CertificateAnomaly(CertificateAnomaly.FISIC_SUBJECT_ALT_NAME_FAULT, fault));
        }
    }

    public String getCPF() {
        return this.get("CPF");
    }

    public String getRG() {
        // Expects an RG entry to be present. Leading zeros are stripped, so 000012345 becomes
        // 12345 and an RG made only of zeros becomes empty.
        String rg = this.get("RG");
        while (rg.startsWith("0")) {
            rg = rg.substring(1);
        }
        return rg;
    }

    public Date getBorn() throws ParseException {
        // This format is lenient by default, unlike the constructor's date check, so only
        // unparsable text raises ParseException.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        return format.parse(this.get("DATE"));
    }
}
