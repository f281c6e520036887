/*
 * Adds the A1 rules after the parent's checks: validity rounding to 1 year (17), a SHA1 or SHA256
 * hash (18), RSA (19) and a 1024 or 2048-bit key (20).
 */
package renravel.icpbrasil.cert;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateA1 extends ICPBrasilCertificateAx {

    protected ICPBrasilCertificateA1(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }
    
    @Override
    public void checkVersion() {
        super.checkVersion();
        // Rounded duration: 1 year 5 months is about 1.42 and passes, while 1 year 7 months is
        // about 1.58, rounds to 2 and records 17.
        if (getDuration() != 1) {
            addAnomaly(17);
        }
        String hashAlgorithm = getHashAlgorithm();
        if (!(hashAlgorithm.equals("SHA1") || hashAlgorithm.equals("SHA256") )) {
            addAnomaly(18);
        }
        String criptoAlgorithm = getCriptoAlgorithm();
        if (!criptoAlgorithm.equals("RSA")) {
            addAnomaly(19);
        }
        if(!(getKeyLength() == 1024|| getKeyLength()==2048)){
            addAnomaly(20);
        }
    }


}
