/*
 * Root CA certificate that checks itself: checkTree runs verify against this same certificate and
 * always returns true. verify compares the validity period with the given certificate and checks
 * this certificate's signature against that certificate's public key, adding codes 32 and 31.
 */
package renravel.icpbrasil.cert;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilRootCertificate extends ICPBrasilCACertificate {

    public ICPBrasilRootCertificate(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }

    @Override
    protected void verify(ICPBrasilCertificate cert) {
        // Code 32 is added when this certificate starts earlier or ends later than cert, so it can
        // be added twice. With cert equal to this, both strict comparisons are false and only the
        // signature check can fail.
        if (certificate.getNotBefore().before(cert.certificate.getNotBefore())) {
            addAnomaly(32, cert);
        }
        if (certificate.getNotAfter().after(cert.certificate.getNotAfter())) {
            addAnomaly(32, cert);
        }
        try {
            certificate.verify(cert.getPublicKey());
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ex) {
            addAnomaly(31, ex);
            Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    protected boolean checkTree() {
        // A root certificate is self-signed, so it is verified against itself
        verify(this);
        return true;
    }

}
