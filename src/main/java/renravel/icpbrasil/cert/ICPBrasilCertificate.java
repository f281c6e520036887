/*
 * Wraps one X.509 certificate in two parsed forms and audits it against ICP-Brasil rules,
 * recording numbered CertificateAnomaly entries. The getInstance overloads build both forms and
 * pick a subclass from the basic constraints and the first certificate policy OID. isICPBrasil
 * runs the audit once and lazily. It creates the anomaly list, runs the generic checks, then the
 * subclass checkVersion, then checkTree, which finds the issuer in the shared store and keeps it
 * in myCA, and last isRevoked, which uses myCA to check the CRL signature. Checking an issuer runs
 * that issuer's own isICPBrasil, so one audit walks up the chain.
 */
package renravel.icpbrasil.cert;

import renravel.icpbrasil.ICPBrasilCRLStore;
import renravel.icpbrasil.ICPBrasilCertificateStore;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.cert.utils.CertificateAnomaly;
import renravel.icpbrasil.crl.ICPBrasilCRL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Subclasses java.security.cert.Certificate so it can go wherever a plain certificate is expected;
 * encoding, public key and signature verification calls are passed to the wrapped X509Certificate.
 */
public class ICPBrasilCertificate extends Certificate {

    //Objetos com escopo circunscrito ao passado/presente (Nao serao salvos na serializacao)
    private transient ICPBrasilCertificate myCA;
    /**
     * checkTree sets myCA only after the issuer is found and verified, and isRevoked reads it;
     * while it is null the CRL signature is not checked. myCRL is set by isRevoked when a list is
     * found.
     */
    private transient ICPBrasilCRL myCRL;

    
    public static final String EMAIL_SEGURO = "1.3.6.1.5.5.7.3.4";
    public static final String AUTENTICACAO_CLIENTE = "1.3.6.1.5.5.7.3.2";
    public static final String TIME_STAMP = "1.3.6.1.5.5.7.3.8";

    /**
     * Every prefix ends in a dot so that a match stops at an arc boundary. For example,
     * "2.16.76.1.2.101.3" starts with POLICIE_BEGIN_S1 but not with POLICIE_BEGIN_A1, because
     * "2.16.76.1.2.1" is followed by "0", not ".".
     */
    public static final String POLICIE_BEGIN = "2.16.76.1.2.";

    public static final String POLICIE_BEGIN_A1 = "2.16.76.1.2.1.";
    public static final String POLICIE_BEGIN_A2 = "2.16.76.1.2.2.";
    public static final String POLICIE_BEGIN_A3 = "2.16.76.1.2.3.";
    public static final String POLICIE_BEGIN_A4 = "2.16.76.1.2.4.";

    public static final String POLICIE_BEGIN_S1 = "2.16.76.1.2.101.";
    public static final String POLICIE_BEGIN_S2 = "2.16.76.1.2.102.";
    public static final String POLICIE_BEGIN_S3 = "2.16.76.1.2.103.";
    public static final String POLICIE_BEGIN_S4 = "2.16.76.1.2.104.";

    public static final String POLICIE_BEGIN_T3 = "2.16.76.1.2.303.";
    public static final String POLICIE_BEGIN_T4 = "2.16.76.1.2.304.";

    /**
     * certificate and holder come from the same encoding. The JCA form serves validity,
     * signatures, names and key usage, and the holder serves extension parsing.
     */
    protected X509Certificate certificate;
    //Objetos com escopo circunscrito ao passado/presente (Nao serao salvos na serializacao)
    protected transient X509CertificateHolder holder;
    ////Objetos com escopo circunscrito ao passado/presente 

    
    protected transient List<CertificateAnomaly> anomalys;


    /**
     * Every overload ends in getInstance(cert, holder), so each path builds both parsed forms
     * before a subclass is chosen.
     */
    public static ICPBrasilCertificate getInstance(InputStream input) throws CertificateException, CertificateEncodingException, IOException {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
        return getInstance(cert);
    }

    public static ICPBrasilCertificate getInstance(X509Certificate cert) throws CertificateEncodingException, IOException {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
        return getInstance(cert, holder);
    }

