/*
 * Base check for the S family; S1 to S4 call it before their own duration and algorithm rules. It
 * requires key usage indices 2 and 3 to be set, forbids 0, 1 and 4 to 7, and does not look at
 * index 8. Any extended key usage OID is reported. Unlike Ax and Tx, a parse failure of that
 * extension is only logged and adds no anomaly.
 */
package renravel.icpbrasil.cert;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateSx extends ICPBrasilFinalUserCertificate {

    protected ICPBrasilCertificateSx(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }

    @Override
    protected void checkVersion() {
        boolean[] keyUsage = getKeyUsage();
        super.checkVersion();
        // In X.509 KeyUsage order the required bits are keyEncipherment and dataEncipherment. Each
        // wrong bit adds code 21 with its index.
        if (keyUsage[0]) {
            addAnomaly(21, 0);
        }
        if (keyUsage[1]) {
            addAnomaly(21, 1);
        }
        if (!keyUsage[2]) {
            addAnomaly(21,2);
        }
        if (!keyUsage[3]) {
            addAnomaly(21,3);
        }
        if (keyUsage[4]) {
            addAnomaly(21,4);
        }
        if (keyUsage[5]) {
            addAnomaly(21,5);
        }
        if (keyUsage[6]) {
            addAnomaly(21,6);
        }
        if (keyUsage[7]) {
            addAnomaly(21,7);
        }
        try {
            // Every extended key usage OID present is reported as anomaly 23, since none is
            // expected; the extension is usually absent, giving null.
            List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
            if (extendedKeyUsage != null && !extendedKeyUsage.isEmpty()) {
                for (String extKeyUsage : extendedKeyUsage) {
                    addAnomaly(23, extKeyUsage);
                }
            }
        } catch (CertificateParsingException ex) {
            Logger.getLogger(ICPBrasilCertificateSx.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
