/*
 * Turns the signature policy OID in a signer's signed attributes into an AD-RA version label. As
 * the last link of the RB, RT, RV, RC chain it keeps the lazy caching of getICPVersion and the
 * checkVersion of RTSignature, and replaces only the mapping from OID to label.
 */
package renravel.icpbrasil.cms;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

public class RASignature extends RCSignature {
    protected RASignature(ICPBrasilSignedData cms, SignerInformation signerInformation) {
        super(cms, signerInformation);
    }

    @Override
    protected void generateVersion() {        
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        
        Hashtable<ASN1ObjectIdentifier, Attribute> attributesByOid = signedAttributes.toHashtable();
        Attribute attr = attributesByOid.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        // The first value of the policy attribute is read as a sequence whose first element is the
        // policy OID.
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ((DERSequence) attr.getAttrValues().getObjectAt(0)).getObjectAt(0);
        String oidString = oid.toString();
        if(oidString.startsWith(ADRA)){
            icpVersion = "AD-RA ";
            switch(oidString){
                case ADRA1V0:
                    icpVersion += "1.0v";
                    break;
                case ADRA1V1:
                    icpVersion += "1.1v";
                    break;
                case ADRA2V0:
                    icpVersion += "2.0v";
                    break;
                case ADRA2V1:
                    icpVersion += "2.1v";
                    break;
                default:
                    // An OID under the AD-RA prefix that equals none of the four known ones also
                    // drops the "AD-RA " prefix.
                    icpVersion = "?";
                    break;
            }
        }else{
            icpVersion = "?";
        }
    }
}
