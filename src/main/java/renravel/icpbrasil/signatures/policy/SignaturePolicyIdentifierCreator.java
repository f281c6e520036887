/*
 * Builds an explicit signature policy identifier from a parsed policy sequence and a policy URL.
 * build calls createSignaturePolicyId, which reads the policy OID itself, then calls
 * createSigPolicyHash for the algorithm and hash value and createSigPolicyQualifiers for a
 * qualifier list holding the URL. The create methods read only the two constructor values, so they
 * can run in any order and build new objects on every call. The user-notice qualifier method reads
 * fixed positions of the same sequence but is not on the path build takes.
 */
package renravel.icpbrasil.signatures.policy;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SPUserNotice;
import org.bouncycastle.asn1.esf.SigPolicyQualifierInfo;
import org.bouncycastle.asn1.esf.SigPolicyQualifiers;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.NoticeReference;

public class SignaturePolicyIdentifierCreator {

    /**
     * Read by position: element 0 as the hash AlgorithmIdentifier, element 1 as a nested sequence
     * holding the policy OID at index 0, element 2 as the hash OCTET STRING.
     */
    private ASN1Sequence signaturePolicy;
    private String policyURL;

    /**
     * Nothing is parsed here, so a malformed sequence fails only when build or a create method
     * runs.
     */
    public SignaturePolicyIdentifierCreator(ASN1Sequence signaturePolicy, String policyURL) {
        this.signaturePolicy = signaturePolicy;
        this.policyURL = policyURL;
    }

    public SignaturePolicyIdentifier build(){
        return new SignaturePolicyIdentifier(createSignaturePolicyId());
    }

    /*
    *   SignaturePolicyId ::= SEQUENCE {
    *       sigPolicyId              SigPolicyId,
    *       sigPolicyHash            SigPolicyHash,
    *       sigPolicyQualifiers      SEQUENCE SIZE(1..MAX) OF
    *                   SigPolicyQualifierInfo OPTIONAL }
    *
    *   SigPolicyId ::= OBJECT IDENTIFIER
    *
    *   SigPolicyHash ::= OtherHashAlgAndValue
    *
    */

    public SignaturePolicyId createSignaturePolicyId(){
        // The OID is index 0 of the nested sequence at index 1, not of the outer sequence;
        // getInstance throws if either position holds another type.
        ASN1ObjectIdentifier sigPolicyId = DERObjectIdentifier.getInstance(ASN1Sequence.getInstance(signaturePolicy.getObjectAt(1)).getObjectAt(0));
        OtherHashAlgAndValue sigPolicyHash = createSigPolicyHash();
        SigPolicyQualifiers sigPolicyQualifiers = createSigPolicyQualifiers();
        SignaturePolicyId signaturePolicyId = new SignaturePolicyId(sigPolicyId, sigPolicyHash, sigPolicyQualifiers);
        return signaturePolicyId;
    }

    /*
     *  OtherHashAlgAndValue ::= SEQUENCE {
     *      hashAlgorithm AlgorithmIdentifier,
     *      hashValue OCTET STRING }
     *
     *  AlgorithmIdentifier ::= SEQUENCE {
     *      algorithm  OBJECT IDENTIFIER,
     *      parameters ANY DEFINED BY algorithm OPTIONAL  }
     *
     */

    public OtherHashAlgAndValue createSigPolicyHash(){
        // Only the algorithm OID is kept and parameters are passed as null, so any parameters in
        // the policy's AlgorithmIdentifier are dropped.
        AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(AlgorithmIdentifier.getInstance(signaturePolicy.getObjectAt(0)).getObjectId(), null);
        ASN1OctetString hashValue = DEROctetString.getInstance(signaturePolicy.getObjectAt(2));
        OtherHashAlgAndValue sigPolicyHash = new OtherHashAlgAndValue(hashAlgorithm, hashValue);
        return sigPolicyHash;
    }

    public SigPolicyQualifiers createSigPolicyQualifiers(){
        // One element, the URI qualifier, which meets the SIZE(1..MAX) bound above.
        SigPolicyQualifierInfo[] sigPolicyQualifierInfo = new SigPolicyQualifierInfo[1];
        sigPolicyQualifierInfo[0] = createSPuriSigPolicyQualifierInfo();
        SigPolicyQualifiers sigPolicyQualifiers = new SigPolicyQualifiers(sigPolicyQualifierInfo);
        return sigPolicyQualifiers;
    }

    public SigPolicyQualifierInfo createSPuriSigPolicyQualifierInfo(){
        ASN1ObjectIdentifier sPuriSigPolicyQualifierId = PKCSObjectIdentifiers.id_spq_ets_uri;
        // policyURL is carried as an IA5String under the URI qualifier OID.
        DERIA5String sPuriSigQualifier = new DERIA5String(policyURL);
        SigPolicyQualifierInfo sigPolicyQualifierInfo = new SigPolicyQualifierInfo(sPuriSigPolicyQualifierId, sPuriSigQualifier);
        return sigPolicyQualifierInfo;
    }

    public SigPolicyQualifierInfo createSPUserNoticeSigPolicyQualifierInfo(){
        ASN1ObjectIdentifier sPUserNoticeSigPolicyQualifierId = PKCSObjectIdentifiers.id_spq_ets_unotice;
        // Descends a fixed chain of positions from element 4 of the nested sequence at index 1,
        // unwrapping one tagged object; a missing position or wrong type throws.
        ASN1Sequence names = ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(signaturePolicy.getObjectAt(1)).getObjectAt(4)).getObjectAt(1)).getObjectAt(1)).getObject()).getObjectAt(0)).getObjectAt(0)).getObjectAt(0)).getObjectAt(0)).getObjectAt(3));
        String[] name = new String[3];
        // Only the first three entries are read, each a set whose first element is a sequence with
        // a printable string at index 1; fewer than three entries throws.
        for(int i = 0; i < 3; i++){
            name[i] = DERPrintableString.getInstance(ASN1Sequence.getInstance(DERSet.getInstance(names.getObjectAt(i)).getObjectAt(0)).getObjectAt(1)).getString();
        }
        // For strings a, b, c this gives "C=a, O=b, OU=c".
        String orgName = "C=" + name[0] + ", O=" + name[1] + ", OU=" + name[2];
        Vector numbers = new Vector();
        // The single notice number 1, autoboxed to Integer.
        numbers.add(1);
        NoticeReference noticeReference = new NoticeReference(orgName, numbers);
        // Explicit text is the DisplayText at index 3 of the nested sequence at index 1.
        DisplayText displayText = DisplayText.getInstance(ASN1Sequence.getInstance(signaturePolicy.getObjectAt(1)).getObjectAt(3));
        SPUserNotice sPUserNotice = new SPUserNotice(noticeReference, displayText);
        SigPolicyQualifierInfo sigPolicyQualifierInfo = new SigPolicyQualifierInfo(sPUserNoticeSigPolicyQualifierId, sPUserNotice.toASN1Primitive());
        return sigPolicyQualifierInfo;
    }

}
