package renravel.icpbrasil.cms;

import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.cms.utils.SignatureAnomaly;
import renravel.icpbrasil.crl.ICPBrasilCRL;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRLEntry;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;

/**
 * Assinatura padrão ICP-Brasil.<br />
 * Classe que encapsula uma
 * {@link org.bouncycastle.asn1.cms.SignerInfo} dentro de um envelope
 * {@link ICPBrasilSignedData}.
 */
public class ICPBrasilSignature {

    public static final String ADRB = "2.16.76.1.7.1.1";
    public static final String ADRB1V0 = "2.16.76.1.7.1.1.1";
    public static final String ADRB1V1 = "2.16.76.1.7.1.1.1.1";
    public static final String ADRB2V0 = "2.16.76.1.7.1.1.2";
    public static final String ADRB2V1 = "2.16.76.1.7.1.1.2.1";
    public static final String ADRT = "2.16.76.1.7.1.2";
    public static final String ADRT1V0 = "2.16.76.1.7.1.2.1";
    public static final String ADRT1V1 = "2.16.76.1.7.1.2.1.1";
    public static final String ADRT2V0 = "2.16.76.1.7.1.2.2";
    public static final String ADRT2V1 = "2.16.76.1.7.1.2.2.1";
    public static final String ADRV = "2.16.76.1.7.1.3";
    public static final String ADRV1V0 = "2.16.76.1.7.1.3.1";
    public static final String ADRV1V1 = "2.16.76.1.7.1.3.1.1";
    public static final String ADRV2V0 = "2.16.76.1.7.1.3.2";
    public static final String ADRV2V1 = "2.16.76.1.7.1.3.2.1";
    public static final String ADRC = "2.16.76.1.7.1.4";
    public static final String ADRC1V0 = "2.16.76.1.7.1.4.1";
    public static final String ADRC1V1 = "2.16.76.1.7.1.4.1.1";
    public static final String ADRC2V0 = "2.16.76.1.7.1.4.2";
    public static final String ADRC2V1 = "2.16.76.1.7.1.4.2.1";
    public static final String ADRA = "2.16.76.1.7.1.5";
    public static final String ADRA1V0 = "2.16.76.1.7.1.5.1";
    public static final String ADRA1V1 = "2.16.76.1.7.1.5.1.1";
    public static final String ADRA2V0 = "2.16.76.1.7.1.5.2";
    public static final String ADRA2V1 = "2.16.76.1.7.1.5.2.1";
    /**
     * Lista de anomalias encontradas na assinatura.
     */
    protected List<SignatureAnomaly> anomalys;
    /**
     * Lista de carimbos do tempo encontrados em atributos não assinados.
     */
    protected List<ICPBrasilTimeStamp> stamps;
    /**
     * Certificado do assinador.
     */
    protected ICPBrasilCertificate myCert;
    /**
     * CMS que contém esta assinatura.
     */
    protected ICPBrasilSignedData cms;
    /**
     * SignatureInfo a ser encapsulado.
     */
    protected SignerInformation signerInformation;
    /**
     * Data e hora de assinatura, se disponível nos atributos assinados.
     */
    protected Date signedTime;
    /**
     * Digest do certificado (nas assinaturas ADR).
     */
    protected byte[] hashOfCertificate;

    /**
     * Retorna uma instância de {@link ICPBrasilSignature},
     * identificando automaticamente o tipo de assinatura.
     *
     * @param cms CMS que contém esta assinatura.
     * @param signerInformation {@link org.bouncycastle.asn1.cms.SignerInfo}
     * a ser encapsulado.
     * @return Uma instância de {@link ICPBrasilSignature}.
     */
    public static ICPBrasilSignature getInstance(ICPBrasilSignedData cms, SignerInformation signerInformation) {
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        if (signedAttributes == null) {
            // Without signed attributes there is no signature policy to inspect, so the signature
            // is never mapped to a policy subclass.
            return new ICPBrasilSignature(cms, signerInformation);
        }
        Map<ASN1ObjectIdentifier, Attribute> hash = signedAttributes.toHashtable();
        if (hash.containsKey(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId)) {
            Attribute attribute = hash.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
            // This assumes the first value of the policy attribute is encoded as a DERSequence
            // whose first element is the policy OID. Any other encoding throws ClassCastException
            // out of getInstance.
            DERSequence seq = (DERSequence) attribute.getAttrValues().getObjectAt(0);
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
            // Prefixes are tested in the order B, T, V, C, A, and the first match picks the
            // subclass. A policy OID outside all five prefixes falls through to the plain class.
            if (oid.toString().startsWith(ADRB)) {
                return new RBSignature(cms, signerInformation);
            } else if (oid.toString().startsWith(ADRT)) {
                return new RTSignature(cms, signerInformation);
            } else if (oid.toString().startsWith(ADRV)) {
                return new RVSignature(cms, signerInformation);
            } else if (oid.toString().startsWith(ADRC)) {
                return new RCSignature(cms, signerInformation);
            } else if (oid.toString().startsWith(ADRA)) {
                return new RASignature(cms, signerInformation);
            }
        }
        return new ICPBrasilSignature(cms, signerInformation);
    }

