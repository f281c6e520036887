/*
 * Stand-in for the Windows certificate store: a PKCS12 file. load(null, ...) opens the current
 * user's store, Store.ks in the working directory (password "senha"), when it exists. Keys are
 * handed out without a password, as the Windows store does.
 */
package windows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Answers each key store call by passing it to one BouncyCastle PKCS12 store. Where the interface
 * allows no KeyStoreException, that exception is wrapped in IllegalStateException. engineLoad must
 * run first: it fills the store and sets the password used when a key is read or set with null.
 */
public class WindowsMYKeyStore extends KeyStoreSpi {

    private final KeyStore store;
    private char[] password;

    public WindowsMYKeyStore() throws KeyStoreException, NoSuchProviderException {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // BouncyCastle's PKCS12 keeps the case of the aliases, as the Windows store does
        store = KeyStore.getInstance("PKCS12", "BC");
    }

    @Override
    public void engineLoad(InputStream stream, char[] pass) throws IOException, NoSuchAlgorithmException, CertificateException {
        password = pass;
        File userStore = new File("Store.ks");
        // A given stream, or a missing Store.ks, makes the stream load as PKCS12. So a null stream
        // gives an empty store, unlike the Windows store, which lists the user's system
        // certificates.
        if (stream == null && userStore.exists()) {
            password = "senha".toCharArray();
            try (InputStream in = new FileInputStream(userStore)) {
                store.load(in, password);
            }
        } else {
            store.load(stream, pass);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] pass) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            // Writes PKCS12 bytes to the stream, which the Windows store does not do.
            store.store(stream, pass);
        } catch (KeyStoreException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] pass) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, pass == null ? password : pass);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] chain = call(() -> store.getCertificateChain(alias));
        for (int i = 0; chain != null && i < chain.length; i++) {
            chain[i] = platform(chain[i]);
        }
        return chain;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return platform(call(() -> store.getCertificate(alias)));
    }

    /** The Windows store hands out the platform's certificate objects, not BouncyCastle's. */
    private static Certificate platform(Certificate certificate) {
        try {
            return certificate == null ? null : CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
        } catch (CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] pass, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, pass == null ? password : pass, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(store::aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(store::size);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }

    private interface StoreCall<T> {
        T run() throws KeyStoreException;
    }

    /** The wrapped store is always loaded here, so its KeyStoreException cannot arise. */
    private static <T> T call(StoreCall<T> call) {
        try {
            return call.run();
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
