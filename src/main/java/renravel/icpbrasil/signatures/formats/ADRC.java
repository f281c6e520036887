package renravel.icpbrasil.signatures.formats;

import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;
import renravel.icpbrasil.signatures.util.Util;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Classe que cria os atributos da Assinatura CMS do tipo AD-RC. Os atributos Unsigned
 * são: carimbo do tempo da assinatura, CompleteCertificateRefs, CompleteRevocationRefs,
 * carimbo do tempo sobre as referências, CertificateValues e RevocationValues.
 * 
 */
public class ADRC extends ADRV
{
	/**
	 * @param subscriber
	 * @param signature
	 * @param lpaURL
	 * @param signatureValue
	 */
	public ADRC(Subscriber subscriber, Signature signature, URL lpaURL, byte[] signatureValue)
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
		// Order matters: the references must exist before createTimeStampedCertsCRLs time-stamps
		// them, and the signature time-stamp is stored in the inherited field for later use.
		ASN1EncodableVector attributeTable = new ASN1EncodableVector();

		signatureTimeStamp = createSignatureTimeStamp(signDigestAlgorthmId, paId, signature,
				certTstIncluded);
		// adicionando o carimbo do tempo da assinatura
		attributeTable.add(signatureTimeStamp);

		// Refs and values are all derived from the signer certificate; the values are built from
		// fresh holders of the same certificate.
		X509CertificateHolder cert = subscriber.getSignerCertificate().getHolder();

		Attribute completeCertificateRefs = createCompleteCertificateRefs(cert);
		attributeTable.add(completeCertificateRefs);

		Attribute completeRevogationRefs = createCompleteRevogationRefs(cert);
		attributeTable.add(completeRevogationRefs);

		attributeTable.add(createTimeStampedCertsCRLs(completeCertificateRefs,
				completeRevogationRefs));

		attributeTable.add(createCertificateValues(subscriber.getSignerCertificate().getHolder()));

		attributeTable.add(createRevogationValues(subscriber.getSignerCertificate().getHolder()));

		return new AttributeTable(attributeTable);
	}

	/**
	 * Método que cria o atributo CertificateValues.
	 * 
	 * @return Attribute representando o atributo CertificateValues.
	 */
	public static Attribute createCertificateValues(X509CertificateHolder certificate)
	{
		ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_ets_certValues;
		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		// Every certificate returned by loadCertificates is included, in iteration order, inside a
		// single sequence.
		Collection<X509CertificateHolder> certificateCollection = ADRV
				.loadCertificates(certificate);
		for (Iterator<X509CertificateHolder> i = certificateCollection.iterator(); i.hasNext();)
		{
			X509CertificateHolder cert = i.next();
			attrValue.add(cert.toASN1Structure());
		}
		return new Attribute(attrType, new DERSet(new DERSequence(attrValue)));
	}

	/**
	 * Método que cria o atributo RevogationValues.
	 * 
	 * @return Attribute representando o atributo RevogationValues.
	 */
	public static Attribute createRevogationValues(X509CertificateHolder certificate)
	{
		ASN1ObjectIdentifier attrType = PKCSObjectIdentifiers.id_aa_ets_revocationValues;
		ASN1EncodableVector attrValue = new ASN1EncodableVector();
		// Duplicate CRLs are removed before encoding, so the same list is not stored twice when
		// several certificates share an issuer.
		Collection<CertificateList> crlCollection = Util.removeRepetition(ADRV.loadCRLs(certificate));
		ASN1EncodableVector crls = new ASN1EncodableVector();
		for (Iterator<CertificateList> i = crlCollection.iterator(); i.hasNext();)
		{
			CertificateList crl = i.next();
			crls.add(crl);
		}
		// The CRLs go under context tag 0 inside RevocationValues; an empty collection still
		// yields an empty tagged sequence.
		DERTaggedObject taggedObject = new DERTaggedObject(0, new DERSequence(crls));
		attrValue.add(taggedObject);
		return new Attribute(attrType, new DERSet(new DERSequence(attrValue)));
	}
}
