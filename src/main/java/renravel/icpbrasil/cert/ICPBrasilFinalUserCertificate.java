/*
 * Common checks for end-user certificates, run by Ax, Sx and Tx through super.checkVersion before
 * their own key usage rules. It checks the policies, the criticality of two extensions and the
 * basic constraints content, adding one code per failure. It also holds subjectNames, which Ax
 * fills, and parses the subject alternative name on request.
 */
package renravel.icpbrasil.cert;

import renravel.icpbrasil.cert.utils.SubjectNames;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;

public class ICPBrasilFinalUserCertificate extends ICPBrasilCertificate {

    protected SubjectNames subjectNames;

    protected ICPBrasilFinalUserCertificate(X509Certificate cert, X509CertificateHolder holder) {
        super(cert, holder);
    }

    @Override
    protected void checkVersion() {
        // Without the certificate policies extension there is no ICP-Brasil policy.
        Extension extPolicies = holder.getExtension(X509Extension.certificatePolicies);
        // Only the first policy's OID is compared, by prefix against POLICIE_BEGIN.
        if (extPolicies == null || !CertificatePolicies.getInstance(extPolicies.getParsedValue())
                .getPolicyInformation()[0].getPolicyIdentifier().getId().startsWith(POLICIE_BEGIN)) {
            addAnomaly(0);
        }
        if (isCritical(X509Extension.basicConstraints.getId())) {
            addAnomaly(5);
        }
        if (!isCritical(X509Extension.extendedKeyUsage.getId())) {
            addAnomaly(6);
        }
        // An end-user certificate must not be a CA (code 25) nor carry a path length constraint
        // (code 24). A certificate with no basic constraints extension passes both checks.
        if (getBasicConstraints() != null && getBasicConstraints().isCA()) {
            addAnomaly(25);
        }
        if (getBasicConstraints() != null && getBasicConstraints().getPathLenConstraint() != null) {
            addAnomaly(24);
        }
    }

    public GeneralNames getSubjectAlternativeName() {
        // Expects the extension to be present, since getExtension returns null when it is absent
        // and that result is used directly.
        Extension extension = holder.getExtension(X509Extension.subjectAlternativeName);
        GeneralNames gns = GeneralNames.getInstance(extension.getParsedValue());
        return gns;
    }

    public SubjectNames getSubjectNames() {
        return subjectNames;
    }

}
