/*
 * T4 type adding nothing of its own; all checks come from ICPBrasilCertificateTx's checkVersion.
 */
package renravel.icpbrasil.cert;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilCertificateT4 extends ICPBrasilCertificateTx {

    public ICPBrasilCertificateT4(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }
    
}