    /**
     * Constrói a assinatura digital através do CMS e o signerInformation
     * já criados
     * @param cms {@link ICPBrasilSignedData} que contém a assinatura.
     * @param signerInformation {@link SignerInformation} a ser encapsulado.
     */
    protected ICPBrasilSignature(ICPBrasilSignedData cms, SignerInformation signerInformation) {
        this.cms = cms;
        this.signerInformation = signerInformation;

        // A signingTime found among the unsigned attributes is only printed and never stored.
        // signedTime is filled only from the signed attributes in getSignedTime.
        AttributeTable unsignedAttributes = this.signerInformation.getUnsignedAttributes();
        if (unsignedAttributes != null) {
            Map<ASN1ObjectIdentifier, Attribute> hash = unsignedAttributes.toHashtable();
            Set<ASN1ObjectIdentifier> keySet = hash.keySet();
            for (ASN1ObjectIdentifier oid : keySet) {
                if (oid.toString().equals(CMSAttributes.signingTime.toString())) {
                    System.out.println(
                            Time.getInstance(hash.get(oid).getAttrValues().getObjectAt(0).toASN1Primitive()).
                            getDate());
                }
            }
        }
    }

    /**
     * Retorna a data de assinatura, se houver.
     *
     * @return Data de assinatura.
     */
    public Date getSignedTime() {
        // The analysis has to run first so that anomalys is non-null, because the UTCTime range
        // check below appends to it. isICPBrasil creates the list before it calls back into this
        // method, so this cannot recurse.
        if (anomalys == null) {
            isICPBrasil();
        }
        if (signedTime != null) {
            return signedTime;
        }
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        if (signedAttributes != null) {
            Map<ASN1ObjectIdentifier, Attribute> hash = signedAttributes.toHashtable();
            Set<ASN1ObjectIdentifier> keySet = hash.keySet();
            for (ASN1ObjectIdentifier oid : keySet) {
                if (oid.toString().equals(CMSAttributes.signingTime.toString())) {
                    ASN1Primitive primitive = hash.get(oid).getAttrValues().getObjectAt(0).toASN1Primitive();
                    signedTime = Time.getInstance(primitive).getDate();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    // UTCTime carries a two-digit year, covering 1950 to 2049. A decoded signing
                    // time outside that window is recorded as anomaly 16. GeneralizedTime gets no
                    // range check.
                    if (primitive instanceof ASN1UTCTime) {
                        try {
                            String time = new String(((ASN1UTCTime) primitive).getEncoded());
                            Date after = dateFormat.parse("01/01/1950"); // a 2049
                            Date before = dateFormat.parse("31/12/2049");
                            if (before.before(signedTime) || after.after(signedTime)) {
                                anomalys.add(new SignatureAnomaly(16));
                            }
                            SimpleDateFormat gmtZulu = new SimpleDateFormat("yyMMddHHmmss");
                            System.out.println(gmtZulu.parse(time.replace("Z", "")));
                        } catch (ParseException | IOException ex) {
                            System.out.println(ex.getMessage());
                        }

                    } else if (primitive instanceof ASN1GeneralizedTime) {
                        try {
                            new String(((ASN1GeneralizedTime) primitive).getEncoded());
                        } catch (IOException ex) {
                            // nada
                        }
                    }
                    System.out.println(
                            Time.getInstance(hash.get(oid).getAttrValues().getObjectAt(0).toASN1Primitive()).
                            getClass());
                }
            }
        }
        return signedTime;
    }

