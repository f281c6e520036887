/*
 * Adds the S2 rules on top of the ICPBrasilCertificateSx key usage checks: getDuration must equal
 * 2, the hash algorithm must be SHA1 or SHA256, the key algorithm RSA, and the key length 1024 or
 * 2048. Each failed rule adds its own code from 17 to 20, so several can accumulate.
 */
package renravel.icpbrasil.cert;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateS2 extends ICPBrasilCertificateSx {

    protected ICPBrasilCertificateS2(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }

    @Override
    public void checkVersion() {
        super.checkVersion();
        if (getDuration() != 2) {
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
        if (getKeyLength() != 1024 && getKeyLength() != 2048) {
            addAnomaly(20);
        }     
    }
}
