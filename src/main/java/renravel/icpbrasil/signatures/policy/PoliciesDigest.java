/*
 * Splits a two-element sequence of tagged digests: the textual policy digest is at index 0 and the
 * ASN.1 policy digest at index 1. Policy.validateHash reads the ASN.1 digest's algorithm and
 * value.
 */
package renravel.icpbrasil.signatures.policy;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

public class PoliciesDigest {

    private ASN1Sequence policiesDigest;
    private OtherHashAlgAndValue textualPolicyDigest;
    private OtherHashAlgAndValue asn1PolicyDigest;

    public PoliciesDigest(ASN1Sequence policiesDigest) {
        this.policiesDigest = policiesDigest;
        // Each element is unwrapped from its tag before parsing, so a sequence with fewer than two
        // elements, or with an untagged element, makes the constructor throw.
        this.textualPolicyDigest = OtherHashAlgAndValue.getInstance(ASN1TaggedObject.getInstance(policiesDigest.getObjectAt(0)).getObject());
        this.asn1PolicyDigest = OtherHashAlgAndValue.getInstance(ASN1TaggedObject.getInstance(policiesDigest.getObjectAt(1)).getObject());
    }

    public OtherHashAlgAndValue getAsn1PolicyDigest() {
        return asn1PolicyDigest;
    }

    public ASN1Sequence getPoliciesDigest() {
        return policiesDigest;
    }

    public OtherHashAlgAndValue getTextualPolicyDigest() {
        return textualPolicyDigest;
    }
    
}
