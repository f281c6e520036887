/*
 * Splits a two-element sequence of tagged URIs: the textual policy URI is at index 0 and the ASN.1
 * policy URI at index 1, both kept as raw octet strings.
 */
package renravel.icpbrasil.signatures.policy;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class PoliciesURI {
    
    private ASN1Sequence policiesURI;
    private ASN1OctetString textualPolicyURI;
    private ASN1OctetString asn1PolicyURI;

    public PoliciesURI(ASN1Sequence policiesURI) {
        this.policiesURI = policiesURI;
        this.textualPolicyURI = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(policiesURI.getObjectAt(0)).getObject());
        // Policy.getPolicy turns these octets into a String and then a URL, from which it
        // downloads the policy.
        this.asn1PolicyURI = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(policiesURI.getObjectAt(1)).getObject());
    }

    public ASN1OctetString getAsn1PolicyURI() {
        return asn1PolicyURI;
    }

    public ASN1Sequence getPoliciesURI() {
        return policiesURI;
    }

    public ASN1OctetString getTextualPolicyURI() {
        return textualPolicyURI;
    }
    
}
