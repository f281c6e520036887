/*
 * Wraps one certificate revocation list in two parsed forms: the JDK X509CRL and the Bouncy Castle
 * X509CRLHolder. The factory methods build whichever form is missing by re-encoding the other, so
 * both fields normally describe the same bytes. All inherited X509CRL methods forward to the
 * wrapped crl. isICPBrasil adds a check for conformity and records what it finds as CRLAnomaly
 * entries. isRevoked and verify accept ICPBrasilCertificate objects and unwrap them for the JDK
 * calls.
 */
package renravel.icpbrasil.crl;

import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.crl.util.CRLAnomaly;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.X509CRLHolder;

public class ICPBrasilCRL extends X509CRL {
    
    /**
     * Stays null until isICPBrasil first runs; after that it holds the anomalies found, and an
     * empty list means the CRL conformed.
     */
    protected List <CRLAnomaly> anomalys;
    /**
     * Every overridden X509CRL method reads from this object; nothing is read from holder.
     */
    protected X509CRL crl;
    protected X509CRLHolder holder;
    
    public static ICPBrasilCRL getInstance(X509CRL crl) throws CRLException, IOException {
        // Builds the holder from the DER encoding of crl. getEncoded can throw CRLException, and
        // the holder constructor throws IOException when the bytes do not parse.
        X509CRLHolder holder = new X509CRLHolder(crl.getEncoded());
        return new ICPBrasilCRL(crl, holder);
    }
    
    public static ICPBrasilCRL getInstance(X509CRLHolder holder) throws CertificateException, CRLException, IOException {
        // Parses the holder's encoding with the JDK X.509 factory; the cast holds because that
        // factory produces X509CRL instances.
        X509CRL crl = (X509CRL)CertificateFactory
                .getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(holder.getEncoded()));
        return new ICPBrasilCRL(crl, holder);
    }
    
    /**
     * Nothing here checks that crl and holder encode the same list, so the caller must ensure they
     * match.
     */
    public static ICPBrasilCRL getInstance(X509CRL crl, X509CRLHolder holder) {
        return new ICPBrasilCRL(crl, holder);
    }
    
    /**
     * Parses the stream and then takes the X509CRL overload, which re-encodes the CRL to build its
     * holder.
     */
    public static ICPBrasilCRL getInstance(InputStream in) throws CertificateException, CRLException, IOException {
        X509CRL crl = (X509CRL)CertificateFactory
                .getInstance("X.509")
                .generateCRL(in);
        return getInstance(crl);
    }
    
    protected ICPBrasilCRL(X509CRL crl, X509CRLHolder holder) {
        this.crl = crl;
        this.holder = holder;
    }
    
    public X509CRL getX509CRL() {
        return crl;
    }
    
    public X509CRLHolder getHolder() {
        return holder;
    }
    
    /*
     *  ICPBrasil CRL verification
     *
     *  The result of the first verification is saved and returned on later calls.
     *
     *  @return saved verification result about ICPBrasil conformity
    */
    public boolean isICPBrasil () {
        if (anomalys != null)
            return anomalys.isEmpty();
        
        anomalys = new LinkedList<>();
        
        // X509CRL.getVersion returns the encoded version plus one, so a v1 list gives 1 and is
        // stored with the VERSION_LESS2 anomaly, while a v2 list passes.
        if (crl.getVersion() < 2)
            anomalys.add(new CRLAnomaly (CRLAnomaly.VERSION_LESS2, crl.getVersion()));
        
        // A CRL with no nextUpdate field cannot be shown current, so it is outdated too.
        if (crl.getNextUpdate() == null || crl.getNextUpdate().before(new Date()))
            anomalys.add(new CRLAnomaly (CRLAnomaly.OUTDATED, crl.getNextUpdate()));
        
        // The two checks run independently, so a v1 list whose nextUpdate has passed records two
        // anomalies and returns false.
        return anomalys.isEmpty();
    }
    
    /** Checks if given certificate has been revoked
     *
     *  @return true if certificate has been revoked, false if it has not.
    */
    public boolean isRevoked (ICPBrasilCertificate cert) {
        // Unwraps the certificate to its X509Certificate before the JDK revocation lookup.
        return crl.isRevoked(cert.getX509Certificate());
    }
    
    /** Verifies CRL with given certificate
    *   @return true if signed successfully with cert, false if it has not.
    */
    public boolean verify(ICPBrasilCertificate cert){
        // Checks the CRL signature against the public key of cert. Each checked exception that
        // verify throws is turned into false, so a wrong issuer key and a corrupt CRL give the
        // same result.
        try{
            crl.verify(cert.getX509Certificate().getPublicKey());
        }catch(CRLException|NoSuchAlgorithmException|InvalidKeyException|NoSuchProviderException|SignatureException e){
            return false;
        }
        return true;
    }
    
    /** Returns CRL content encoded **/
    @Override
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    @Override
    public void verify(PublicKey pk) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(pk);
    }

    /**
     * The string names the security provider that performs the signature check.
     */
    @Override
    public void verify(PublicKey pk, String string) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(pk, string);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @Override
    public Principal getIssuerDN() {
        return crl.getIssuerDN();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger bi) {
        return crl.getRevokedCertificate(bi);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public String toString() {
        return crl.toString();
    }

    /**
     * Takes a plain Certificate and passes it straight to the JDK check, without the unwrapping
     * done by the ICPBrasilCertificate overload.
     */
    @Override
    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String string) {
        return crl.getExtensionValue(string);
    }
}
