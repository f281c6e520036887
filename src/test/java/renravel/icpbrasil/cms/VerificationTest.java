/*
 * Signs a small text file with the command classes and reads the CMS back through
 * ICPBrasilSignedData and CMSSignedDataInformation. It checks signature kinds and versions,
 * co-signing, certificates kept outside the CMS, altered content, a missing crypto provider and
 * revoked signers. Each test gets a fresh ata.txt in a temporary folder. The config is shared by
 * all tests, so tests that switch the attached or certificate-included settings rely on
 * restoreSettings to set both back to true.
 */
package renravel.icpbrasil.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import renravel.TestServices;
import renravel.icpbrasil.ICPBrasilConfig;
import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.cms.utils.SignatureAnomaly;
import renravel.icpbrasil.cms.utils.SignedDataAnomaly;
import renravel.icpbrasil.command.ArchiveSignature;
import renravel.icpbrasil.command.CoSignature;
import renravel.icpbrasil.command.FirstSignature;
import renravel.icpbrasil.command.SignType;
import renravel.icpbrasil.signatures.CMSSignedDataInformation;

class VerificationTest {

    /**
     * The content signed in every test; extractWritesTheSignedContent compares the extracted bytes
     * with it.
     */
    static final byte[] TEXT = "Ata da reuniao".getBytes();

    static ICPBrasilConfig config;
    static ICPBrasilSigner fulano;

    @TempDir
    File dir;
    File document;

    @BeforeAll
    static void start() throws Exception {
        fulano = TestServices.signer("FULANO DE TAL");
        config = ICPBrasilStore.getInstance().getConfig();
    }

    @BeforeEach
    void writeDocument() throws Exception {
        document = TestServices.write(dir, "ata.txt", TEXT);
    }

    @AfterEach
    void restoreSettings() {
        config.setAttached(true);
        config.setCertificateIncluded(true);
    }

    static List<Integer> ids(ICPBrasilSignature signature) {
        List<Integer> ids = new LinkedList<>();
        for (SignatureAnomaly anomaly : signature.getAnomalys()) {
            ids.add(anomaly.getIdentifier());
        }
        return ids;
    }

    static List<String> messages(ICPBrasilSignedData data) {
        List<String> messages = new LinkedList<>();
        for (SignedDataAnomaly anomaly : data.getAnomalys()) {
            messages.add(anomaly.getMessage());
        }
        return messages;
    }

