/*
 * Adds the S4 rules on top of the ICPBrasilCertificateSx key usage checks: getDuration must equal
 * 3 as for S3, the hash algorithm must be SHA1 or SHA256 and the key algorithm RSA. The key length
 * must be 2048 or 4096 rather than 1024 or 2048. Each failure adds a code from 17 to 20.
 */
package renravel.icpbrasil.cert;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateS4 extends ICPBrasilCertificateSx {

    protected ICPBrasilCertificateS4(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }

    @Override
    public void checkVersion() {
        super.checkVersion();
        if (getDuration() != 3) {
            addAnomaly(17);
        }
        String hashAlgorithm = getHashAlgorithm();
        if (!hashAlgorithm.equals("SHA1") && !hashAlgorithm.equals("SHA256")) {
            addAnomaly(18);
        }
        String criptoAlgorithm = getCriptoAlgorithm();
        if (!criptoAlgorithm.equals("RSA")) {
            addAnomaly(19);
        }
        if (getKeyLength() != 4096 && getKeyLength() != 2048) {
            addAnomaly(20);
        }
    }
}
