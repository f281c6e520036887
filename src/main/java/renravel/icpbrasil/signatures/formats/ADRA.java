package renravel.icpbrasil.signatures.formats;

import renravel.icpbrasil.signatures.Digester;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;
import renravel.icpbrasil.signatures.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Classe que cria os atributos da Assinatura CMS do tipo AD-RA. Além dos atributos do
 * AD-RC, inclui o carimbo do tempo de arquivamento.
 */
public class ADRA extends ADRC
{
	/**
	 * @param subscriber
	 * @param signature
	 * @param lpaURL
	 * @param signatureValue
	 */
	public ADRA(Subscriber subscriber, Signature signature, URL lpaURL, byte[] signatureValue)
	{
		super(subscriber, signature, lpaURL, signatureValue);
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
		ASN1EncodableVector attributeTable = new ASN1EncodableVector();

		// This reassigns the inherited field, so later calls see the time-stamp created here.
		signatureTimeStamp = createSignatureTimeStamp(signDigestAlgorthmId, paId, signature,
				certTstIncluded);
		// adicionando o carimbo do tempo da assinatura
		attributeTable.add(signatureTimeStamp);

		X509CertificateHolder cert = subscriber.getSignerCertificate().getHolder();

		Attribute completeCertificateRefs = createCompleteCertificateRefs(cert);
		attributeTable.add(completeCertificateRefs);

		Attribute completeRevogationRefs = createCompleteRevogationRefs(cert);
		attributeTable.add(completeRevogationRefs);

		attributeTable.add(createTimeStampedCertsCRLs(completeCertificateRefs,
				completeRevogationRefs));

		attributeTable.add(createCertificateValues(subscriber.getSignerCertificate().getHolder()));

		attributeTable.add(createRevogationValues(subscriber.getSignerCertificate().getHolder()));

		// The archive time-stamp is added last because its imprint covers the SignerInfo that
		// already carries the preceding attributes.
		attributeTable.add(createArchiveTimeStamp());

		return new AttributeTable(attributeTable);
	}

	/**
	 * Método que cria o atributo ArchiveTimeStamp.
	 * 
	 * @return Attribute representando o atributo ArchiveTimeStamp.
	 */
	public Attribute createArchiveTimeStamp() throws Exception
	{
		// The attribute type OID is fixed here rather than taken from a library constant; the
		// value must match what verifiers expect for the archive time-stamp attribute.
		ASN1ObjectIdentifier attrType = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48");

		ASN1EncodableVector attrValue = new ASN1EncodableVector();

		// Criando o Atributo MessageImprint pelo método encapsulado que atende a norma (RFC
		// 3161 e ANSI ETSI 101733
		byte[] messageImprint = createMessageImprintRa();

		TimeStampToken timeStampToken = createTimeStampToken(signDigestAlgorthmId, paId,
				messageImprint, certTstIncluded);
		attrValue.add(timeStampToken.toCMSSignedData().toASN1Structure());

		return new Attribute(attrType, new DERSet(attrValue));
	}

	/**
	 * Método que cria o campo messageImprint para o carimbo do tempo de arquivamento.
	 * 
	 * @return byte[] representando o campo messageImprint
	 * @throws InvalidOptionException
	 * @throws IOException
	 */
	private byte[] createMessageImprintRa() throws InvalidOptionException, IOException
	{
		Digester digester = new Digester(signDigestAlgorthmId);

		ByteArrayOutputStream toDigest = new ByteArrayOutputStream();
		// eContent is parsed as a complete ContentInfo wrapping SignedData, so this only works
		// when eContent holds an already built CMS signature, not raw document bytes.
		ContentInfo cms = ContentInfo.getInstance(new ASN1InputStream(eContent.getOctetStream())
				.readObject());

		// The imprint input is the concatenation, in this fixed order, of encapContentInfo,
		// certificates, CRLs and the matching SignerInfo; reordering changes the digest and breaks
		// verification.
		SignedData signedData = SignedData.getInstance(cms.getContent());
		// Content info do CAdES BES
		toDigest.write(signedData.getEncapContentInfo().getEncoded());

		// Certificados considerados na assinatura
		// signedData.getCertificates retorna null caso estejam ausentes.
		if (signedData.getCertificates() != null)
			toDigest.write(signedData.getCertificates().getEncoded());

		// Listas de Revogações consideradas na assinatura
		if (signedData.getCRLs() != null)
			toDigest.write(signedData.getCRLs().getEncoded());

		// Objeto SignerInfo correspondente ao objeto CAdES AdES-C
		toDigest.write(Util.findSigner(Util.toASN1EncodableVector(signedData.getSignerInfos()),
				subscriber.getSignerCertificate()).getEncoded());

		// The digest uses the same algorithm as the signature, taken from signDigestAlgorthmId.
		return digester.getDigest(toDigest.toByteArray());
	}
}
