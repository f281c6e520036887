/*
 * Extends the time-stamped signature with references to the signer's certificate chain and CRLs,
 * plus a second time stamp over them. createUnsignedAttrTable first obtains the signature time
 * stamp through the inherited TSA path. It then builds certificateRefs from a SHA-1 hash, issuer
 * and serial of each chain certificate, and revocationRefs from a SHA-1 hash of each chain
 * certificate's CRL. escTimeStamp time-stamps a digest over the signature bytes and these three
 * attributes. ADRT also calls the static builders to attach the same references to a time-stamp
 * token's own TSA certificate.
 */
package renravel.icpbrasil.signatures.formats;

import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.DigestAlgorithms;
import renravel.icpbrasil.signatures.Digester;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;
import renravel.icpbrasil.signatures.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.OtherRevRefs;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampToken;

public class ADRV extends ADRT {

    /**
     * Set by createUnsignedAttrTable and read by createMessageImprint, so it must be assigned
     * before the escTimeStamp is built.
     */
    protected Attribute signatureTimeStamp;

    public ADRV(Subscriber subscriber, Signature signature, URL lpaURL, byte[] encoded) {
	super(subscriber, signature, lpaURL, encoded);
    }

    /**
     * Returns four attributes in order: signature time stamp, certificate refs, revocation refs,
     * and the escTimeStamp over the first three; this contacts the TSA twice.
     */
    @Override public AttributeTable createUnsignedAttrTable()
    throws Exception {
	ASN1EncodableVector attributeTable = new ASN1EncodableVector();
	// Stored in the field rather than a local because createMessageImprint reads it; running the
	// escTimeStamp step first would make that read null.
	signatureTimeStamp = createSignatureTimeStamp(signDigestAlgorthmId,
		paId, signature, certTstIncluded);
	attributeTable.add(signatureTimeStamp);
	// Both reference attributes describe the chain of the subscriber's signer certificate.
	X509CertificateHolder cert = subscriber.getSignerCertificate().getHolder();
	Attribute completeCertificateRefs = createCompleteCertificateRefs(cert);
	attributeTable.add(completeCertificateRefs);
	Attribute completeRevogationRefs = createCompleteRevogationRefs(cert);
	attributeTable.add(completeRevogationRefs);
	attributeTable.add(
		createTimeStampedCertsCRLs(completeCertificateRefs,
			completeRevogationRefs));
	return new AttributeTable(attributeTable);
    }

    /**
     * Emits one OtherCertID per certificate of the chain, in chain order, all inside a single
     * SEQUENCE that is the attribute's only value.
     */
    public static Attribute createCompleteCertificateRefs(X509CertificateHolder certificate) {
	ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
	ASN1EncodableVector attrValue = new ASN1EncodableVector();
	Collection<X509CertificateHolder> certificateCollection = loadCertificates(certificate);
	ASN1EncodableVector otherCertIDSeq = new ASN1EncodableVector();
	Iterator<X509CertificateHolder> it = certificateCollection.iterator();
	while (it.hasNext()) {
	    X509CertificateHolder cert = it.next();
	    otherCertIDSeq.add(createOtherCertID(cert));
	}
	attrValue.add(new DERSequence(otherCertIDSeq));
	return new Attribute(attrType, new DERSet(attrValue));
    }

    /**
     * Collects the CRL of each chain certificate, passes them through Util.removeRepetition, and
     * wraps one CrlOcspRef per remaining CRL into a single SEQUENCE value.
     */
    public static Attribute createCompleteRevogationRefs(X509CertificateHolder certificate) {
	ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
	ASN1EncodableVector attrValue = new ASN1EncodableVector();
	Collection<CertificateList> crlCollection = Util.removeRepetition(
		loadCRLs(certificate));
	ASN1EncodableVector crlOcspRefSeq = new ASN1EncodableVector();
	Iterator<CertificateList> it = crlCollection.iterator();
	while (it.hasNext()) {
	    CertificateList crl = it.next();
	    crlOcspRefSeq.add(createCrlOcspRef(crl));
	}
	attrValue.add(new DERSequence(crlOcspRefSeq));
	return new Attribute(attrType, new DERSet(attrValue));
    }

    /**
     * The escTimeStamp value is a token obtained through the inherited request, validation and
     * policy-level path, over the imprint built below.
     */
    public Attribute createTimeStampedCertsCRLs(Attribute completeCertificateRefs, Attribute completeRevogationRefs) {

        ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_ets_escTimeStamp;
		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		byte[] messageImprint = createMessageImprint(completeCertificateRefs, completeRevogationRefs);
		TimeStampToken timeStampToken = createTimeStampToken(signDigestAlgorthmId, paId,
				messageImprint, certTstIncluded);
		attrValue.add(timeStampToken.toCMSSignedData().toASN1Structure());
		return new Attribute(attrType, new DERSet(attrValue));
    }
    
