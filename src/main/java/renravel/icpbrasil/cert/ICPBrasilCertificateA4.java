/*
 * Adds the A4 rules after the parent's checks: validity rounding to 3 years (17), a SHA1 or SHA512
 * hash (18), RSA (19) and a 2048 or 4096-bit key (20).
 */
package renravel.icpbrasil.cert;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateA4 extends ICPBrasilCertificateAx {

    protected ICPBrasilCertificateA4(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }
    
    @Override
    public void checkVersion() {
        super.checkVersion();
        if (getDuration() != 3) {
            addAnomaly(17);
        }
        String hashAlgorithm = getHashAlgorithm();
        if (!(hashAlgorithm.equals("SHA1") || hashAlgorithm.equals("SHA512") )) {
            addAnomaly(18);
        }
        String criptoAlgorithm = getCriptoAlgorithm();
        if (!criptoAlgorithm.equals("RSA")) {
            addAnomaly(19);
        }
        // getKeyLength parses the key text on each call, so this condition may parse it twice; for
        // example, a 3072-bit key records 20.
        if(!(getKeyLength() == 2048|| getKeyLength()==4096)){
            addAnomaly(20);
        }
    }


}
