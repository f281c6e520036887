/*
 * Base check for the T family, inherited unchanged by T3 and T4. After the shared end-user checks
 * it requires key usage indices 0 and 1 to be set and 2 to 8 to be clear. It requires the
 * TIME_STAMP extended key usage OID and reports every other OID as code 23. Unlike Ax, it does not
 * build SubjectNames, so subjectNames is not set here.
 */
package renravel.icpbrasil.cert;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateTx extends ICPBrasilFinalUserCertificate {
    
    public ICPBrasilCertificateTx(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }
    
    @Override
    public void checkVersion() {
        super.checkVersion();
        // Without the key usage extension no bit is set.
        boolean[] keyUsage = getKeyUsage();
        // Each wrong bit adds code 21 with its index. In X.509 order, the required indices 0 and 1
        // are digitalSignature and nonRepudiation.
        if (!keyUsage[0]) {
            addAnomaly(21, 0);
        }
        if (!keyUsage[1]) {
            addAnomaly(21, 1);
        }
        if (keyUsage[2]) {
            addAnomaly(21,2);
        }
        if (keyUsage[3]) {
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
        if (keyUsage[8]) {
            addAnomaly(21,8);
        }
        List<String> extendedKeyUsage = new LinkedList<>();
        try {
            // Copied so the expected OID can be removed, leaving only the extra ones for anomaly
            // 23. Without the extension the expected OID is missing.
            List<String> present = certificate.getExtendedKeyUsage();
            if (present != null) {
                extendedKeyUsage.addAll(present);
            }
            if (!extendedKeyUsage.contains(TIME_STAMP)) {
                addAnomaly(22, TIME_STAMP);
            } else {
                // Only the first TIME_STAMP entry is removed, so a duplicate is reported under
                // code 23.
                extendedKeyUsage.remove(TIME_STAMP);
            }
            if (!extendedKeyUsage.isEmpty()) {
                for (String extKeyUsage : extendedKeyUsage) {
                    addAnomaly(23, extKeyUsage);
                }
            }
        } catch (CertificateParsingException ex) {
            // A malformed extension adds code 22 with no OID and is logged under the
            // ICPBrasilCertificate logger name.
            addAnomaly(22);
            Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
