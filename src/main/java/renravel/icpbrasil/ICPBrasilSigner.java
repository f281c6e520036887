/*
 * Represents one signing identity from the shared key store: its alias, its certificate, and the
 * certificate chain converted to X509 objects. The private key is not fetched on construction;
 * load must be called with the entry password before getKey returns anything but null. Every
 * instance reads the same static ICPBrasilStore singleton.
 */
package renravel.icpbrasil;

import renravel.icpbrasil.cert.ICPBrasilCertificate;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JOptionPane;

public class ICPBrasilSigner {

	/**
	 * Taken once when the class loads; it is null if the store's static setup failed.
	 */
	static ICPBrasilStore keyStore = ICPBrasilStore.getInstance();
    String alias;
    ICPBrasilCertificate cert;
    /**
     * Null until load succeeds.
     */
    transient PrivateKey myKey;
    transient Certificate[] chain;

    /**
     * Copies the chain in the order cert.getChain returns it.
     */
    private void init(ICPBrasilCertificate cert) {
        this.cert = cert;
        List<ICPBrasilCertificate> tree = cert.getChain();

        chain = new Certificate[tree.size()];

        for (int i = 0; i < chain.length; i++) {
            chain[i] = tree.get(i).getX509Certificate();
        }
    }

    /**
     * If the entry holds no X509 certificate, cert and chain stay null.
     */
    protected ICPBrasilSigner(String alias) throws KeyStoreException, CertificateEncodingException, IOException {
        this.alias = alias;
        Certificate certificate = keyStore.ks.getCertificate(alias);
        if(certificate instanceof X509Certificate) {
        	init(ICPBrasilCertificate.getInstance((X509Certificate) certificate));
        }
    }

    /**
     * getAlias may first add the certificate to the in-memory key store under its subject name.
     */
    public ICPBrasilSigner(ICPBrasilCertificate cert) throws KeyStoreException {
        this.alias = keyStore.getAlias(cert);
        init(cert);
    }

    /**
     * Wrong passwords surface as UnrecoverableKeyException. A missing key only shows a dialog and
     * leaves myKey unchanged. A key that is not private shows a dialog and ends the JVM with
     * status -1.
     */
    public void load(char[] pass) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Key k = keyStore.getKey(alias, pass);
        
        if(k == null){
        	JOptionPane.showMessageDialog(null,"Chave não encontrada", "Key Not Found", JOptionPane.ERROR_MESSAGE);
        } else {
	        if(k instanceof PrivateKey){
	            myKey = (PrivateKey) k;
	        } else {
	            JOptionPane.showMessageDialog(null,"Erro ao Carregar Chave Privada", "Erro", JOptionPane.ERROR_MESSAGE);
	            System.exit(-1);
	        }
        }
    }

    public String getAlias() {
        return alias;
    }

    public ICPBrasilCertificate getCertificate() {
        return cert;
    }

    @Override
    public String toString() {
        return "ICPBrasilSigner{" + "alias=" + alias + ", algorithm=" + cert.getX509Certificate().getSigAlgName() + '}';
    }

    public PrivateKey getKey() {
        return myKey;
    }
}
