/*
 * Maps the signature policy OID in a signer's signed attributes to an AD-RC version label. It
 * extends RVSignature and inherits its caching getICPVersion and RTSignature's checkVersion, so
 * unsigned attributes are not flagged; RASignature builds on it.
 */
package renravel.icpbrasil.cms;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

public class RCSignature extends RVSignature {
    protected RCSignature(ICPBrasilSignedData cms, SignerInformation signerInformation) {
        super(cms, signerInformation);
    }

    @Override
    protected void generateVersion() {
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        
        Hashtable<ASN1ObjectIdentifier, Attribute> attributesByOid = signedAttributes.toHashtable();
        Attribute attr = attributesByOid.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        // Takes the first element of the sequence held as the policy attribute's first value; the
        // signed attributes must include the policy attribute.
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ((DERSequence) attr.getAttrValues().getObjectAt(0)).getObjectAt(0);
        String oidString = oid.toString();
        // For example, an OID equal to ADRC1V1 yields "AD-RC 1.1v", while any OID outside the
        // AD-RC prefix yields "?".
        if(oidString.startsWith(ADRC)){
            icpVersion = "AD-RC ";
            switch(oidString){
                case ADRC1V0:
                    icpVersion += "1.0v";
                    break;
                case ADRC1V1:
                    icpVersion += "1.1v";
                    break;
                case ADRC2V0:
                    icpVersion += "2.0v";
                    break;
                case ADRC2V1:
                    icpVersion += "2.1v";
                    break;
                default:
                    icpVersion = "?";
                    break;
            }
        }else{
            icpVersion = "?";
        }
    }
}