    /**
     * Analisa se a assinatura é compatível com a ICP-Brasil.
     *
     * @return Se a assinatura é compatível com a ICP-Brasil.
     */
    public boolean isICPBrasil() {
        // The analysis runs once, and later calls return the cached outcome. The list is created
        // before any check runs, so getSignedTime and getTimeStamp can call back here without
        // starting the analysis again.
        if (anomalys != null) {
            return anomalys.isEmpty();
        }
        anomalys = new LinkedList<>();
        //verificacao
        try {
            verify();
        } catch (CertificateException ex) {
            // Expired and not-yet-valid certificate errors are dropped without an anomaly. Every
            // other CertificateException is recorded as anomaly 0.
            if (!(ex instanceof CertificateExpiredException) && !(ex instanceof CertificateNotYetValidException)) {
                anomalys.add(new SignatureAnomaly(0, ex));
            }
        } catch (NoSuchAlgorithmException ex) {
            anomalys.add(new SignatureAnomaly(0, ex));
            Logger.getLogger(ICPBrasilSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchProviderException ex) {
            anomalys.add(new SignatureAnomaly(0, ex));
            Logger.getLogger(ICPBrasilSignature.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CMSException ex) {
            anomalys.add(new SignatureAnomaly(0, ex));
        }
        // anomalia digestAlg
        String digestAlgOID = signerInformation.getDigestAlgOID();
        // Only SHA-1, SHA-256 and SHA-512 digest OIDs are accepted. Any other OID is recorded as
        // anomaly 12 together with the OID.
        if (!digestAlgOID.equals(CMSAlgorithm.SHA1.toString()) &&
                !digestAlgOID.equalsIgnoreCase(CMSAlgorithm.SHA256.toString()) &&
                !digestAlgOID.equals(CMSAlgorithm.SHA512.toString())) {
            anomalys.add(new SignatureAnomaly(12, digestAlgOID));
        }
        //encryptionAlgorithm
        try {
            // The value is discarded. The call is made only to see whether reading the signature
            // throws IllegalArgumentException, which becomes anomaly 14.
            signerInformation.getSignature();
        } catch (IllegalArgumentException ex) {
            anomalys.add(new SignatureAnomaly(14));
        }
        //crl verificacao
        ICPBrasilCertificate cert = this.getSignerCertificate();
        // A missing signer certificate also leaves crl null, so it is reported as anomaly 4 in
        // addition to the anomaly 3 from verify.
        ICPBrasilCRL crl = (cert == null) ? null : cert.getCRL();
        if (crl == null) { // not found
            anomalys.add(new SignatureAnomaly(4));
        } else { // found
            X509CRLEntry revokedCertificate = crl.getRevokedCertificate(getSignerCertificate().getX509Certificate());
            if (revokedCertificate != null) {
                Date revokedDay = revokedCertificate.getRevocationDate();
                Date signDay = getSignedTime();
                // A revoked certificate with no signing time gives anomaly 6, because the order of
                // signing and revocation cannot be decided.
                if (signDay == null) {
                    anomalys.add(new SignatureAnomaly(6));
                } else if (revokedDay.before(signDay)) {
                    anomalys.add(new SignatureAnomaly(5, crl));
                }
            }
        }
        //atributos nao assinados
        stamps = new LinkedList<>();
        // stamps is assigned before this block runs, so the getTimeStamp call in the loop below
        // returns this list instead of re-entering the analysis.
        AttributeTable attrs = signerInformation.getUnsignedAttributes();
        if (attrs != null) {
            Attribute attr = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            if (attr != null) {
                ASN1Set attrValues = attr.getAttrValues();
                int size = attrValues.size();
                for (int i = 0; i < size; i++) {
                    try {
                        // Each value of the timestamp attribute becomes its own stamp. A value
                        // that fails to parse adds anomaly 1 and is skipped, and the remaining
                        // values are still read.
                        stamps.add(new ICPBrasilTimeStamp(attrValues.getObjectAt(i).toASN1Primitive().getEncoded()));
                    } catch (CMSException | TSPException | IOException ex) {
                        anomalys.add(new SignatureAnomaly(1, ex));
                    }
                }
            }
        }
        //carimbos
        for (ICPBrasilTimeStamp stamp : this.getTimeStamp()) {
            if (!stamp.isICPBrasil()) {
                anomalys.add(new SignatureAnomaly(2, stamp));
            }
            Date signDay = getSignedTime();
            // A stamp older than the signed signing time contradicts it and gives anomaly 7.
            // Without a signing time this check is skipped.
            if (signDay != null && signDay.after(stamp.getSignedTime())) {
                anomalys.add(new SignatureAnomaly(7));
            }
            if (crl != null) {
                X509CRLEntry revokedCertificate = crl.getRevokedCertificate(getSignerCertificate().getX509Certificate());
                if (revokedCertificate != null) {
                    Date revokedDay = revokedCertificate.getRevocationDate();
                    // A stamp taken strictly after the signer certificate's revocation gives
                    // anomaly 8.
                    if (stamp.getSignedTime().after(revokedDay)) {
                        anomalys.add(new SignatureAnomaly(8));
                    }
                }
            }
        }
        //versao
        checkVersion();
        // Since checkVersion here always adds anomaly 9, this class on its own always returns
        // false. Only a subclass override of checkVersion can change that.
        return anomalys.isEmpty();
    }

    /**
     * Verifica se a assinatura é válida criptograficamente.
     */
    protected void verify() throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, CertificateExpiredException, CertificateNotYetValidException, CMSException {
        // A missing certificate is recorded as anomaly 3 with the signer id, and cryptographic
        // verification is then skipped entirely.
        ICPBrasilCertificate cert = this.getSignerCertificate();
        if (cert == null) {
            anomalys.add(new SignatureAnomaly(3, signerInformation.getSID()));
            return;
        }
        if (!cert.isICPBrasil()) {
            anomalys.add(new SignatureAnomaly(13, cert));
        }

        // The "BC" provider must already be registered with java.security.Security, otherwise this
        // throws NoSuchProviderException, which is recorded as anomaly 0.
        if (!signerInformation.verify(getSignerCertificate().getX509Certificate(), "BC")) {
            throw new CMSException("Assinatura não confere com o certificado do assinador.");
        }
    }

    /**
     * In this class every signature receives anomaly 9.
     */
    protected void checkVersion() {
        anomalys.add(new SignatureAnomaly(9));
    }

    /**
     * Retorna as anomalias encontradas nesta assinatura.
     *
     * @return as anomalias encontradas nesta assinatura.
     */
    public List<SignatureAnomaly> getAnomalys() {
        // This triggers the one-time analysis if it has not run yet. After that the same list is
        // returned on every call.
        isICPBrasil();
        return anomalys;
    }

    /**
     * Retorna os carimbos de tempo localizados em atributos não assinados.
     * @return carimbos de tempo localizados em atributos não assinados.
     */
    public List<ICPBrasilTimeStamp> getTimeStamp() {
        if (stamps == null) {
            isICPBrasil();
        }
        return stamps;
    }

    /**
     * Retorna o certificado do assinador.
     * @return certificado do assinador.
     */
    public ICPBrasilCertificate getSignerCertificate() {
        if (myCert != null) {
            return myCert;
        }
        // The global store is searched first and the envelope's own certificates second. A
        // certificate taken from the envelope is returned without being cached in myCert, so the
        // next call repeats the whole lookup.
        myCert = ICPBrasilStore.getInstance().getCertificateStore().search(signerInformation);
        if (myCert == null) {
            Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signerInformation.getSID());
            for (X509CertificateHolder cert : matches) {
                try {
                    // The first holder that converts wins. Conversion failures are logged, and the
                    // next match is tried.
                    return ICPBrasilCertificate.getInstance(cert);
                } catch (CertificateException | IOException ex) {
                    Logger.getLogger(ICPBrasilSignature.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return myCert;
    }

    /**
     * Retorna a versão da assinatura, ou o tipo, no caso de assinaturas não-ICP.<br />
     * <b>Atualmente não implementado.</b>
     * @return versão da assinatura.
     */
    public String getICPVersion() {
        return "?"; //TODO
    }

    /**
     * Retorna o hash do certificado, para assinaturas ADR: o certHash do primeiro ESSCertIDv2
     * do atributo assinado signingCertificateV2.
     * @return hash do certificado, ou null quando não há o atributo.
     */
    public byte[] getCertificateHash() {
        AttributeTable signedAttributes = signerInformation.getSignedAttributes();
        Attribute attr = signedAttributes == null ? null : signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        // Only the first ESSCertIDv2 is read, and the result is cached. Without the
        // signingCertificateV2 attribute this returns null on every call.
        if (hashOfCertificate == null && attr != null) {
            hashOfCertificate = SigningCertificateV2.getInstance(attr.getAttrValues().getObjectAt(0)).getCerts()[0].getCertHash();
        }
        return hashOfCertificate;
    }

    /**
     * Retorna o OI do algoritmo de encriptação (assinatura).
     * @return OI do algoritmo de encriptação (assinatura).
     */
    public String getEncryptionAlgOID() {
        return signerInformation.getEncryptionAlgOID();
    }

    /**
     * Retorna o OI do algoritmo de digest.
     * @return OI do algoritmo de digest.
     */
    public String getDigestAlgOID() {
        return signerInformation.getDigestAlgOID();
    }

    /**
     * Retorna a versão da assinatura.
     * @return versão da assinatura.
     */
    public int getVersion() {
        return signerInformation.getVersion();
    }

    /**
     * Retorna se esta assinatura é a countersignature de outra.
     * @return Se esta assinatura é a countersignature de outra.
     */
    public boolean isCounterSignature() {
        return signerInformation.isCounterSignature();
    }

    /**
     * Retorna o Content-Type do conteúdo.
     * @return Content-Type do conteúdo.
     */
    public ASN1ObjectIdentifier getContentType() {
        return signerInformation.getContentType();
    }

    /**
     * Retorna o {@link SignerId} do assinador.
     * @return {@link SignerId} do assinador.
     */
    public SignerId getSID() {
        return signerInformation.getSID();
    }

    /**
     * Retorna o {@link AlgorithmIdentifier} de digest desta {@link SignerInformation}.
     * @return {@link AlgorithmIdentifier} de digest desta {@link SignerInformation}.
     */
    public AlgorithmIdentifier getDigestAlgorithmID() {
        return signerInformation.getDigestAlgorithmID();
    }

    /**
     * Retorna o parâmetros do algoritmo de digest.
     * @return parâmetros do algoritmo de digest.
     */
    public byte[] getDigestAlgParams() {
        return signerInformation.getDigestAlgParams();
    }

    /**
     * Retorna o digest do conteúdo.
     * @return digest do conteúdo.
     */
    public byte[] getContentDigest() {
        return signerInformation.getContentDigest();
    }

    /**
     * Retorna os parâmetros do algoritmo de encriptação.
     * @return parâmetros do algoritmo de encriptação.
     */
    public byte[] getEncryptionAlgParams() {
        return signerInformation.getEncryptionAlgParams();
    }

    /**
     * Retorna os atributos assinados.
     * @return atributos assinados.
     */
    public AttributeTable getSignedAttributes() {
        return signerInformation.getSignedAttributes();
    }

    /**
     * Retorna os atributos não assinados.
     * @return atributos não assinados.
     */
    public AttributeTable getUnsignedAttributes() {
        return signerInformation.getUnsignedAttributes();
    }

    /**
     * Retorna os bytes da assinatura.
     * @return bytes da assinatura.
     */
    public byte[] getSignature() {
        return signerInformation.getSignature();
    }

    /**
     * Retorna a {@link SignerInformationStore} que contém as assinaturas
     * que assinaram esta assinatura.
     * @return {@link SignerInformationStore} que contém as assinaturas
     * que assinaram esta assinatura.
     */
    public SignerInformationStore getCounterSignatures() {
        return signerInformation.getCounterSignatures();
    }

    /**
     * Retorna o byte array DER que representa os atributos assinados na
     * forma em que deveriam ser apresentados para assinatura
     * (normalmente o atributo content-type é quem está omitido).
     * @return byte array DER que representa os atributos assinados.
     * @throws java.io.IOException quando nâo foi possível obter o byte array.
     */
    public byte[] getEncodedSignedAttributes() throws IOException {
        return signerInformation.getEncodedSignedAttributes();
    }
}
