/*
 * Checks an A-family end-user certificate against its expected key usages and extended key usages,
 * recording each mismatch as an anomaly code. checkVersion runs the shared end-user checks first.
 * It then builds SubjectNames from this certificate and merges its anomalies, so getSubjectNames
 * returns null until checkVersion has run. Key usage anomalies follow in index order, then
 * extended key usage anomalies.
 */
package renravel.icpbrasil.cert;

import renravel.icpbrasil.cert.utils.SubjectNames;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateAx extends ICPBrasilFinalUserCertificate {
    
    protected ICPBrasilCertificateAx(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }
    
    @Override
    public void checkVersion() {
        // Read before the super call; without the key usage extension no bit is set.
        boolean[] keyUsage = getKeyUsage();
        super.checkVersion();
        subjectNames = SubjectNames.getInstance(this);
        addAnomalys(subjectNames.getAnomalys());
        // Indices 0 to 2 must be set and 3 to 8 clear. In X.509 KeyUsage bit order,
        // digitalSignature, nonRepudiation and keyEncipherment are required and the rest are
        // forbidden. Each wrong bit adds code 21 with its index.
        if (!keyUsage[0]) {
            addAnomaly(21, 0);
        }
        if (!keyUsage[1]) {
            addAnomaly(21, 1);
        }
        if (!keyUsage[2]) {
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
            // Copied into a new list so the matched OIDs can be removed, leaving only the
            // unexpected ones for anomaly 23. Without the extension both OIDs are missing.
            List<String> present = certificate.getExtendedKeyUsage();
            if (present != null) {
                extendedKeyUsage.addAll(present);
            }
            if (!extendedKeyUsage.contains(AUTENTICACAO_CLIENTE)) {
                addAnomaly(22, AUTENTICACAO_CLIENTE);
            } else {
                // remove drops only the first match, so a duplicated OID leaves one copy that the
                // loop below reports as unexpected.
                extendedKeyUsage.remove(AUTENTICACAO_CLIENTE);
            }
            if (!extendedKeyUsage.contains(EMAIL_SEGURO)) {
                addAnomaly(22, EMAIL_SEGURO);
            } else {
                extendedKeyUsage.remove(EMAIL_SEGURO);
            }
            if (!extendedKeyUsage.isEmpty()) {
                for (String extKeyUsage : extendedKeyUsage) {
                    addAnomaly(23, extKeyUsage);
                }
            }
        } catch (CertificateParsingException ex) {
            // A malformed extension adds code 22 with no OID instead of the per-OID reports, and
            // the exception is logged.
            addAnomaly(22);
            Logger.getLogger(ICPBrasilCertificateAx.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
