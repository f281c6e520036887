package renravel.icpbrasil.cms;

import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.cms.utils.SignedDataAnomaly;
import renravel.icpbrasil.crl.ICPBrasilCRL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

/**
 * Envelope CMS.<br />
 * Classe que encapsula um
 * {@link org.bouncycastle.asn1.cms.SignedData} dentro de um envelope
 * {@link org.bouncycastle.asn1.cms.ContentInfo}.
 */
public class ICPBrasilSignedData extends CMSSignedData {

    /**
     * Both fields are null until first computed. A null value means the analysis has not run,
     * which is not the same as an empty result.
     */
    List<SignedDataAnomaly> anomalys = null;
    List<ICPBrasilSignature> signatures = null;

    public ICPBrasilSignedData(ContentInfo ci) throws CMSException {
        super(ci);
    }

    public ICPBrasilSignedData(Map map, ContentInfo ci) throws CMSException {
        super(map, ci);
    }

    public ICPBrasilSignedData(CMSProcessable cmsp, ContentInfo ci) throws CMSException {
        super(cmsp, ci);
    }

    public ICPBrasilSignedData(InputStream in) throws CMSException {
        super(in);
    }

    public ICPBrasilSignedData(CMSProcessable cmsp, InputStream in) throws CMSException {
        super(cmsp, in);
    }

    public ICPBrasilSignedData(Map map, byte[] bytes) throws CMSException {
        super(map, bytes);
    }

    public ICPBrasilSignedData(CMSProcessable cmsp, byte[] bytes) throws CMSException {
        super(cmsp, bytes);
    }

    public ICPBrasilSignedData(byte[] bytes) throws CMSException {
        super(bytes);
    }

    /**
     * Verifica a compatibilidade deste CMS com a ICP-Brasil.
     *
     * @return Se o CMS é compatível com a ICP-Brasil.
     */
    public boolean isICPBrasil() {
        //TODO mover isto para o getter do SignedData
        Set<String> digestAlgUses = new HashSet<>();
        Set<String> encryptionAlgUses = new HashSet<>();

        if (anomalys == null) {
            anomalys = new LinkedList<>();

            //Verifica se alguma das assinaturas é inválida
            for (ICPBrasilSignature signature : this.getSignatures()) {
                if (!signature.getAnomalys().isEmpty()) {
                    anomalys.add(new SignedDataAnomaly(0, signature));
                }
                // This collects every digest and encryption algorithm actually used by the
                // signers, so they can be compared below with the set declared in SignedData.
                encryptionAlgUses.add(signature.getEncryptionAlgOID());
                digestAlgUses.add(signature.getDigestAlgOID());
            }

            // Verificação do tipo de conteúdo
            try {
                // The encapsulated content type must be id-data, otherwise anomaly 2. A malformed
                // structure gives anomaly 3.
                if (!this.getSignedData().getEncapContentInfo().getContentType().equals(PKCSObjectIdentifiers.data)) {
                    anomalys.add(new SignedDataAnomaly(2));
                }
            } catch (IllegalArgumentException ex) {
                anomalys.add(new SignedDataAnomaly(3));
            }

            //Verifica Digest Algorithm
            try {
                ASN1Set digestAlgorithms = this.getSignedData().getDigestAlgorithms();
                int size = digestAlgorithms.size();
                for (int i = 0; i < size; i++) {
                    ASN1Encodable digestAlg = ASN1Sequence.getInstance(digestAlgorithms.getObjectAt(i)).getObjectAt(0);
                    ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(digestAlg);
                    // Each algorithm declared at the SignedData level is removed from the used
                    // set, so whatever remains was used by a signer but not declared. For example,
                    // signers using SHA-256 and SHA-512 with only SHA-256 declared leave the
                    // SHA-512 OID and produce anomaly 5. A declared but unused algorithm is not
                    // flagged.
                    digestAlgUses.remove(oid.getId());
                    System.out.println(digestAlgorithms.getObjectAt(i));
                }
                if (!digestAlgUses.isEmpty()) {
                    anomalys.add(new SignedDataAnomaly(5, digestAlgUses));
                }
            } catch (IllegalArgumentException ex) {
                anomalys.add(new SignedDataAnomaly(3));

            }
            return anomalys.isEmpty();
        }

        return anomalys.isEmpty();
    }