    public static ICPBrasilCertificate getInstance(X509CertificateHolder holder) throws CertificateException, IOException {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
        return getInstance(cert, holder);
    }

    /**
     * "ICP-Brasil" and "Não ICP-Brasil" fall to the default branch, whose base checkVersion always
     * records anomaly 1.
     */
    public static ICPBrasilCertificate getInstance(X509Certificate cert, X509CertificateHolder holder) {
        String version = getICPBrasilVersion(holder, cert);
        switch (version) {
            case "A1":
                return new ICPBrasilCertificateA1(cert, holder);
            case "A2":
                return new ICPBrasilCertificateA2(cert, holder);
            case "A3":
                return new ICPBrasilCertificateA3(cert, holder);
            case "A4":
                return new ICPBrasilCertificateA4(cert, holder);
            case "S1":
                return new ICPBrasilCertificateS1(cert, holder);
            case "S2":
                return new ICPBrasilCertificateS2(cert, holder);
            case "S3":
                return new ICPBrasilCertificateS3(cert, holder);
            case "S4":
                return new ICPBrasilCertificateS4(cert, holder);
            case "CA":
                return new ICPBrasilCACertificate(cert, holder);
            case "ROOT":
                return new ICPBrasilRootCertificate(cert, holder);
            case "T3":
                return new ICPBrasilCertificateT3(cert, holder);
            case "T4":
                return new ICPBrasilCertificateT4(cert, holder);
            default:
                return new ICPBrasilCertificate(cert, holder);
        }
    }

    /**
     * Audit state starts empty and is filled only when isICPBrasil first runs.
     */
    protected ICPBrasilCertificate(X509Certificate cert, X509CertificateHolder holder) {
        super(cert.getType());
        certificate = cert;
        this.holder = holder;
        anomalys = null;
        myCA = null;
        myCRL = null;
    }

    /**
     * Asks the given list directly, with no signature check and no anomaly, unlike the no-argument
     * isRevoked.
     */
    public boolean isRevoked(ICPBrasilCRL crl) {
        return crl.getX509CRL().isRevoked(certificate);
    }

    /**
     * The key usage bits, indexed in the X.509 order; without the extension no bit is set.
     */
    protected boolean[] getKeyUsage() {
        boolean[] keyUsage = certificate.getKeyUsage();
        return keyUsage == null ? new boolean[9] : keyUsage;
    }

    /**
     * Computed from the holder's public key info, not read from a subject key identifier
     * extension.
     */
    public byte[] getKeyIdentifier() {
        return (new SubjectKeyIdentifier(holder.getSubjectPublicKeyInfo())).getKeyIdentifier();
    }

    protected boolean isCritical(String oid) {
        Set<String> criticalExtensionOIDs = certificate.getCriticalExtensionOIDs();
        return criticalExtensionOIDs.contains(oid);
    }

    /**
     * Verifica os requisitos especificos da versao do certificado.
     * Na classe base a versao e desconhecida e sempre gera anomalia generica.
     */
    protected void checkVersion() {
        addAnomaly(1);
    }

