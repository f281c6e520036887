/*
 * Checks the signers the store loads from the key store the test services write, then runs
 * ICPBrasilStore.main and TestFirstSignature.main against them. The second test depends on the
 * working directory: main leaves usuario.cer there, and the signing tool reads problemas.txt and
 * writes teste.p7s under the names used here.
 */
package renravel.icpbrasil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renravel.TestServices;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.signatures.testes.TestFirstSignature;
import services.ICPBrasilServices;

class ICPBrasilStoreTest {

    static ICPBrasilServices services;

    @BeforeAll
    static void start() throws Exception {
        services = TestServices.get();
    }

    @Test
    void signersOfTheKeyStoreLoadTheirKeys() throws Exception {
        List<String> aliases = new LinkedList<>();
        for (ICPBrasilSigner signer : ICPBrasilStore.getInstance().getSigners()) {
            aliases.add(signer.getAlias());
        }
        assertTrue(aliases.contains("FULANO DE TAL"), aliases.toString());
        assertTrue(aliases.contains("BELTRANO DA SILVA"), aliases.toString());

        // The signer is found by certificate as well as by alias.
        ICPBrasilSigner signer = ICPBrasilStore.getInstance().getSigner(ICPBrasilCertificate.getInstance(services.fulano.certificate));
        assertEquals("FULANO DE TAL", signer.getAlias());
        // load is called with null; afterwards getKey must return a key whose encoding equals
        // fulano's private key byte for byte.
        signer.load(null);
        assertArrayEquals(services.fulano.keys.getPrivate().getEncoded(), signer.getKey().getEncoded());
    }

    @Test
    void manualRunsWorkAgainstTheStandIns() throws Exception {
        // Run with no arguments, main must leave usuario.cer in the working directory and
        // installed in the store.
        ICPBrasilStore.main(new String[0]);
        ICPBrasilCertificate usuario = ICPBrasilCertificate.getInstance(new FileInputStream("usuario.cer"));
        assertTrue(ICPBrasilStore.getInstance().getCertificateStore().isInstalled(usuario));

        // Their Windows paths are plain file names in this working directory
        Files.write(Paths.get("C:\\Documents and Settings\\admlocal\\Desktop\\problemas.txt"), "problemas".getBytes());
        // The tool signs the file written above into teste.p7s, which must hold a single signer.
        TestFirstSignature.main(new String[0]);
        CMSSignedData signed = new CMSSignedData(Files.readAllBytes(Paths.get("C:\\Documents and Settings\\admlocal\\Desktop\\teste.p7s")));
        assertEquals(1, signed.getSignerInfos().size());
    }
}
