/*
 * Applies the certificate authority rules to a certificate that the factory classified as CA. Key
 * usage must include certificate signing and CRL signing and no other bit, basic constraints must
 * mark a CA, and no extended key usage may be listed. getChildren asks the shared certificate
 * store for the certificates issued by this one.
 */
package renravel.icpbrasil.cert;

import renravel.icpbrasil.ICPBrasilCertificateStore;
import renravel.icpbrasil.ICPBrasilStore;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCACertificate extends ICPBrasilCertificate {

    protected ICPBrasilCACertificate(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }

    /**
     * Replaces the base check without calling it, so the generic anomaly 1 is not recorded for a
     * CA. Every breach adds its own anomaly, so several can be recorded at once.
     */
    @Override
    protected void checkVersion() {
        // Indexes 0 to 8 follow the X.509 KeyUsage bit order. Without the KeyUsage extension no
        // bit is set.
        boolean[] keyUsage = getKeyUsage();
        // Each bit other than 5 and 6 that is set adds anomaly 21 with that bit index. For
        // example, digitalSignature plus keyCertSign plus cRLSign records just (21, 0).
        if (keyUsage[0]) {
            addAnomaly(21, 0); // Tem digital signature
        }
        if (keyUsage[1]) {
            addAnomaly(21, 1);
        }
        if (keyUsage[2]) {
            addAnomaly(21, 2); /// Tem key encipherment
        }
        if (keyUsage[3]) {
            addAnomaly(21, 3);
        }
        if (keyUsage[4]) {
            addAnomaly(21, 4); // Tem key agreement
        }
        if (!keyUsage[5]) {
            addAnomaly(21, 5); // Nao tem cert sign
        }
        if (!keyUsage[6]) {
            addAnomaly(21, 6); // Nao tem crl sign
        }
        if (keyUsage[7]) {
            addAnomaly(21, 7); // Nunca deve ter encipher only
        }
        if (keyUsage[8]) {
            addAnomaly(21, 8);// Nunca deve ter decipher only
        }
        // getBasicConstraints expects the extension to exist, and getInstance only builds this
        // class when it is present and marks a CA.
        if (!getBasicConstraints().isCA()) {
            addAnomaly(25);
        }
        try {
            List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
            if (extendedKeyUsage != null) {
                // Each extended key usage OID adds its own anomaly 23, carrying the OID.
                for (String key : extendedKeyUsage) {
                    addAnomaly(23, key);
                }
            }
        } catch (CertificateParsingException ex) {
            // A parse failure is only logged and adds no anomaly.
            Logger.getLogger(ICPBrasilCACertificate.class.getName()).log(Level.INFO, null, ex);
        }
    }

    
    public List<ICPBrasilCertificate> getChildren() throws SQLException, CertificateException, IOException {
        ICPBrasilCertificateStore certStore = ICPBrasilStore.getInstance().getCertificateStore();
        return certStore.getChildren(this);
    }

}