	/**
	 * Hashes, with the signer's digest algorithm, the signature bytes followed by the DER type and
	 * DER value set of the signature time stamp, certificate refs and revocation refs, in that
	 * order; reordering the writes changes the digest.
	 */
	private byte[] createMessageImprint(Attribute completeCertificateRefs, Attribute completeRevogationRefs) {
		try {
			Digester digester = new Digester(signDigestAlgorthmId);
			ByteArrayOutputStream toDigest = new ByteArrayOutputStream();
			toDigest.write(signature); 
			toDigest.write(signatureTimeStamp.getAttrType().getEncoded("DER")); 
			toDigest.write(signatureTimeStamp.getAttrValues().getEncoded("DER"));
			toDigest.write(completeCertificateRefs.getAttrType().getEncoded("DER")); 
			toDigest.write(completeCertificateRefs.getAttrValues().getEncoded("DER"));
			toDigest.write(completeRevogationRefs.getAttrType().getEncoded("DER")); 
			toDigest.write(completeRevogationRefs.getAttrValues().getEncoded("DER"));
			return digester.getDigest(toDigest.toByteArray());
			
		} catch (IOException ex) {
			// The failure is logged to the shared anomalies list and then rethrown unchecked.
			CMS.anomalies.add("Erro ao gerar MessageImprint do id-aa-ets-escTimeStamp");
			throw new RuntimeException("Erro ao gerar MessageImprint do id-aa-ets-escTimeStamp",ex);
		}
	}
	
	
    /**
     * Builds the chain through ICPBrasilCertificate and returns its holders in getChain order;
     * parsing failures become RuntimeException without an anomaly entry.
     */
    public static Collection<X509CertificateHolder> loadCertificates(X509CertificateHolder certificate) {
	Collection<X509CertificateHolder> certificateCollection = new ArrayList<>();
	try {
	    for (ICPBrasilCertificate c: ICPBrasilCertificate.getInstance(certificate).getChain()) {
		certificateCollection.add(c.getHolder());
	    }
	} catch (CertificateException | IOException ex) {
	    throw new RuntimeException(ex);
	}
	return certificateCollection;
    }

    /**
     * SHA-1 is fixed here whatever the signer's digest algorithm; the hash covers the DER
     * certificate, and the issuer name plus serial number identify it as well.
     */
    public static OtherCertID createOtherCertID(X509CertificateHolder certificate) {
	try {
	    Digester digester = new Digester(DigestAlgorithms.SHA1Digest);
	    AlgorithmIdentifier algId = digester.getAlgorithmID();
	    byte[] digest = digester.getDigest(certificate.getEncoded());
	    IssuerSerial issuerSerial = new IssuerSerial(
		    new GeneralNames(new GeneralName(certificate.getIssuer())),
		    new ASN1Integer(certificate.getSerialNumber()));
	    OtherCertID otherCertID = new OtherCertID(algId, digest, issuerSerial);
	    return otherCertID;
	} catch (IOException ex) {
	    CMS.anomalies.add("Erro ao tentar codificar certificado");
	    throw new RuntimeException("Erro ao tentar codificar certificado", ex);
	}
    }

    /**
     * Returns one CRL per chain certificate, in chain order; only a failure of the
     * ICPBrasilCertificate lookup is recorded as an anomaly.
     */
    public static Collection<CertificateList> loadCRLs(X509CertificateHolder certificate) {
	ICPBrasilCertificate cert = null;
	try {
	    cert = ICPBrasilCertificate.getInstance(certificate);
	} catch (CertificateException | IOException ex) {
	    CMS.anomalies.add("Erro ao carregar CRLs");
	    throw new RuntimeException("Erro ao carregar CRLs", ex);
	}
	Collection<CertificateList> crlCollection = new ArrayList<>();
	for (ICPBrasilCertificate c: cert.getChain()) {
	    crlCollection.add(c.getCRL().getHolder().toASN1Structure());
	}
	return crlCollection;
    }

    public static CrlOcspRef createCrlOcspRef(CertificateList crl) {
	CrlListID crlListID = createCRLListID(crl);
	OcspListID ocspListID = createOcspListID(crl);
	OtherRevRefs otherRevRefs = createOtherRevRefs(crl);
	return new CrlOcspRef(crlListID, ocspListID, otherRevRefs);
    }

    /**
     * Identifies the CRL only by a SHA-1 hash of its DER encoding, since the CrlIdentifier is left
     * null; each CrlListID holds exactly one entry.
     */
    public static CrlListID createCRLListID(CertificateList crl) {
	Digester digester = new Digester(DigestAlgorithms.SHA1Digest);
	AlgorithmIdentifier hashAlgorithm = digester.getAlgorithmID();
	byte[] digest = null;
	try {
	    digest = digester.getDigest(crl.getEncoded("DER"));
	}
	catch (IOException ex) {
	    CMS.anomalies.add("Erro ao tentar codificar CRLs");
	    throw new RuntimeException("Erro ao tentar codificar CRLs", ex);
	}
	ASN1OctetString hashValue = new DEROctetString(digest);
	OtherHashAlgAndValue otherHash = new OtherHashAlgAndValue(
		hashAlgorithm, hashValue);
	OtherHash crlHash = new OtherHash(otherHash);
	CrlIdentifier crlIdentifier = null;
	CrlValidatedID crlValidatedID = new CrlValidatedID(crlHash, crlIdentifier);
	CrlValidatedID[] crls = new CrlValidatedID[1];
	crls[0] = crlValidatedID;
	return new CrlListID(crls);
    }

    public static OcspListID createOcspListID(CertificateList crl) {
	return null;
    }

    public static OtherRevRefs createOtherRevRefs(CertificateList crl) {
	return null;
    }
}
