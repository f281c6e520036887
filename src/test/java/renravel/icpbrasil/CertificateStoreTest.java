/*
 * Checks the certificate store as one shared instance: saving, finding and uninstalling
 * certificates, installing from a folder, listing children and roots, fetching missing issuers,
 * and the uniqueness of issuer plus serial. Tests that uninstall AC2 or the root bring them back,
 * by download or by save. This keeps the chain fulano, AC2, AC1, root whole for chainEndsAtTheRoot
 * and for any test that runs later.
 */
package renravel.icpbrasil;

import static services.ICPBrasilServices.DAY;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renravel.TestServices;
import renravel.icpbrasil.cert.ICPBrasilCACertificate;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.cert.ICPBrasilRootCertificate;
import services.ICPBrasilServices;
import services.ICPBrasilServices.Profile;

class CertificateStoreTest {

    static ICPBrasilServices services;
    static ICPBrasilCertificateStore store;
    static ICPBrasilCertificate fulano;

    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        services = TestServices.get();
        store = ICPBrasilStore.getInstance().getCertificateStore();
        fulano = ICPBrasilCertificate.getInstance(services.fulano.certificate);
    }

    /**
     * Maps certificates to their simple subject names, so assertions compare readable lists in
     * chain order.
     */
    static List<String> subjects(List<? extends ICPBrasilCertificate> certificates) {
        List<String> subjects = new LinkedList<>();
        for (ICPBrasilCertificate certificate : certificates) {
            subjects.add(certificate.getSubjectSimpleName());
        }
        return subjects;
    }

    @Test
    void savedCertificateIsFoundUnderItsAliasAndIdentifiers() throws Exception {
        // A freshly issued certificate is in no store until it is saved.
        ICPBrasilCertificate cert = ICPBrasilCertificate.getInstance(services.issue(new Profile("NOVO USUARIO")).certificate);
        assertFalse(store.isInstalled(cert));

        store.save(cert);
        assertTrue(store.isInstalled(cert));
        // The alias is the subject name followed by the certificate type, which is A1 for the
        // default profile.
        assertEquals("NOVO USUARIO A1", store.getAliasName(cert));
        assertArrayEquals(cert.getEncoded(), store.loadCertificate(cert.getKeyIdentifier()).getEncoded());
        // The same certificate can also be reached by its issuer name and serial number.
        assertArrayEquals(cert.getEncoded(), store.loadCertificate(cert.getHolder().getIssuer().toString(),
                cert.getHolder().getSerialNumber()).getEncoded());

        store.uninstall(cert);
        assertFalse(store.isInstalled(cert));
    }

    @Test
    void installTakesTheCerFilesOfAFolder() throws Exception {
        ICPBrasilCertificate cer = ICPBrasilCertificate.getInstance(services.issue(new Profile("ARQUIVO CER")).certificate);
        ICPBrasilCertificate txt = ICPBrasilCertificate.getInstance(services.issue(new Profile("ARQUIVO TXT")).certificate);
        TestServices.write(dir, "usuario.cer", cer.getEncoded());
        TestServices.write(dir, "usuario.txt", txt.getEncoded());

        // Only files ending in .cer are taken; the .txt file also holds a certificate but stays
        // uninstalled.
        store.install(dir);
        assertTrue(store.isInstalled(cer));
        assertFalse(store.isInstalled(txt));
    }

    @Test
    void authoritiesListTheirChildrenAndTheRoots() throws Exception {
        ICPBrasilCACertificate ac2 = (ICPBrasilCACertificate) ICPBrasilCertificate.getInstance(services.ac2.certificate);
        assertTrue(subjects(store.getChildren(ac2)).contains("FULANO DE TAL"));
        // Exactly one root is expected, so a test that added a root and left it in place would
        // break this one.
        assertEquals(List.of("AC Raiz"), subjects(store.getRootCertificates()));
    }

    @Test
    void missingIssuerIsDownloadedOnlyWhenAllowed() throws Exception {
        ICPBrasilConfig config = ICPBrasilStore.getInstance().getConfig();
        // Removing AC2 forces getCA to look beyond the store for fulano's issuer.
        store.uninstall(ICPBrasilCertificate.getInstance(services.ac2.certificate));
        try {
            config.setDoChainDowload(false);
            // With downloads off, the issuer is not found and the chain of a new instance stops at
            // fulano itself.
            assertNull(store.getCA(fulano));
            assertEquals(List.of("FULANO DE TAL"), subjects(ICPBrasilCertificate.getInstance(services.fulano.certificate).getChain()));
        } finally {
            config.setDoChainDowload(true);
        }
        // Once the finally block turns downloads back on, getCA fetches the AC2 certificate the
        // services serve.
        assertArrayEquals(services.ac2.certificate.getEncoded(), store.getCA(fulano).getEncoded());
    }

    /** A certificate without extensions, under a new key. */
    static X509Certificate certificate(X500Principal issuer, BigInteger serial, X500Principal subject, PrivateKey signer) throws Exception {
        Date now = new Date();
        // Valid from now for one day and signed SHA256withRSA by the given key; the public key is
        // a fresh RSA key, so it never matches the key of a certificate it imitates.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer, serial, now, new Date(now.getTime() + DAY),
                subject, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    @Test
    void onlyTheIssuerIsTakenFromADownloadAndNeverARoot() throws Exception {
        // The served AC2 is kept so it can be put back in finally.
        byte[] served = services.documents.get("ca/ac2.cer");
        X509Certificate ac2 = services.ac2.certificate;
        ICPBrasilCertificate root = ICPBrasilCertificate.getInstance(services.root.certificate);
        try {
            store.uninstall(ICPBrasilCertificate.getInstance(ac2));
            // Serves a look-alike that has AC2's subject and is issued and signed by AC1, but has
            // a new key and no extensions.
            services.documents.put("ca/ac2.cer", certificate(services.ac1.certificate.getSubjectX500Principal(), BigInteger.TEN,
                    ac2.getSubjectX500Principal(), services.ac1.keys.getPrivate()).getEncoded());
            // The look-alike is not accepted as fulano's issuer.
            assertNull(store.getCA(fulano));

            store.uninstall(root);
            // With the root uninstalled, AC1's issuer is the root, and getCA yields nothing
            // because the store downloads no roots.
            assertNull(store.getCA(ICPBrasilCertificate.getInstance(services.ac1.certificate)));
        } finally {
            services.documents.put("ca/ac2.cer", served);
            // The root comes back by save, since getCA would not download it.
            store.save(root);
        }
        assertArrayEquals(served, store.getCA(fulano).getEncoded());
    }

    @Test
    void issuerAndSerialNumberAreUnique() throws Exception {
        // Same issuer name and serial as fulano, signed with AC2's key, but with another subject
        // and key.
        X509Certificate twin = certificate(fulano.getX509Certificate().getIssuerX500Principal(), fulano.getHolder().getSerialNumber(),
                new X500Principal("CN=GEMEO"), services.ac2.keys.getPrivate());
        // The store's database refuses the duplicate issuer and serial pair with an SQLException
        // instead of replacing fulano.
        assertThrows(SQLException.class, () -> store.install(ICPBrasilCertificate.getInstance(twin)));
    }

    @Test
    void chainEndsAtTheRoot() throws Exception {
        List<ICPBrasilCertificate> chain = fulano.getChain();
        // The chain runs from the end entity upward, each entry followed by its issuer, and the
        // last entry is typed as the root.
        assertEquals(List.of("FULANO DE TAL", "AC2", "AC1", "AC Raiz"), subjects(chain));
        assertTrue(chain.get(3) instanceof ICPBrasilRootCertificate);
    }
}
