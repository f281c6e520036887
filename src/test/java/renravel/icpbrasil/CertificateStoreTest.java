package renravel.icpbrasil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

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

    static List<String> subjects(List<? extends ICPBrasilCertificate> certificates) {
        List<String> subjects = new LinkedList<>();
        for (ICPBrasilCertificate certificate : certificates) {
            subjects.add(certificate.getSubjectSimpleName());
        }
        return subjects;
    }

    @Test
    void savedCertificateIsFoundUnderItsAliasAndIdentifiers() throws Exception {
        ICPBrasilCertificate cert = ICPBrasilCertificate.getInstance(services.issue(new Profile("NOVO USUARIO")).certificate);
        assertFalse(store.isInstalled(cert));

        store.save(cert);
        assertTrue(store.isInstalled(cert));
        assertEquals("NOVO USUARIO A1", store.getAliasName(cert));
        assertArrayEquals(cert.getEncoded(), store.loadCertificate(cert.getKeyIdentifier()).getEncoded());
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

        store.install(dir);
        assertTrue(store.isInstalled(cer));
        assertFalse(store.isInstalled(txt));
    }

    @Test
    void authoritiesListTheirChildrenAndTheRoots() throws Exception {
        ICPBrasilCACertificate ac2 = (ICPBrasilCACertificate) ICPBrasilCertificate.getInstance(services.ac2.certificate);
        assertTrue(subjects(store.getChildren(ac2)).contains("FULANO DE TAL"));
        assertEquals(List.of("AC Raiz"), subjects(store.getRootCertificates()));
    }

    @Test
    void missingIssuerIsDownloadedOnlyWhenAllowed() throws Exception {
        ICPBrasilConfig config = ICPBrasilStore.getInstance().getConfig();
        store.uninstall(ICPBrasilCertificate.getInstance(services.ac2.certificate));
        try {
            config.setDoChainDowload(false);
            assertNull(store.getCA(fulano));
        } finally {
            config.setDoChainDowload(true);
        }
        assertArrayEquals(services.ac2.certificate.getEncoded(), store.getCA(fulano).getEncoded());
    }

    @Test
    void chainEndsAtTheRoot() throws Exception {
        List<ICPBrasilCertificate> chain = fulano.getChain();
        assertEquals(List.of("FULANO DE TAL", "AC2", "AC1", "AC Raiz"), subjects(chain));
        assertTrue(chain.get(3) instanceof ICPBrasilRootCertificate);
    }
}