    /**
     * Retorna o SignedData encapsulado por esta instância.
     *
     * @return SignedData encapsulado por esta instância.
     */
    public SignedData getSignedData() {
        return SignedData.getInstance(this.toASN1Structure().getContent());
    }

    /**
     * Extrai o conteúdo assinado para um {@link java.io.OutputStream}.
     * @param out {@link java.io.OutputStream} para onde o conteúdo
     * será escrito.
     * @throws java.io.IOException quando houver erro de IO.
     * @throws org.bouncycastle.cms.CMSException quando houver erro de CMS.
     */
    public void extract(OutputStream out) throws IOException, CMSException {
        getSignedContent().write(out);
    }

    /**
     * Salva o envelope CMS em um {@link java.io.OutputStream}.
     *
     * @param out OutputStream para onde o envelope será escrito.
     * @throws java.io.IOException quando houver erro de IO.
     */
    public void save(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    /**
     * Enumera os certificados dos assinadores contidos neste envelope.
     * Procura primeiro neste própio envelope, e se não encontrar o
     * certificado ele é procurado no store da instância
     * {@link renravel.icpbrasil.ICPBrasilStore}.
     *
     * @return list List com os certificados dos assinadores contidos neste envelope.
     */
    public List<ICPBrasilCertificate> getSignersCertificates() {
        List<ICPBrasilCertificate> signersCertificates = new LinkedList<>();
        Store store = getCertificates();
        Collection<SignerInformation> signersInfo = getSignerInfos().getSigners();
        // Signer certificates are listed only for SignedData version 1 or 3. Any other version
        // yields an empty list.
        if (getVersion() == 1 || getVersion() == 3) {
            for (SignerInformation signerInfo : signersInfo) {
                ICPBrasilCertificate cert = null;
                SignerId sid = signerInfo.getSID();
                Collection<X509CertificateHolder> matches = store.getMatches(signerInfo.getSID());
                // No certificate in the envelope matches this signer, so the global store is
                // searched by signer id instead.
                if (matches.isEmpty()) {
                    // tenta buscar o certificado fora do pacote
                    cert = ICPBrasilStore.getInstance().getCertificateStore().search(sid);
                } else {
                    // Only the first matching certificate is used.
                    X509CertificateHolder holder = (X509CertificateHolder) matches.toArray()[0];
                    try {
                        cert = ICPBrasilCertificate.getInstance(holder);
                    } catch (CertificateException | IOException ex) {
                        Logger.getLogger(ICPBrasilSignedData.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Signers whose certificate cannot be resolved are skipped, so the list can be
                // shorter than the number of signers.
                if (cert != null) {
                    signersCertificates.add(cert);
                }
            }
        }
        return signersCertificates;
    }

    /**
     * Enumera todos os certificados contidos neste envelope.
     * @return Uma lista de {@link ICPBrasilCertificate} com todos os
     * certificados encontrados neste envelope.
     */
    public List<ICPBrasilCertificate> getAllCertificates() {
        List<ICPBrasilCertificate> certificates = new LinkedList<>();
        Store store = getCertificates();
        // A null selector makes the store return every certificate it holds.
        Collection<X509CertificateHolder> matches = store.getMatches(null);
        for (X509CertificateHolder holder : matches) {
            try {
                certificates.add(ICPBrasilCertificate.getInstance(holder));
            } catch (CertificateException | IOException ex) {
                Logger.getLogger(ICPBrasilSignedData.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return certificates;
    }

    /**
     * Enumera as listas de CRL contidas neste envelope.
     *
     * @return Uma lista de {@link ICPBrasilCRL} com todas as CRLs encontradas
     * neste envelope.
     */
    public List<ICPBrasilCRL> getAllCRLs() {
        List<ICPBrasilCRL> icpcrls = new LinkedList<>();
        Collection<X509CRLHolder> crls = getCRLs().getMatches(null);
        for (X509CRLHolder crl : crls) {
            try {
                icpcrls.add(ICPBrasilCRL.getInstance(crl));
            } catch (CertificateException | CRLException | IOException ex) {
                Logger.getLogger(ICPBrasilSignedData.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return icpcrls;
    }

    /**
     * Enumera as assinaturas contidas neste envelope CMS.
     *
     * @return Uma lista de {@link ICPBrasilSignature} com todas as assinaturas
     * do envelope.
     */
    public List<ICPBrasilSignature> getSignatures() {
        // getSignatures and isICPBrasil call each other. isICPBrasil creates anomalys before it
        // calls here, so the nested call skips the analysis and builds the list, and the outer
        // call then returns it through the check below.
        if (signatures != null) {
            return signatures;
        }
        // garante que as análises foram feitas
        this.isICPBrasil();
        if (signatures != null) {
            return signatures;
        }

        // The isICPBrasil call above guarantees anomalys is non-null before the type and parse
        // anomalies below are added to it.
        signatures = new LinkedList<>();

        try {
            SignerInformationStore signerInfos = this.getSignerInfos();
            try {
                Collection<SignerInformation> signers = signerInfos.getSigners();

                // check version
                HashMap<String, Integer> types = new HashMap<>(signers.size());
                for (SignerInformation si : signers) {
                    ICPBrasilSignature signature = ICPBrasilSignature.getInstance(this, si);
                    // Signers are counted by the value of getICPVersion, which is "?" in the base
                    // class. More than one distinct value in the same envelope gives anomaly 1.
                    String type = signature.getICPVersion();
                    if (types.containsKey(type)) {
                        types.put(type, types.get(type) + 1);
                    } else {
                        types.put(type, 1);
                    }
                    signatures.add(signature);
                }
                if (types.keySet().size() > 1) {
                    anomalys.add(new SignedDataAnomaly(1));
                }
            } catch (IllegalArgumentException ex) {
                // The two nested catches tell apart a failure in getSigners (anomaly 7) from a
                // failure in getSignerInfos (anomaly 6).
                anomalys.add(new SignedDataAnomaly(7));
            }
        } catch (IllegalArgumentException ex) {
            anomalys.add(new SignedDataAnomaly(6));
        }
        return signatures;
    }

    /**
     * Enumera as anomalias encontradas neste envelope CMS.
     * @return Um {@link java.util.List} com todas as anomalias
     * encontradas neste envelope CMS ({@link SignedDataAnomaly}).
     */
    public List<SignedDataAnomaly> getAnomalys() {
        if (anomalys == null) {
            this.isICPBrasil();
        }
        return anomalys;
    }

    /**
     * Teste: abre um envelope CMS escolhido pelo usuário e analisa a
     * primeira assinatura.
     */
    public static void main(String[] args) throws Exception {
        // The provider is registered here because signature verification requests it by the name
        // "BC".
        Security.addProvider(new BouncyCastleProvider());
        JFileChooser fc = new JFileChooser();

        fc.setMultiSelectionEnabled(false);
        int resp = fc.showOpenDialog(null);

        // Only cancel stops here. Any other dialog result continues with whatever file is
        // selected.
        if (resp == JFileChooser.CANCEL_OPTION) {
            return;
        }

        File file = fc.getSelectedFile();
        ICPBrasilSignedData signedData;
        try (FileInputStream in = new FileInputStream(file)) {
            signedData = new ICPBrasilSignedData(in);
        }
        List<ICPBrasilSignature> sigs = signedData.getSignatures();
        // This throws if the envelope has no signatures, because get(0) is called on an empty
        // list.
        sigs.get(0).isICPBrasil();
    }
}