    /**
     * Returns false only when there is no store. A missing issuer or a lookup failure records
     * anomaly 26 and still returns true. verify records issuer anomalies before myCA is set.
     */
    protected boolean checkTree() {
        ICPBrasilCertificateStore certStore = ICPBrasilStore.getInstance().getCertificateStore();
        if (certStore == null) {
            addAnomaly(26);
            return false;
        }
        try {
            ICPBrasilCertificate ca = certStore.getCA(this);
            if (ca == null) {
                addAnomaly(26);
            } else {
                this.verify(ca);
                myCA = ca;
            }
        } catch (CertificateException | IOException | SQLException ex) {
            addAnomaly(26);
            Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.SEVERE, null, ex);
        }
        return true;
    }

    /*
     Metodo solitario que verifica se o certificado esta revogado
     Se nao ha lista ou a lista tem assinatura invalida, registra anomalia e retorna false.
     */
    protected boolean isRevoked() throws SQLException {
        ICPBrasilCRLStore crlStore = ICPBrasilStore.getInstance().getCRLStore();
        ICPBrasilCRL crl = crlStore.getCRL(this);
        if (myCA != null && crl != null && !crl.verify(myCA)) {
            addAnomaly(30, crl.getX509CRL());
            //Lista de revogacao com assinatura invalida: apenas registra a anomalia
            return false;
        }
        if (crl != null) {
            myCRL = crl;
            if (crl.isRevoked(this)) {
                addAnomaly(29, crl);
                return true;
            }
        } else {
            addAnomaly(27);
            return false;
        }
        return false;
    }

    /**
     * The first call runs every check and logs the outcome; later calls return the stored result
     * without rechecking. The certificate passes only when no anomaly was recorded by any step,
     * including steps run by subclasses and issuers.
     */
    public boolean isICPBrasil() {
        if (anomalys == null) {
            anomalys = new LinkedList<>();
            try {
                String dataNoRouteBrasil = "31/12/2011";
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date data = dateFormat.parse(dataNoRouteBrasil);
                if (!certificate.getNotBefore().after(data)) {
                }
            } catch (ParseException ex) {
            }
            // The check is on the subject DN text, so any subject without "ICP-Brasil" records
            // anomaly 34 with the full name.
            String name = certificate.getSubjectX500Principal().getName();
            if (!name.contains("ICP-Brasil")) {
                addAnomaly(34, name);
            }
            // The common name may hold only ASCII letters, digits, space and the listed
            // punctuation. For example, "João" contains "ã" and records anomaly 35.
            if (getSubjectSimpleName() != null && !getSubjectSimpleName().matches("[a-zA-Z0-9!\"#$%&'()*+,\\-./:; ]*")) {
                addAnomaly(35, getSubjectSimpleName());
            }
            checkCriticals();
            Date notAfter = certificate.getNotAfter();
            Date notBefore = certificate.getNotBefore();
            if (notBefore.after(notAfter)) {
                addAnomaly(2);
            }
            try {
                // Checked against the current time: an expired certificate records 3 with its end
                // date, and one not yet valid records 4.
                certificate.checkValidity();
            } catch (CertificateExpiredException ex) {
                addAnomaly(3, certificate.getNotAfter());
            } catch (CertificateNotYetValidException ex) {
                addAnomaly(4);
            }
            // keyUsage must be critical (7), while CRL distribution points (8) and subject
            // alternative name (9) must not be.
            if (!isCritical(X509Extension.keyUsage.getId())) {
                addAnomaly(7);
            }
            if (isCritical(X509Extension.cRLDistributionPoints.getId())) {
                addAnomaly(8);
            }
            if (isCritical(X509Extension.subjectAlternativeName.getId())) {
                addAnomaly(9);
            }
            // checkTree must come before isRevoked, since it sets the myCA that isRevoked reads.
            checkVersion();
            checkTree();
            try {
                // A database failure during the CRL lookup is logged and adds no anomaly.
                isRevoked();
            } catch (SQLException ex) {
                Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (anomalys.isEmpty()) {
                logger.log(Level.INFO, "Certificado Verificado(" + getICPBrasilVersion() + "): OK\n{0}", toStringForLog());
                return true;
            } else {
                logger.log(Level.WARNING, "Certificado Verificado(" + getICPBrasilVersion() + "): NO OK\n{0}\n{1}", new Object[]{toStringForLog(), getAnomalys()});
                return false;
            }
        } else {
            return anomalys.isEmpty();
        }
    }

    /**
     * Runs the audit first if it has not run, so the count is never taken on a null list.
     */
    public int countAnomalys() {
        if (anomalys == null) {
            isICPBrasil();
        }
        return anomalys.size();
    }

    public String getICPBrasilVersion() {
        return getICPBrasilVersion(holder, certificate);
    }


    protected void checkCriticals() {
        Set<ASN1ObjectIdentifier> criticals = holder.getCriticalExtensionOIDs();
        for (ASN1ObjectIdentifier oid : criticals) {
            Extension ext = holder.getExtension(oid);
            if (ext == null) {
                JOptionPane.showMessageDialog(null, "NULL:" + oid.getId());
            }
        }
    }

    /**
     * A non-CA certificate without a certificatePolicies extension is "Não ICP-Brasil". Only
     * the first policy is examined. The specific prefixes are tried before the generic
     * POLICIE_BEGIN. For example, "2.16.76.1.2.3.5" gives "A3", while "2.16.76.1.2.9.1" gives
     * "ICP-Brasil".
     */
    protected static String getICPBrasilVersion(X509CertificateHolder holder, X509Certificate cert) {
        Extension ext = holder.getExtension(X509Extension.basicConstraints);
        if (ext != null) {
            BasicConstraints basicConstraints = BasicConstraints.getInstance(ext.getParsedValue());
            if (basicConstraints.isCA()) {
                // A CA whose subject equals its issuer is treated as a self-issued root, whatever
                // its policies.
                if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    return "ROOT";
                } else {
                    return "CA";
                }
            }
        }
        Extension extension = holder.getExtension(X509Extension.certificatePolicies);
        if (extension == null) {
            return "N\u00e3o ICP-Brasil";
        }
        CertificatePolicies instance = CertificatePolicies.getInstance(extension.getParsedValue());
        // Only index 0 is read, so a certificate is classified by its first listed policy alone.
        String oid = instance.getPolicyInformation()[0].getPolicyIdentifier().getId();
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_A1)) {
            return "A1";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_A2)) {
            return "A2";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_A3)) {
            return "A3";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_A4)) {
            return "A4";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_S1)) {
            return "S1";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_S2)) {
            return "S2";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_S3)) {
            return "S3";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_S4)) {
            return "S4";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_T3)) {
            return "T3";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN_T4)) {
            return "T4";
        }
        if (oid.startsWith(ICPBrasilCertificate.POLICIE_BEGIN)) {
            return "ICP-Brasil";
        }
        return "N\u00e3o ICP-Brasil";
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /**
     * Reads the extension without a presence check, so it is meant for certificates that carry
     * distribution points.
     */
    public DistributionPoint[] getCRLDistributionPoints() {
        Extension extension = holder.getExtension(X509Extension.cRLDistributionPoints);

        CRLDistPoint instance = CRLDistPoint.getInstance(extension.getParsedValue());
        return instance.getDistributionPoints();
    }

    public BasicConstraints getBasicConstraints() {
        Extension extension = holder.getExtension(X509Extension.basicConstraints);
        return BasicConstraints.getInstance(extension.getParsedValue());
    }

    /**
     * Triggers the audit if needed and returns the live list, not a copy.
     */
    public List<CertificateAnomaly> getAnomalys() {
        isICPBrasil();
        return anomalys;
    }

    protected void addAnomaly(int id) {
        anomalys.add(new CertificateAnomaly(id));
    }

    protected void addAnomaly(int id, Object ref) {
        anomalys.add(new CertificateAnomaly(id, ref));
    }

    protected void addAnomalys(List<CertificateAnomaly> anomalys) {
        this.anomalys.addAll(anomalys);
    }

    /**
     * Rounds the validity span to whole years of 365.25 days. For example, 1095 days gives 2.998,
     * plus 0.5 is 3.498, truncated to 3.
     */
    public int getDuration() {
        long ms = certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime();
        return (int) (ms / (1000 * 60 * 60 * 24 * 365.25) + 0.5);
    }

    /**
     * Takes the text before "with" in the JCA algorithm name; for example, "SHA256withRSA" gives
     * "SHA256", and getCriptoAlgorithm gives "RSA".
     */
    public String getHashAlgorithm() {
        String sigAlgName = certificate.getSigAlgName();
        return sigAlgName.split("with")[0];
    }

    public String getCriptoAlgorithm() {
        String sigAlgName = certificate.getSigAlgName();
        return sigAlgName.split("with")[1];
    }

    /**
     * Parses the key's toString text: the first line, its second ", "-separated field, then the
     * number before " bits".
     */
    public int getKeyLength() {
        PublicKey pk = certificate.getPublicKey();
        String s = pk.toString();
        s = s.substring(0, s.indexOf('\n'));
        s = s.split(", ")[1];
        s = s.split(" bits")[0];
        return Integer.parseInt(s);
    }

    /**
     * Scans the comma-separated DN components and returns the text after "=" in the first one
     * containing "CN", or null when none does.
     */
    public String getSubjectSimpleName() {

        String name = certificate.getSubjectX500Principal().getName();
        String[] split = name.split(",");
        for (String s : split) {
            if (s.contains("CN")) {
                return s.split("=")[1];
            }
        }
        return null;
    }

    public String getIssuerSimpleName() {
        String name = certificate.getIssuerX500Principal().getName();
        String[] split = name.split(",");
        for (String s : split) {
            if (s.contains("CN")) {
                return s.split("=")[1];
            }
        }
        return null;
    }

    /**
     * Plain lookup: it neither verifies the list nor records anything.
     */
    public ICPBrasilCRL getCRL() {
        ICPBrasilCRLStore crlStore = ICPBrasilStore.getInstance().getCRLStore();
        return crlStore.getCRL(this);
    }

    public AuthorityInformationAccess getAuthorotyInfoAccess() {
        Extension ext = holder.getExtension(X509Extension.authorityInfoAccess);
        if (ext == null) {
            return null;
        }
        return AuthorityInformationAccess.getInstance(ext.getParsedValue());
    }

    /**
     * Records 32 if this validity period is not inside the issuer's, 31 if the issuer's key does
     * not verify the signature, and 33 if the issuer fails its own isICPBrasil audit, which
     * recurses up the chain.
     */
    protected void verify(ICPBrasilCertificate cert) {
        if (certificate.getNotBefore().before(cert.certificate.getNotBefore())) {
            addAnomaly(32, cert);
        }
        if (certificate.getNotAfter().after(cert.certificate.getNotAfter())) {
            addAnomaly(32, cert);
        }
        try {
            certificate.verify(cert.getPublicKey());
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ex) {
            addAnomaly(31, ex);
        }
        if (!cert.isICPBrasil()) {
            addAnomaly(33);
        }
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return certificate.getEncoded();
    }

    @Override
    public void verify(PublicKey pk) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(pk);
    }

    @Override
    public void verify(PublicKey pk, String string) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(pk, string);
    }

    @Override
    public String toString() {
        return certificate.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    /**
     * Walks up the issuers until a root is reached, starting with this certificate. A store error
     * or an issuer that cannot be found stops the walk and returns the partial chain.
     */
    public List<ICPBrasilCertificate> getChain() {
        ICPBrasilCertificateStore certStore = ICPBrasilStore.getInstance().getCertificateStore();
        List<ICPBrasilCertificate> chain = new LinkedList<>();
        chain.add(this);
        int i = 0;
        // i always indexes the last element added, so each pass looks up the issuer of the newest
        // link.
        while (i < chain.size()) {
            if (!(chain.get(i) instanceof ICPBrasilRootCertificate)) {
                try {
                    ICPBrasilCertificate ca = certStore.getCA(chain.get(i));
                    if (ca == null) {
                        break;
                    }
                    chain.add(ca);
                    i = i + 1;
                } catch (CertificateException | IOException | SQLException ex) {
                    Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.INFO, "Falha ao carregar Arvore de Certificados", ex);
                    break;
                }
            } else {
                break;
            }
        }
        return chain;
    }

    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    /**
     * Used only in the audit log messages of isICPBrasil.
     */
    protected String toStringForLog() {
        String s = "Subject : " + certificate.getSubjectX500Principal().getName();
        s = s + "\nIssuer : " + certificate.getIssuerX500Principal().getName();
        s = s + "\nSerial : " + certificate.getSerialNumber();
        s = s + "\nTipo : " + getICPBrasilVersion();
        return s;
    }

    public X509CertificateHolder getHolder() {
        return holder;
    }
    /**
     * Shared logger for the audit result messages.
     */
    protected static final Logger logger = Logger.getLogger(ICPBrasilCertificate.class.getName());

}
