/*
 * Reads a certificate's subject alternative names and builds one AlternativeOtherName for each
 * otherName entry. It returns either a FisicNames or a JuridicNames table holding their merged
 * values. Anomalies from each name and from the chosen subclass all end up in one list on the
 * result.
 */
package renravel.icpbrasil.cert.utils;

import renravel.icpbrasil.cert.ICPBrasilFinalUserCertificate;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SubjectNames extends Hashtable<String,String>{
    List<CertificateAnomaly> anomalys = new LinkedList<CertificateAnomaly>();

    protected SubjectNames(){
    }

    public static SubjectNames getInstance(ICPBrasilFinalUserCertificate cert) {
        GeneralNames gns = cert.getSubjectAlternativeName();
        List<CertificateAnomaly> anomalys = new LinkedList<CertificateAnomaly>();
        List<AlternativeOtherName> names = new LinkedList<AlternativeOtherName>();
        int juridic = 0;
        int fisic = 0;
        for(GeneralName gn : gns.getNames()){
            // Tag 0 is the otherName choice of GeneralName, so other name forms are skipped.
            if(gn.getTagNo() == 0){
                OtherName other = OtherName.getInstance((DLSequence)gn.getName().toASN1Primitive());
                AlternativeOtherName aon = AlternativeOtherName.getInstance(other);
                names.add(aon);
                anomalys.addAll(aon.getAnomalys());
                if(aon.isFisic())
                    fisic++;
                else if(aon.isJuridic())
                    juridic++;
            }
        }
        SubjectNames ret;
        // The majority kind decides, so two Fisic names and one Juridic name give FisicNames.
        // Ties, including the case where no name is classified, go to JuridicNames.
        if(fisic > juridic)
            ret = new FisicNames(names);
        else
            ret = new JuridicNames(names);
        // The subclass constructor has already added its missing-OID faults, so the per-name
        // anomalies come after them in the list.
        ret.anomalys.addAll(anomalys);
        return ret;
    }
    public List<CertificateAnomaly> getAnomalys(){
        return anomalys;
    }


}