    /**
     * Each row gives the sign type, the simple class name the signature must read back as, and its
     * version string.
     */
    @ParameterizedTest
    @CsvSource({"ADRB2V1, RBSignature, AD-RB 2.1v", "ADRT2V0, RTSignature, AD-RT 2.0v", "ADRV1V0, RVSignature, AD-RV 1.0v",
        "ADRC1V1, RCSignature, AD-RC 1.1v", "ADRA2V1, RASignature, AD-RA 2.1v"})
    void eachLevelReadsBackWithoutAnomaly(SignType type, String kind, String version) throws Exception {
        byte[] cms;
        // An archive signature is made over an existing AD-RB signature, so that signature is
        // written first and passed in twice.
        if (type == SignType.ADRA2V1) {
            File first = TestServices.write(dir, "ata.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
            cms = new ArchiveSignature(first, first, fulano).execute(type);
        } else {
            cms = new FirstSignature(document, fulano).execute(type);
        }

        ICPBrasilSignedData data = new ICPBrasilSignedData(cms);
        ICPBrasilSignature signature = data.getSignatures().get(0);
        assertEquals(kind, signature.getClass().getSimpleName());
        assertEquals(version, signature.getICPVersion());
        // Both the signature's anomaly list and the signed data's must be empty.
        assertEquals(new LinkedList<Integer>(), ids(signature));
        assertEquals(new LinkedList<String>(), messages(data));
        assertNotNull(signature.getSignedTime());
        // Every level except AD-RB carries a time stamp.
        assertEquals(type != SignType.ADRB2V1, !signature.getTimeStamp().isEmpty());
        // The certificate hash must be the SHA-256 digest of fulano's encoded certificate.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fulano.getCertificate().getEncoded()), signature.getCertificateHash());
    }

    @Test
    void coSignedCMSNamesBothSigners() throws Exception {
        File first = TestServices.write(dir, "ata.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
        // Beltrano co-signs Fulano's CMS over the same document.
        File both = TestServices.write(dir, "ata2.p7s",
                new CoSignature(first, document, TestServices.signer("BELTRANO DA SILVA")).execute(SignType.ADRB2V1));

        CMSSignedDataInformation information = new CMSSignedDataInformation(both);
        assertEquals(2, information.getSignatures().size());
        // The order of the signers is not asserted, only that both names appear.
        List<String> names = Arrays.asList(information.getSignerNameArray());
        assertTrue(names.contains("FULANO DE TAL") && names.contains("BELTRANO DA SILVA"), names.toString());
    }

    @Test
    void mixedVersionsAreReportedOnce() throws Exception {
        // Fulano signs with AD-RB 1.0 and Beltrano with 2.1, so the two signatures carry different
        // versions.
        File first = TestServices.write(dir, "ata.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB1V0));
        byte[] both = new CoSignature(first, document, TestServices.signer("BELTRANO DA SILVA")).execute(SignType.ADRB2V1);

        ICPBrasilSignedData data = new ICPBrasilSignedData(both);
        assertEquals(2, data.getSignatures().size());
        // Messages starting with "1 - " must appear exactly once, even though the CMS holds two
        // signatures.
        assertEquals(1, messages(data).stream().filter(message -> message.startsWith("1 - ")).count(), messages(data).toString());
    }

    @Test
    void signerCertificateOutsideTheCMSIsFoundInTheStore() throws Exception {
        // The signer certificate is left out of the CMS, so the name and the clean report must
        // come from the certificate store.
        config.setCertificateIncluded(false);
        File cms = TestServices.write(dir, "ata.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));

        CMSSignedDataInformation information = new CMSSignedDataInformation(cms);
        assertArrayEquals(new String[] {"FULANO DE TAL"}, information.getSignerNameArray());
        assertEquals(new LinkedList<Integer>(), ids(information.getSignatures().get(0)));
    }

    @Test
    void alteredContentIsReported() throws Exception {
        // Detached: the content is left out of the CMS, so it can be supplied separately when
        // reading.
        config.setAttached(false);
        byte[] cms = new FirstSignature(document, fulano).execute(SignType.ADRB2V1);

        // Different content is supplied, so the signature is reported as fake and the data is not
        // ICP-Brasil.
        ICPBrasilSignedData altered = new ICPBrasilSignedData(new CMSProcessableByteArray("Ata alterada".getBytes()), cms);
        assertTrue(ids(altered.getSignatures().get(0)).contains(SignatureAnomaly.FAKE_SIGNATURE));
        assertFalse(altered.isICPBrasil());
    }

    @Test
    void signatureThatCannotBeCheckedIsReported() throws Exception {
        byte[] cms = new FirstSignature(document, fulano).execute(SignType.ADRB2V1);
        Provider bc = Security.getProvider("BC");
        // Without the BC provider the signature cannot be checked, which must be reported as
        // FAKE_SIGNATURE rather than thrown; finally adds the provider back for later tests.
        Security.removeProvider("BC");
        try {
            assertTrue(ids(new ICPBrasilSignedData(cms).getSignatures().get(0)).contains(SignatureAnomaly.FAKE_SIGNATURE));
        } finally {
            Security.addProvider(bc);
        }
    }

    @Test
    void signatureByARevokedCertificateIsReported() throws Exception {
        // The signer's certificate is the one the services revoked.
        byte[] cms = new FirstSignature(document, TestServices.signer("CICLANO REVOGADO")).execute(SignType.ADRB2V1);

        List<Integer> ids = ids(new ICPBrasilSignedData(cms).getSignatures().get(0));
        assertTrue(ids.contains(SignatureAnomaly.CERTIFICATE_ANOMALY), ids.toString());
        // Both the certificate anomaly and the signature made after revocation are expected.
        assertTrue(ids.contains(SignatureAnomaly.SIGNATURE_AFTER_REVOKED), ids.toString());
    }

    @Test
    void extractWritesTheSignedContent() throws Exception {
        ICPBrasilSignedData data = new ICPBrasilSignedData(new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the default attached setting, the CMS carries the content, and extract writes it to
        // the stream.
        data.extract(out);
        assertArrayEquals(TEXT, out.toByteArray());
    }
}
