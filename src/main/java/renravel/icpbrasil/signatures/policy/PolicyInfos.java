/*
 * Turns the LPA's sequence of policy entries into a list of PolicyInfo objects at construction and
 * keeps the source sequence alongside.
 */
package renravel.icpbrasil.signatures.policy;

import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Sequence;

public class PolicyInfos {

    private ASN1Sequence policyInfos;
    private ArrayList<PolicyInfo> policyInfo;

    public PolicyInfos(ASN1Sequence policyInfos) {
        this.policyInfo = new ArrayList<>();
        this.policyInfos = policyInfos;

        ASN1Sequence policyInfoSequence;
        PolicyInfo parsedPolicyInfo;
        // Keeps the source order, which Policy.inLPA relies on by returning the first name match;
        // an empty sequence gives an empty list.
        for (int i = 0; i < policyInfos.size(); i++) {
            policyInfoSequence = ASN1Sequence.getInstance(policyInfos.getObjectAt(i));
            parsedPolicyInfo = new PolicyInfo(policyInfoSequence);
            this.policyInfo.add(parsedPolicyInfo);

        }
    }

    public ArrayList<PolicyInfo> getPolicyInfo() {
        return policyInfo;
    }

    public ASN1Sequence getPolicyInfos() {
        return policyInfos;
    }

}
