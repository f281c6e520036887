/*
 * Gives the process one shared store, built in the static block from the working directory after
 * BouncyCastle is registered. The constructor opens the key store first, then loads renravel.json.
 * It then opens the CRL and certificate stores at the paths the config names. Last, it copies
 * every X509 certificate in the key store into the certificate store. getSigners and getSigner
 * wrap key entries as ICPBrasilSigner objects, which read ks directly. If construction fails in
 * the static block, the error is only logged and getInstance returns null.
 */
package renravel.icpbrasil;

import renravel.icpbrasil.cert.ICPBrasilCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ICPBrasilStore {

    private static ICPBrasilStore instance;

    static {
        // Security.addProvider ignores a provider that is already installed, so the constructor's
        // second call has no effect.
        Security.addProvider(new BouncyCastleProvider());
        try {
            instance = new ICPBrasilStore();
        } catch (KeyStoreException ex) {
            Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static ICPBrasilStore getInstance() {
        return instance;
    }

    public static void setInstance(ICPBrasilStore instance) {
        ICPBrasilStore.instance = instance;
    }

    private ICPBrasilCertificateStore certStore;
    private ICPBrasilCRLStore crlStore;
    private ICPBrasilConfig config;

    public ICPBrasilCertificateStore getCertificateStore() {
        return certStore;
    }

    public ICPBrasilCRLStore getCRLStore() {
        return crlStore;
    }

    public ICPBrasilConfig getConfig() {
        return config;
    }

    protected Connection con;

    File folder;

    /**
     * Package-private because ICPBrasilSigner reads entries from it directly.
     */
    KeyStore ks;

    public ICPBrasilStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, Exception {
        this(new File(System.getProperty("user.dir")));
    }

    /**
     * The password is used only for the file-based store; Windows-MY ignores it.
     */
    public ICPBrasilStore(File dir) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, Exception {
        // The file-based key store's password: the renravel.keystore.password property, or "senha".
        this(dir, System.getProperty("renravel.keystore.password", "senha").toCharArray());
    }

    public ICPBrasilStore(File dir, char[] pass) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, Exception {
        Security.addProvider(new BouncyCastleProvider());

        initKeyStore(pass);

        // Only the config file is placed under dir. The CRL and certificate paths from the config
        // are relative paths that resolve against the working directory, so the default crl.db and
        // certificate.db land there.
        config = new ICPBrasilConfig(new File(dir.toString() + File.separatorChar + "renravel.json"));

        crlStore = new ICPBrasilCRLStore(new File(config.getCRLFile()));
        certStore = new ICPBrasilCertificateStore(new File(config.getCertificateFile()));

        // An alias whose certificate cannot be read is skipped, so one bad entry does not stop the
        // rest from being copied.
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
            	Certificate certificate = ks.getCertificate(alias);
            	if(certificate instanceof X509Certificate){
                    ICPBrasilCertificate cert = ICPBrasilCertificate.getInstance((X509Certificate) certificate);
                    certStore.save(cert);
            	}
            } catch (KeyStoreException ex) {
            }
        }
    }

    private void initKeyStore(char[] pass) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        String osName = System.getProperty("os.name");

        // Windows-MY is the current user's Windows certificate store and is loaded with no stream
        // or password.
        if (osName.contains("Windows")) {
            ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);
        } else {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());

            // Create an empty key store file on first use
            File file = new File("Store.ks");
            // A missing or unreadable Store.ks is replaced by an empty store written with pass, so
            // the load below always has a file to read.
            if(!file.exists() || !file.canRead()){
                ks.load(null, null);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    store(out, pass);
                }
            }

            try (FileInputStream in = new FileInputStream(file)) {
                ks.load(in, pass);
            }
            
        }
    }

    private void store(FileOutputStream file, char[] pass) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        ks.store(file, pass);
    }

    /**
     * A certificate not yet in the key store is added as a trusted-certificate entry named after
     * its subject. The entry exists only in memory, since nothing here writes ks back to Store.ks.
     */
    public String getAlias(ICPBrasilCertificate cert) throws KeyStoreException {
        String alias = ks.getCertificateAlias(cert.getX509Certificate());
        if (alias == null) {
            alias = cert.getSubjectSimpleName();
            ks.setCertificateEntry(alias, cert.getX509Certificate());
        }
        return alias;
    }

    /**
     * Reads certificate files from the working directory, saves the user certificate under a
     * display name and prints its CRL.
     */
    public static void main(String[] args) throws Exception {
    	
        ICPBrasilCertificate userCert = ICPBrasilCertificate.getInstance(new FileInputStream("usuario.cer"));
        ICPBrasilCertificate.getInstance(new FileInputStream("ACR.cer"));
        ICPBrasilCertificate.getInstance(new FileInputStream("AC1.cer"));
        ICPBrasilCertificate.getInstance(new FileInputStream("AC2.cer"));
    	getInstance().getCertificateStore().save(userCert, "Fulano de Tal");
        System.out.println(userCert.getCRL());
    }


    /**
     * Only key entries become signers. An entry whose signer construction fails is logged and left
     * out.
     */
    public List<ICPBrasilSigner> getSigners() throws KeyStoreException {
        List<ICPBrasilSigner> signers = new LinkedList<>();

        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (ks.isKeyEntry(alias)) {
                try {
                    signers.add(new ICPBrasilSigner(alias));
                } catch (CertificateEncodingException | IOException ex) {
                    Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return signers;
    }

    /**
     * Can add the certificate as an entry through getAlias. A plain certificate entry, including
     * one just added, is not a key entry, so it yields null.
     */
    public ICPBrasilSigner getSigner(ICPBrasilCertificate certificate) throws KeyStoreException {
        String aliasName = getAlias(certificate);
        if (ks.isKeyEntry(aliasName)) {
            try {
                return new ICPBrasilSigner(aliasName);
            } catch (CertificateEncodingException | IOException ex) {
                Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Returns null when the alias has no key.
     */
    public Key getKey(String alias, char[] pass) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        return ks.getKey(alias, pass);
    }
  
}
