package renravel.icpbrasil.signatures.formats;

import renravel.icpbrasil.signatures.DigestAlgorithms;
import renravel.icpbrasil.signatures.Digester;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;
import renravel.icpbrasil.signatures.policy.Policy;

import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.Time;

/**
 * Classe que cria os atributos da Assinatura CMS do tipo AD-RB. Os atributos do tipo
 * signed são: ContentType, SigningTime, MessageDigest, SigningCertificateV2 e
 * SignaturePolicyIdentifier. Não há atributos Unsigned.
 * 
 */
public class ADRB implements AttrTablesGenerator
{
	protected Subscriber subscriber;

	protected BEROctetString eContent;

	protected URL lpaURL;

	/**
	 * Cria uma instância do ADRB.
	 * 
	 * @param subscriber
	 * @param signature
	 * @param lpaURL
	 */
	public ADRB(Subscriber subscriber, Signature signature, URL lpaURL)
	{
		this.subscriber = subscriber;
		this.eContent = signature.geteContent();
		this.lpaURL = lpaURL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * renravel.icpbrasil.signatures.formats.AttrTablesGenerator#createSignedAttrTable()
	 */
	@Override
	public AttributeTable createSignedAttrTable() throws Exception
	{
		ASN1EncodableVector attributeTable = new ASN1EncodableVector();

		attributeTable.add(createContentType());

		attributeTable.add(createSigningTime());

		// The digest covers only the octets of eContent, so callers must set eContent before
		// building the signed attributes.
		attributeTable.add(createMessageDigest(subscriber.getDigestAlgorithmIdentifier(),
				eContent));

		// The signing certificate reference always uses SHA-256, whatever digest algorithm the
		// subscriber uses for the content.
		attributeTable.add(createESSSigningCertificateV2(subscriber.getSignerCertificate()
				.getX509Certificate()));

		// Building this attribute fetches and parses the policy from lpaURL; any failure is
		// rethrown unchecked.
		attributeTable.add(createSignaturePolicyIdentifier(lpaURL, subscriber.getPaID()));

		return new AttributeTable(attributeTable);
	}

	/**
	 * Método que cria o atributo contentType.
	 * 
	 * @return Attribute representando o atributo contentType.
	 */
	public Attribute createContentType()
	{
		ASN1ObjectIdentifier attrType = CMSAttributes.contentType;
		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		// The content type is always id-data, regardless of what eContent actually holds.
		attrValue.add(new ASN1ObjectIdentifier(CMSObjectIdentifiers.data.toString()));
		return new Attribute(attrType, new DERSet(attrValue));
	}

	/**
	 * Método que cria o atributo SigningTime.
	 * 
	 * @return Attribute representando o atributo SigningTime.
	 */
	public Attribute createSigningTime()
	{
		ASN1ObjectIdentifier attrType = CMSAttributes.signingTime;
		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		// Signing time is the local clock at the moment the table is built, not a time-stamp
		// authority's time.
		attrValue.add(new Time(new Date()));
		return new Attribute(attrType, new DERSet(attrValue));
	}

	/**
	 * Método que cria o atributo messageDigest
	 * 
	 * @param digestAlgorithmIdentifier
	 * @param eContent
	 * @return Attribute representando o atributo MessageDigest.
	 */
	public Attribute createMessageDigest(AlgorithmIdentifier digestAlgorithmIdentifier,
			BEROctetString eContent)
	{
		ASN1ObjectIdentifier attrType = CMSAttributes.messageDigest;
		byte[] messageDigest = null;

		Digester digester = new Digester(digestAlgorithmIdentifier);
		messageDigest = digester.getDigest(eContent.getOctets());

		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		attrValue.add(new DEROctetString(messageDigest));
		return new Attribute(attrType, new DERSet(attrValue));
	}

	/**
	 * 
	 * Método que cria o atributo SigningCertificateV2. O hash do certificado usa o
	 * algoritmo SHA(Secure Hash Algorithm) 256.
	 * 
	 * @param signCert
	 * @return Attribute representando o atributo SigningCertificateV2.
	 */
	public Attribute createESSSigningCertificateV2(X509Certificate signCert)
	{
		ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_signingCertificateV2;
		ESSCertIDv2[] essCertIDv2 = new ESSCertIDv2[1];
		essCertIDv2[0] = createESSCertIDv2(signCert);
		SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertIDv2);
		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		attrValue.add(signingCertificateV2.toASN1Primitive());

		return new Attribute(attrType, new DERSet(attrValue));
	}

	/**
	 * Método que cria o atributo ESSCertIDv2
	 * 
	 * @param signCert
	 * @return a ESSCertIDv2 for the certificate signCert
	 */
	public ESSCertIDv2 createESSCertIDv2(X509Certificate signCert)
	{
		try
		{
			// array de byte que recebera o hash do certificado;
			byte[] hash;

			// Certificate encoding and algorithm errors are wrapped in RuntimeException, so
			// callers see no checked exception.
			Digester digester = new Digester(DigestAlgorithms.SHA256Digest);

			hash = digester.getDigest(signCert.getEncoded());

			ESSCertIDv2 essCertIDv2 = new ESSCertIDv2(digester.getAlgorithmID(), hash,
					createIssuerSerial(signCert));
			return essCertIDv2;
		}
		catch (CertificateEncodingException | InvalidOptionException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Método que cria o campo issuerSerial para o EssCertID (RFC 3161 e ANSI ETSI 101733).
	 * 
	 * @param signCert
	 * @return IssuerSerial representando o campo issuerSerial
	 */
	public IssuerSerial createIssuerSerial(X509Certificate signCert)
	{
		// The issuer name is taken as encoded in the certificate.
		GeneralNames issuer = new GeneralNames(new GeneralName(X500Name.getInstance(signCert
				.getIssuerX500Principal().getEncoded())));
		ASN1Integer serial = new ASN1Integer(signCert.getSerialNumber());

		return new IssuerSerial(issuer, serial);
	}

	/**
	 * Método que cria o atributo signature-policy-identifier.
	 * 
	 * @param lpaURL
	 * @param paId
	 * @return Attribute representando o atributo signature-policy-identifier.
	 */
	public Attribute createSignaturePolicyIdentifier(URL lpaURL, ASN1ObjectIdentifier paId)
	{
		ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_ets_sigPolicyId;
		Policy policyCreator = null;
		try
		{
			policyCreator = new Policy(lpaURL);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}

		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		attrValue.add(policyCreator.createSignaturePolicyIdentifier(paId));
		// A BER set is used here while the other attributes use DER sets.
		return new Attribute(attrType, new BERSet(attrValue));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * renravel.icpbrasil.signatures.formats.AttrTablesGenerator#createUnsignedAttrTable
	 * ()
	 */
	@Override
	public AttributeTable createUnsignedAttrTable() throws Exception
	{
		// AD-RB has no unsigned attributes; callers must accept a null table.
		return null;
	}
}
