/*
 * Parses one LPA policy entry by position, in this order: name, field of application, signing
 * period, an optional revocation date, the policy URIs and the policy digests.
 */
package renravel.icpbrasil.signatures.policy;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.x500.DirectoryString;

public class PolicyInfo {

    private DirectoryString policyName;

    private DirectoryString fieldOfApplication;

    private SigningPeriod signingPeriod;

    private ASN1UTCTime revocationDate;

    private PoliciesURI policiesURI;

    private PoliciesDigest policiesDigest;

    public PolicyInfo(ASN1Sequence policyInfo) {

        // i is the running index, and each read advances it, so the optional date shifts the
        // positions of the two sequences after it.
        int i = 0;
        this.policyName = DirectoryString.getInstance(policyInfo.getObjectAt(i++));
        this.fieldOfApplication = DirectoryString.getInstance(policyInfo.getObjectAt(i++));
        this.signingPeriod = new SigningPeriod(ASN1Sequence.getInstance(policyInfo.getObjectAt(i++)));

        // the revocation date is optional
        if (policyInfo.getObjectAt(i).getClass().equals(ASN1UTCTime.class)) {
            this.revocationDate = ASN1UTCTime.getInstance(policyInfo.getObjectAt(i++));
        }

        this.policiesURI = new PoliciesURI(ASN1Sequence.getInstance(policyInfo.getObjectAt(i++)));

        this.policiesDigest = new PoliciesDigest(ASN1Sequence.getInstance(policyInfo.getObjectAt(i++)));

    }

    public DirectoryString getFieldOfApplication() {
        return fieldOfApplication;
    }

    public PoliciesDigest getPoliciesDigest() {
        return policiesDigest;
    }

    public PoliciesURI getPoliciesURI() {
        return policiesURI;
    }

    public DirectoryString getPolicyName() {
        return policyName;
    }

    public ASN1UTCTime getRevocationDate() {
        return revocationDate;
    }

    public SigningPeriod getSigningPeriod() {
        return signingPeriod;
    }

}
