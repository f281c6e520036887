/*
 * Wraps a decoded LPA sequence. Element 0 is parsed into PolicyInfos at construction, and element
 * 1 is read as the next-update time; Policy then searches the parsed entries.
 */
package renravel.icpbrasil.signatures.policy;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;

public class LPA {
    
    private ASN1Sequence lpa;
    private PolicyInfos policyInfos;
    private ASN1UTCTime nextUpdate;
    private ASN1GeneralizedTime nextUpdateGeneralized;

    public LPA(ASN1Sequence lpa) {
        this.lpa = lpa;
        this.policyInfos = new PolicyInfos(ASN1Sequence.getInstance(lpa.getObjectAt(0)));
        
        // nextUpdate may be encoded as UTCTime or as GeneralizedTime
        try {
            // If element 1 is a GeneralizedTime, getInstance throws and only nextUpdateGeneralized
            // is set, so getNextUpdate then returns null.
            this.nextUpdate = ASN1UTCTime.getInstance(lpa.getObjectAt(1));
        } catch (IllegalArgumentException ex) {
            this.nextUpdateGeneralized = ASN1GeneralizedTime.getInstance(lpa.getObjectAt(1));
        }
        
    }

    public ASN1UTCTime getNextUpdate() {
        return nextUpdate;
    }

    public PolicyInfos getPolicyInfos() {
        return policyInfos;
    }

    public ASN1Sequence getLpa() {
        return lpa;
    }
    
}
