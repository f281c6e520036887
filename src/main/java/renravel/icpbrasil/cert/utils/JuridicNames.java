/*
 * Builds the Juridic view by merging every name's key-value pairs into this table. For each OID in
 * the mandatory list that no name carried, it records JURIDIC_SUBJECT_ALT_NAME_FAULT with that OID
 * as the reference.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class JuridicNames extends SubjectNames {

    static String[] mandatory = {"2.16.76.1.3.4","2.16.76.1.3.2","2.16.76.1.3.3","2.16.76.1.3.7"};

    protected JuridicNames(List<AlternativeOtherName> names){
        List<String> nec = new LinkedList<String>();
        nec.addAll(Arrays.asList(mandatory));
        for(AlternativeOtherName name : names){
            String oid = name.getOid();
            // Each name removes at most one matching OID, so a duplicate name cannot hide a
            // different OID that is missing.
            for(int i = 0; i < nec.size(); i++){
                if (nec.get(i).equals(oid)) {
                    nec.remove(i);
                    break;
                }
            }
            this.putAll(name.getValue());
        }
        for(String fault : nec){
            anomalys.add(new CertificateAnomaly(CertificateAnomaly.JURIDIC_SUBJECT_ALT_NAME_FAULT,fault));
        }
    }
}
