/*
 * Adds an RFC 3161 signature time stamp to a CMS signature as its unsigned signatureTimeStampToken
 * attribute. createUnsignedAttrTable hashes the stored signature bytes with the signer's digest
 * algorithm and builds a time-stamp request that carries the policy OID. It posts the request over
 * HTTP to the configured TSA, checks that the response matches the request, and verifies the token
 * against the TSA certificate it carries. Depending on the level the policy OID maps to, the
 * token's own signer info is then rebuilt with reference or value attributes about the TSA
 * certificate, made by static helpers in ADRV and ADRC. The fields set in the constructor are the
 * shared state every step reads.
 */
package renravel.icpbrasil.signatures.formats;

import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.DigestAlgorithms;
import renravel.icpbrasil.signatures.Digester;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;
import renravel.icpbrasil.signatures.policy.PolicyObjectIdentifiers;
import renravel.icpbrasil.signatures.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class ADRT extends ADRB {

    /**
     * TSA endpoint taken from the signature options; createTimeStampResponse posts each request
     * here.
     */
    protected URL tsaURL;
    /**
     * Digest algorithm of the subscriber, used both to hash the signature bytes and as the hash
     * algorithm OID named in the request, so the two always agree.
     */
    protected AlgorithmIdentifier signDigestAlgorthmId;
    /**
     * Policy OID sent as the request policy; VerifyTimeStamp reads it back from the request to
     * pick the policy level.
     */
    protected ASN1ObjectIdentifier paId;
    /**
     * Encoded signature bytes that get time-stamped; not the Signature options object, which is
     * what the constructor parameter of the same name refers to.
     */
    protected byte[] signature;
    
    protected boolean certTstIncluded;

    /**
     * Copies the TSA URL, digest algorithm, policy OID and flag from the subscriber and the
     * options so later calls need neither, and keeps encoded as the signature field.
     */
    public ADRT(Subscriber subscriber, Signature signature, URL lpaURL, byte[] encoded) {
	super(subscriber, signature, lpaURL);
	this.tsaURL = signature.getTsaUrl();
	this.signDigestAlgorthmId = subscriber.getDigestAlgorithmIdentifier();
	this.paId = subscriber.getPaID();
	this.signature = encoded;
	this.certTstIncluded = signature.isCertTstIncluded();
    }

    /**
     * Returns a table holding one attribute, the signature time stamp; building it needs a network
     * round trip to the TSA, and its failures surface as RuntimeException.
     */
    @Override public AttributeTable createUnsignedAttrTable()
    throws Exception {
	
	ASN1EncodableVector attributeTable = new ASN1EncodableVector();
	attributeTable.add(
		createSignatureTimeStamp(signDigestAlgorthmId, paId, signature,
			certTstIncluded));
	return new AttributeTable(attributeTable);
    }

    protected Attribute createSignatureTimeStamp(
	    AlgorithmIdentifier signDigestAlgorthmId,
	    ASN1ObjectIdentifier paId, byte[] signature,
	    boolean certTstIncluded) {

	ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	ASN1EncodableVector attrValue = new ASN1EncodableVector();
	
	// The token is already validated and possibly rebuilt with policy-level attributes when it
	// comes back here.
	TimeStampToken timeStampToken = createTimeStampToken(signDigestAlgorthmId,
		paId, signature, certTstIncluded);
	// The attribute value is the token's full CMS ContentInfo, the only element of the value set.
	attrValue.add(timeStampToken.toCMSSignedData().toASN1Structure());
	return new Attribute(attrType, new DERSet(attrValue));
    }

    protected TimeStampToken createTimeStampToken(AlgorithmIdentifier signDigestAlgorthmId,
	    ASN1ObjectIdentifier paId, byte[] signature,
	    boolean certTstIncluded)
    {
	
	// The message imprint is the digest of the signature bytes, for example a 32-byte value when
	// the subscriber uses SHA-256, under the same algorithm the request names.
	byte[] digest = new Digester(signDigestAlgorthmId).getDigest(signature);

	TimeStampRequest timeStampReq = createTimeStampRequest(
		signDigestAlgorthmId, paId, digest, certTstIncluded);
	TimeStampResponse timeStampResp = createTimeStampResponse(timeStampReq);
	TimeStampToken timeStampToken = null;
	
	// The response must answer this request with a token that its TSA certificate verifies.
	// Checked failures, a refusal included, are rethrown unchecked, so callers see a
	// RuntimeException instead.
	try {
	    timeStampResp.validate(timeStampReq);
	    TimeStampToken token = timeStampResp.getTimeStampToken();
	    if (token == null) {
		throw new TSPException("Carimbo do tempo recusado, status " + timeStampResp.getStatus());
	    }
	    // Verifies the token signature with the certificate whose identifier matches the token's
	    // signer; the TSA embeds it because the request sets certReq, and next() throws if no
	    // certificate matches.
	    token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(
		    (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next()));
	    // The verified token goes through the policy-level step, which may return a rebuilt token
	    // with extra unsigned attributes.
	    timeStampToken = VerifyTimeStamp(token, timeStampReq);
	}
    	catch (InvalidOptionException | IOException | TSPException | OperatorCreationException | CertificateException e) {
	    throw new RuntimeException(e);
	}
	return timeStampToken;
    }

    protected TimeStampRequest createTimeStampRequest(
	    AlgorithmIdentifier signAlgorthmId, ASN1ObjectIdentifier paID,
	    byte[] digest, boolean certTstIncluded) {
	
	TimeStampRequestGenerator timeStampRequestGenerator = new TimeStampRequestGenerator();
	// The policy OID is set as the request policy so that VerifyTimeStamp can read it back later
	// from this request.
	timeStampRequestGenerator.setReqPolicy(paID);
	// certReq asks the TSA to embed its certificate, which createTimeStampToken needs in order to
	// find the verification key.
	timeStampRequestGenerator.setCertReq(true);
	// The nonce 100 is echoed by the TSA, and TimeStampResponse.validate checks it against this
	// request.
	return timeStampRequestGenerator.generate(signAlgorthmId.getAlgorithm(),
		digest, BigInteger.valueOf(100));
    }

    protected TimeStampResponse createTimeStampResponse(
	    TimeStampRequest timeStampReq) {

	try {
	    byte[] reqData = timeStampReq.getEncoded();
	    // One connection per request, released in the finally below even when parsing fails.
	    HttpURLConnection connection = (HttpURLConnection) tsaURL.openConnection();
	    connection.setDoOutput(true);
	    connection.setRequestMethod("POST");
	    // application/timestamp-query is the RFC 3161 HTTP media type; the body is the DER request
	    // with an explicit length.
	    connection.setRequestProperty("Content-Type",
		    "application/timestamp-query");
	    connection.setRequestProperty("Content-Length",
		    Integer.toString(reqData.length));
	    
	    DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
	    dataOutputStream.write(reqData);
	    dataOutputStream.flush();
	    // The body must be fully written and the stream closed before getInputStream, which
	    // completes the exchange and reads the reply.
	    dataOutputStream.close();
	    
	    // The reply body is parsed as one ASN.1 time-stamp response; an HTTP error status makes
	    // getInputStream throw IOException, which is handled below.
	    try (ASN1InputStream asn1InputStream = new ASN1InputStream(
		    new DataInputStream(connection.getInputStream()))) {
		TimeStampResponse timeStampResponse = new TimeStampResponse(
			asn1InputStream);
		return timeStampResponse;
	    } finally {
		connection.disconnect();
	    }
	}
	catch (IOException | TSPException e) {
	    // Failures are recorded in the shared CMS.anomalies list before being rethrown unchecked,
	    // so callers see both.
	    CMS.anomalies.add("Erro ao criar TimeStampResponse");
	    throw new RuntimeException(e);
	}
    }
	    
    /**
     * Uses the policy OID carried in the request to choose the attribute list; a null list returns
     * the token as is, any other list goes through attrInserter.
     */
    public TimeStampToken VerifyTimeStamp(TimeStampToken tst, TimeStampRequest timeStampReq) 
    throws InvalidOptionException, IOException, TSPException {
	

	ASN1ObjectIdentifier paID = timeStampReq.getReqPolicy();
	
	ArrayList<ASN1ObjectIdentifier> unsignedAttrList;
	if ((unsignedAttrList = loadUnsignedAttr(paID)) == null){
	    return tst;
	}
	
	return attrInserter(tst, unsignedAttrList);
    }
    
    /**
     * Maps the policy level to the unsigned attributes the time-stamp token must carry: none for 1
     * and 2, references for 3, references plus values for 4 and 5.
     */
    final public ArrayList<ASN1ObjectIdentifier> loadUnsignedAttr(ASN1ObjectIdentifier paId) 
    throws InvalidOptionException {
	
	ArrayList<ASN1ObjectIdentifier> attrList = new ArrayList<>();
	
	int paLevel = PolicyObjectIdentifiers.getPolicyLevel(paId);
	
	switch (paLevel) {
	
	case 1:
	case 2:
	    // null, not an empty list, is what tells VerifyTimeStamp to skip rebuilding the token.
	    attrList = null;
	    break;
	
	case 3:
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
	    break;

	
	case 4:
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_certValues);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
	    break;
	
	case 5:
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_certValues);
	    attrList.add(PKCSObjectIdentifiers.id_aa_ets_revocationValues);
	    break;
	    
	// A level outside 1 to 5 returns an empty list, so the token is still rebuilt but gains no
	// attribute; with no existing unsigned attributes it ends up with an empty unsigned set.
	default:
	    break;
	}
	
	return attrList;
    }
    
    /**
     * Rebuilds the time-stamp token so its first signer info carries each attribute in attrList
     * about the TSA certificate. Signed attributes, digest algorithm and signature value are
     * copied unchanged, which keeps the token signature valid because unsigned attributes lie
     * outside what it signs.
     */
    public TimeStampToken attrInserter(TimeStampToken tst, ArrayList<ASN1ObjectIdentifier> attrList) 
    throws InvalidOptionException, IOException, TSPException{
	
	SignedData tstSignedData = SignedData.getInstance(tst.toCMSSignedData().toASN1Structure().getContent());
	ASN1Set tstSignerInfos = tstSignedData.getSignerInfos();
	// Only the first signer info is read, and the rebuilt SignedData below holds just that one.
	SignerInfo tstSignerInfo = SignerInfo.getInstance(tstSignerInfos.getObjectAt(0));
	AttributeTable unsignedAttrTable = null;
	ASN1Set certificates = tstSignedData.getCertificates();
	ASN1Set signedAttr = tstSignerInfo.getAuthenticatedAttributes();
	
	Certificate cert = null;

	// The TSA certificate is found through the signing-certificate attribute in the token's signed
	// attributes: version 1 hashes with SHA-1, version 2 names its own hash algorithm, and in both
	// cases the first cert ID identifies the signer.
	if (Util.getAttribute(signedAttr, PKCSObjectIdentifiers.id_aa_signingCertificateV2) == null){
		SigningCertificate signingCertificate = SigningCertificate.getInstance(Util.getAttribute(
		    signedAttr, PKCSObjectIdentifiers.id_aa_signingCertificate)
		    .getAttrValues().getObjectAt(0));
		ESSCertID certId = signingCertificate.getCerts()[0];
		cert = Util.findCertificate(DigestAlgorithms.SHA1Digest,
			certId.getCertHash(), certificates);  
	}
	else {
		SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.getInstance(Util.getAttribute(
				signedAttr, PKCSObjectIdentifiers.id_aa_signingCertificateV2)
				.getAttrValues().getObjectAt(0));
		ESSCertIDv2 certId = signingCertificateV2.getCerts()[0];
		cert = Util.findCertificate(certId.getHashAlgorithm(),
			certId.getCertHash(), certificates);
	}
	
	
	
	// With no existing unsigned attributes every listed attribute is created; otherwise only
	// missing types are added and existing ones are kept, so a type in attrList is never added
	// twice.
	if (tstSignerInfo.getUnauthenticatedAttributes() == null){
	    
		ASN1EncodableVector attrTableVector = new ASN1EncodableVector();
		for (int i = 0; i < attrList.size(); i++){
			
			Attribute attr = createAttributeToTST(attrList.get(i), cert);
			attrTableVector.add(attr);
		}
		unsignedAttrTable = new AttributeTable(attrTableVector);
	}
	
	
	else{
    	unsignedAttrTable = new AttributeTable(tstSignerInfo.getUnauthenticatedAttributes());

	for (int i = 0; i < attrList.size(); i++){
			
		Attribute attr = unsignedAttrTable.get(attrList.get(i));
		if (attr == null){
			attr = createAttributeToTST(attrList.get(i), cert);
			// AttributeTable.add returns a new table, so the result must be reassigned.
			unsignedAttrTable = unsignedAttrTable.add(attr.getAttrType(), attr.getAttrValues());
		}
	}
	}
	SignerInfo newTstSignerInfo = new SignerInfo(tstSignerInfo.getSID(),
		tstSignerInfo.getDigestAlgorithm(),
		tstSignerInfo.getAuthenticatedAttributes(),
		tstSignerInfo.getDigestEncryptionAlgorithm(),
		tstSignerInfo.getEncryptedDigest(),
		new DERSet(unsignedAttrTable.toASN1EncodableVector()));
	SignedData newTstSignedData = new SignedData(tstSignedData.getDigestAlgorithms(),
		tstSignedData.getEncapContentInfo(),
		tstSignedData.getCertificates(),
		tstSignedData.getCRLs(),
		new DERSet(newTstSignerInfo.toASN1Primitive()));
	
	// The content type is copied from the original token so the rebuilt wrapper stays signed data.
	ContentInfo newTST = new ContentInfo(
		tst.toCMSSignedData().toASN1Structure().getContentType(),
		newTstSignedData);
	return new TimeStampToken(newTST);
    }

    /**
     * Builds the attribute whose type is attrOid for the TSA certificate, delegating references to
     * ADRV and values to ADRC; an OID outside these four yields null.
     */
    public Attribute createAttributeToTST(ASN1ObjectIdentifier attrOid, Certificate tstCert){	
    	Attribute attr = null;
    	X509CertificateHolder tstCertHolder = new X509CertificateHolder(tstCert);
    	if (attrOid.equals (PKCSObjectIdentifiers.id_aa_ets_certificateRefs)) 
	    attr = ADRV.createCompleteCertificateRefs(tstCertHolder);

    	if (attrOid.equals (PKCSObjectIdentifiers.id_aa_ets_revocationRefs)) 
	    attr = ADRV.createCompleteRevogationRefs(tstCertHolder);

    	if (attrOid.equals (PKCSObjectIdentifiers.id_aa_ets_certValues)) 
    		attr = ADRC.createCertificateValues(tstCertHolder);

    	if (attrOid.equals (PKCSObjectIdentifiers.id_aa_ets_revocationValues)) 
    		attr = ADRC.createRevogationValues(tstCertHolder);
	return attr;
    }
    
    
}
