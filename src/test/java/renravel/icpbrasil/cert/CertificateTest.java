/*
 * Checks how ICPBrasilCertificate.getInstance picks a subclass and which anomalies the rule checks
 * report. Each case issues a certificate from AC2 with one change to a valid profile and expects
 * certain anomaly identifiers. assertReports only requires those identifiers to be present, so
 * other anomalies may appear too. The valid chain, the time-stamping certificate and a certificate
 * without a name must report none.
 */
package renravel.icpbrasil.cert;

import static services.ICPBrasilServices.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renravel.TestServices;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.cert.utils.CertificateAnomaly;
import services.ICPBrasilServices;
import services.ICPBrasilServices.Profile;

class CertificateTest {

    static ICPBrasilServices services;

    @BeforeAll
    static void start() throws Exception {
        services = TestServices.get();
        ICPBrasilStore.getInstance();
    }

    /** An A1 certificate issued by AC2 with one change to the valid profile. */
    static ICPBrasilCertificate issue(Consumer<Profile> change) throws Exception {
        Profile profile = new Profile("USUARIO DE TESTE");
        change.accept(profile);
        return ICPBrasilCertificate.getInstance(services.issue(profile).certificate);
    }

    /**
     * Collects the anomaly identifiers in reporting order; an empty list means the certificate
     * passed every rule.
     */
    static List<Integer> ids(ICPBrasilCertificate certificate) {
        List<Integer> ids = new LinkedList<>();
        for (CertificateAnomaly anomaly : certificate.getAnomalys()) {
            ids.add(anomaly.getIdentifier());
        }
        return ids;
    }

    static void assertReports(ICPBrasilCertificate certificate, Integer... expected) {
        List<Integer> ids = ids(certificate);
        // containsAll ignores order and extra identifiers; the failure message lists every
        // identifier found.
        assertTrue(ids.containsAll(Arrays.asList(expected)), "expected " + Arrays.toString(expected) + " in " + ids);
    }

    @Test
    void typedByBasicConstraintsAndPolicy() throws Exception {
        // The class must match exactly, not just be assignable, for each of the A1, T3, CA and
        // root certificates.
        assertEquals(ICPBrasilCertificateA1.class, ICPBrasilCertificate.getInstance(services.fulano.certificate).getClass());
        assertEquals(ICPBrasilCertificateT3.class, ICPBrasilCertificate.getInstance(services.tsa.certificate).getClass());
        assertEquals(ICPBrasilCACertificate.class, ICPBrasilCertificate.getInstance(services.ac1.certificate).getClass());
        assertEquals(ICPBrasilRootCertificate.class, ICPBrasilCertificate.getInstance(services.root.certificate).getClass());

        // A policy the typing does not know leaves the base class and is reported.
        ICPBrasilCertificate unknown = issue(profile -> profile.policy = "2.16.76.1.2.9.1");
        assertEquals(ICPBrasilCertificate.class, unknown.getClass());
        assertReports(unknown, CertificateAnomaly.POLICY_NOT_ICPBRASIL_TYPE);
    }

    @Test
    void issuedChainPassesTheRules() throws Exception {
        ICPBrasilCertificate fulano = ICPBrasilCertificate.getInstance(services.fulano.certificate);
        // The issued profile is valid, so no anomaly at all is expected.
        assertEquals(new LinkedList<Integer>(), ids(fulano));
        assertTrue(fulano.isICPBrasil());
        assertTrue(ICPBrasilCertificate.getInstance(services.tsa.certificate).isICPBrasil());
    }

    @Test
    void keyUsagesMustBeThoseOfTheType() throws Exception {
        // This key-usage set is not the one the A1 type expects, so it is reported as
        // incompatible.
        assertReports(issue(profile -> profile.keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
                CertificateAnomaly.KEY_USAGE_INCOMPATIBLE);
        // Adding timeStamping next to clientAuth reports both a fault and an incompatibility.
        assertReports(issue(profile -> profile.extendedKeyUsage = new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_timeStamping}),
                CertificateAnomaly.EXTENDED_KEY_USAGE_FAULT, CertificateAnomaly.EXTENDED_KEY_USAGE_INCOMPATIBLE);
    }

    @Test
    void extensionsMustHaveTheirCriticality() throws Exception {
        // Assigning this set replaces the profile's critical extensions, so key usage and extended
        // key usage lose criticality while CRL distribution points and the alternative name gain
        // it, giving four anomalies.
        assertReports(issue(profile -> profile.critical = new HashSet<>(Arrays.asList(Extension.cRLDistributionPoints, Extension.subjectAlternativeName))),
                CertificateAnomaly.EXTENDED_KEY_USAGE_NOT_CRITICAL, CertificateAnomaly.KEY_USAGE_NOT_CRITICAL,
                CertificateAnomaly.CRL_DIST_POINT_IS_CRITICAL, CertificateAnomaly.SUBJECT_ALT_NAME_IS_CRITICAL);
    }

