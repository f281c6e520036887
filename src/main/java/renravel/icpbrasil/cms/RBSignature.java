/*
 * Maps the signature policy OID in a signer's signed attributes to an AD-RB version label and
 * reports anomalies found in it. getICPVersion builds the label once and caches it in icpVersion.
 * Because it calls the overridable generateVersion, each subclass in the chain (RT, RV, RC, RA)
 * decides the prefix and labels for its own instances, and checkVersion reads the label through
 * the same path.
 */
package renravel.icpbrasil.cms;

import renravel.icpbrasil.cms.utils.SignatureAnomaly;

import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;

public class RBSignature extends ICPBrasilSignature {
    
    /**
     * Stays null until the first getICPVersion call; afterwards it always holds a label such as
     * "AD-RB 1.1v" or "?".
     */
    protected String icpVersion = null;
    
    protected RBSignature(ICPBrasilSignedData cms, SignerInformation signerInformation) {
        super(cms, signerInformation);
    }

    @Override
    public String getICPVersion() {
        if(icpVersion == null)
            generateVersion();
        return icpVersion;
    }
    
    protected void generateVersion(){
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        
        Map<ASN1ObjectIdentifier, Attribute> attributesByOid = signedAttributes.toHashtable();
        Attribute attr = attributesByOid.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ((DERSequence) attr.getAttrValues().getObjectAt(0)).getObjectAt(0);
        String oidString = oid.toString();
        if(oidString.startsWith(ADRB)){
            icpVersion = "AD-RB ";
            switch(oidString){
                case ADRB1V0:
                    icpVersion += "1.0v";
                    break;
                case ADRB1V1:
                    icpVersion += "1.1v";
                    break;
                case ADRB2V0:
                    icpVersion += "2.0v";
                    break;
                case ADRB2V1:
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
    
    @Override
    protected void checkVersion() {
        // An unknown label adds anomaly 9, and a non-empty unsigned attribute table adds anomaly
        // 10 on its own, so one call can add both.
        if(getICPVersion().contains("?"))
            anomalys.add(new SignatureAnomaly(9));
        
        AttributeTable unsigned = signerInformation.getUnsignedAttributes();
        if(unsigned != null && unsigned.size() > 0)
            anomalys.add(new SignatureAnomaly(10));
    }
    
}
