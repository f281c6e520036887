/*
 * Maps the signature policy OID in a signer's signed attributes to an AD-RT version label and
 * checks only that label. It extends RBSignature, reusing its cached icpVersion and getICPVersion.
 * It is also the base of RVSignature, which in turn underlies RCSignature and RASignature, and
 * those classes inherit the checkVersion defined here.
 */
package renravel.icpbrasil.cms;

import renravel.icpbrasil.cms.utils.SignatureAnomaly;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

public class RTSignature extends RBSignature{
    
    
    protected RTSignature(ICPBrasilSignedData cms, SignerInformation signerInformation) {
        super(cms, signerInformation);
    }

    @Override
    protected void generateVersion() {
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        
        Hashtable<ASN1ObjectIdentifier, Attribute> attributesByOid = signedAttributes.toHashtable();
        Attribute attr = attributesByOid.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        // The policy attribute's first value is read as a sequence whose first element is the
        // policy OID.
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ((DERSequence) attr.getAttrValues().getObjectAt(0)).getObjectAt(0);
        String oidString = oid.toString();
        // The prefix test comes first, so an OID of another policy level yields "?"; inside it, a
        // known OID appends its version, so ADRT1V0 gives "AD-RT 1.0v".
        if(oidString.startsWith(ADRT)){
            icpVersion = "AD-RT ";
            switch(oidString){
                case ADRT1V0:
                    icpVersion += "1.0v";
                    break;
                case ADRT1V1:
                    icpVersion += "1.1v";
                    break;
                case ADRT2V0:
                    icpVersion += "2.0v";
                    break;
                case ADRT2V1:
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

    /**
     * AD-RT and the levels above it carry unsigned attributes by definition, so only an unknown
     * version is reported.
     */
    @Override
    protected void checkVersion() {
        if(getICPVersion().contains("?"))
            anomalys.add(new SignatureAnomaly(9));
    }
}