    @Test
    void missingExtensionsAndNamesAreReportedNotThrown() throws Exception {
        // Under each of these three policies, leaving out key usage must be reported as both not
        // critical and incompatible instead of throwing.
        for (String policy : new String[] {"2.16.76.1.2.1.1", "2.16.76.1.2.101.1", "2.16.76.1.2.303.1"}) {
            assertReports(issue(profile -> {
                profile.policy = policy;
                profile.omitted.add(Extension.keyUsage);
            }), CertificateAnomaly.KEY_USAGE_NOT_CRITICAL, CertificateAnomaly.KEY_USAGE_INCOMPATIBLE);
        }
        // A CA certificate without key usage is still typed by its basic constraints.
        ICPBrasilCertificate ca = issue(profile -> {
            profile.ca = true;
            profile.omitted.add(Extension.keyUsage);
        });
        assertEquals(ICPBrasilCACertificate.class, ca.getClass());
        assertReports(ca, CertificateAnomaly.KEY_USAGE_INCOMPATIBLE);

        // Without extended key usage a fault is reported, both for the default profile and under
        // policy 303.1.
        assertReports(issue(profile -> profile.omitted.add(Extension.extendedKeyUsage)), CertificateAnomaly.EXTENDED_KEY_USAGE_FAULT);
        assertReports(issue(profile -> {
            profile.policy = "2.16.76.1.2.303.1";
            profile.omitted.add(Extension.extendedKeyUsage);
        }), CertificateAnomaly.EXTENDED_KEY_USAGE_FAULT);
        // Under policy 101.1 the certificate is typed S1, and the missing extended key usage is
        // not reported as incompatible.
        ICPBrasilCertificate s1 = issue(profile -> {
            profile.policy = "2.16.76.1.2.101.1";
            profile.omitted.add(Extension.extendedKeyUsage);
        });
        assertEquals(ICPBrasilCertificateS1.class, s1.getClass());
        assertFalse(ids(s1).contains(CertificateAnomaly.EXTENDED_KEY_USAGE_INCOMPATIBLE));

        // Without certificate policies the base class is used; building an A1 directly from the
        // same certificate reports the policy as not ICP-Brasil instead.
        ICPBrasilCertificate unlisted = issue(profile -> profile.omitted.add(Extension.certificatePolicies));
        assertEquals(ICPBrasilCertificate.class, unlisted.getClass());
        assertReports(unlisted, CertificateAnomaly.POLICY_NOT_ICPBRASIL_TYPE);
        assertReports(new ICPBrasilCertificateA1(unlisted.getX509Certificate(), unlisted.getHolder()), CertificateAnomaly.POLICY_NOT_ICPBRASIL);

        // With the profile's name set to null, no anomaly is reported and the certificate still
        // counts as ICP-Brasil.
        ICPBrasilCertificate unnamed = issue(profile -> profile.name = null);
        assertEquals(new LinkedList<Integer>(), ids(unnamed));
        assertTrue(unnamed.isICPBrasil());
    }

    @Test
    void subjectAlternativeNamesAreChecked() throws Exception {
        // By the check-digit rule in renravel.util.CPF, 111444777 gives 3 (sum 162 mod 11 = 8, 11
        // - 8 = 3), then 5 (sum 204 mod 11 = 6, 11 - 6 = 5), so 11144477736 fails and 11144477735,
        // used below, passes.
        assertReports(issue(profile -> profile.names.put("2.16.76.1.3.1", Profile.person("01011980", "11144477736"))),
                CertificateAnomaly.CPF_INVALID);
        // The CPF here is valid, so the report comes from the date 31022000.
        assertReports(issue(profile -> profile.names.put("2.16.76.1.3.1", Profile.person("31022000", "11144477735"))),
                CertificateAnomaly.BIRTH_DATE_INVALID);
        // This key carries the person data built by Profile.person; without it the fault is
        // reported.
        assertReports(issue(profile -> profile.names.remove("2.16.76.1.3.1")), CertificateAnomaly.FISIC_SUBJECT_ALT_NAME_FAULT);
    }

    @Test
    void expiredForgedAndRevokedCertificatesAreReported() throws Exception {
        assertReports(issue(profile -> {
            // Validity ended 35 days ago.
            profile.notBefore = new Date(System.currentTimeMillis() - 400 * DAY);
            profile.notAfter = new Date(System.currentTimeMillis() - 35 * DAY);
        }), CertificateAnomaly.EXPIRED);
        // The issuer is still AC2 but the signature is made with AC1's key, so checking it against
        // AC2 fails.
        assertReports(issue(profile -> profile.signedBy = services.ac1.keys.getPrivate()), CertificateAnomaly.FAKE_CERTIFICATE);
        assertReports(ICPBrasilCertificate.getInstance(services.revoked.certificate), CertificateAnomaly.REVOKED);
    }
}
