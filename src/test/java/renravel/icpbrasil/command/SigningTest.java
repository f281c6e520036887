/*
 * Runs the signing commands end to end and checks their CMS output with BouncyCastle. Each test
 * builds a signature with FirstSignature, CoSignature, RedefineSignature, ArchiveSignature or the
 * lower-level CMS class. It then parses the result and checks the signer count, each signature,
 * the policy OID, the embedded content and the exact set of unsigned attributes. The signers and
 * config are static and set up once for the class. Each test gets a new document in its own
 * temporary folder, and restoreSettings puts back the config options that tests change. The
 * remaining tests feed in a bad TSA answer, an altered policy document or a wrong level or file,
 * and check the exception and its message.
 */
package renravel.icpbrasil.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import renravel.TestServices;
import renravel.icpbrasil.ICPBrasilConfig;
import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;
import renravel.icpbrasil.signatures.policy.PolicyObjectIdentifiers;
import services.ICPBrasilServices;

class SigningTest {

    /**
     * Compared byte for byte with the signed content the CMS embeds when attached.
     */
    static final byte[] TEXT = "Contrato de prestacao de servicos".getBytes();
    /**
     * Last entry of the list in unsignedAttributes(int), so only the count for level 5 (7) takes
     * it in.
     */
    static final ASN1ObjectIdentifier ARCHIVE_TIME_STAMP = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.48");

    /**
     * Shared by every test; any option a test sets stays set for later tests unless
     * restoreSettings puts it back.
     */
    static ICPBrasilConfig config;
    static ICPBrasilSigner fulano;
    static ICPBrasilSigner beltrano;

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so files written under it
     * never reach another test.
     */
    @TempDir
    File dir;
    File document;

    @BeforeAll
    static void start() throws Exception {
        fulano = TestServices.signer("FULANO DE TAL");
        beltrano = TestServices.signer("BELTRANO DA SILVA");
        config = ICPBrasilStore.getInstance().getConfig();
    }

    @BeforeEach
    void writeDocument() throws Exception {
        document = TestServices.write(dir, "documento.txt", TEXT);
    }

    /**
     * Runs after each test, even a failing one, and puts the four options some tests change back
     * to attached, CMS.berDer coding, certificates and CRLs included.
     */
    @AfterEach
    void restoreSettings() {
        config.setCoding(CMS.berDer);
        config.setAttached(true);
        config.setCertificateIncluded(true);
        config.setCRLIncluded(true);
    }

    /** Parses the CMS and checks that BouncyCastle verifies each of its signatures. */
    static CMSSignedData verified(byte[] cms, int signers) throws Exception {
        CMSSignedData data = new CMSSignedData(cms);
        // Counts the top-level signer infos, so a co-signature must give 2 and a redefinition must
        // keep 1.
        assertEquals(signers, data.getSignerInfos().size());
        for (Object each : data.getSignerInfos().getSigners()) {
            SignerInformation signer = (SignerInformation) each;
            // Looks the signer's certificate up in the CMS's own certificate set; when the CMS
            // carries none, next() throws NoSuchElementException, so this helper suits only CMS
            // with certificates included.
            X509CertificateHolder cert = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
        }
        return data;
    }

    /**
     * First signer only; used where exactly one is expected, and throws NoSuchElementException on
     * a CMS with no signers.
     */
    static SignerInformation only(CMSSignedData data) {
        return (SignerInformation) data.getSignerInfos().getSigners().iterator().next();
    }

    /**
     * Reads the first value of the signature-policy-identifier signed attribute and returns its
     * OID in dotted form; without that attribute, get gives null and this throws
     * NullPointerException.
     */
    static String policy(SignerInformation signer) {
        return SignaturePolicyIdentifier.getInstance(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId)
                .getAttrValues().getObjectAt(0)).getSignaturePolicyId().getSigPolicyId().getId();
    }

    /** The unsigned attributes each level adds to those of the level below. */
    static Set<ASN1ObjectIdentifier> unsignedAttributes(int level) {
        // Ordered so that each level's set is a prefix of the list: the index is the level and
        // count[level] is the prefix length.
        List<ASN1ObjectIdentifier> all = Arrays.asList(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                PKCSObjectIdentifiers.id_aa_ets_certificateRefs, PKCSObjectIdentifiers.id_aa_ets_revocationRefs, PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
                PKCSObjectIdentifiers.id_aa_ets_certValues, PKCSObjectIdentifiers.id_aa_ets_revocationValues,
                ARCHIVE_TIME_STAMP);
        // Level 0 and 1 give no attributes, level 2 the signature time stamp only, level 3 four
        // (up to the ESC time stamp), level 4 six and level 5 all seven; a level above 5 throws
        // ArrayIndexOutOfBoundsException.
        int[] count = {0, 0, 1, 4, 6, 7};
        return new HashSet<>(all.subList(0, count[level]));
    }

    static Set<ASN1ObjectIdentifier> unsignedAttributes(SignerInformation signer) {
        AttributeTable table = signer.getUnsignedAttributes();
        // A signer with no unsigned attributes has a null table; mapping it to an empty set lets
        // it compare equal to levels 0 and 1.
        return table == null ? new HashSet<>() : new HashSet<ASN1ObjectIdentifier>(table.toHashtable().keySet());
    }

    @ParameterizedTest
    @EnumSource(names = {"ADRB2V1", "ADRT1V0", "ADRV1V1", "ADRC2V0"})
    void firstSignatureCarriesWhatItsLevelAdds(SignType type) throws Exception {
        // Attached by default, so the content is embedded and verified can find the signer's
        // certificate in the CMS.
        CMSSignedData data = verified(new FirstSignature(document, fulano).execute(type), 1);

        SignerInformation signer = only(data);
        assertEquals(type.getPolicy().getId(), policy(signer));
        assertArrayEquals(TEXT, (byte[]) data.getSignedContent().getContent());
        // The level comes from the policy, so ADRB2V1 must carry no unsigned attributes while
        // ADRC2V0 must carry exactly those its level adds.
        assertEquals(unsignedAttributes(PolicyObjectIdentifiers.getPolicyLevel(type.getPolicy())), unsignedAttributes(signer));
        ESSCertIDv2 certId = SigningCertificateV2.getInstance(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2)
                .getAttrValues().getObjectAt(0)).getCerts()[0];
        // The signing-certificate-v2 attribute's first ESSCertIDv2 must name the issuer of
        // fulano's certificate as a single directory name.
        assertEquals(new GeneralNames(new GeneralName(fulano.getCertificate().getHolder().getIssuer())), certId.getIssuerSerial().getIssuer());
    }

    @Test
    void fileWhoseSizeIsNotKnownAheadIsSignedWhole() throws Exception {
        // On Linux, files under /proc report a length of 0 yet give bytes when read, so the
        // content has to come from reading the file to its end; the test needs a Linux /proc.
        File proc = new File("/proc/version");
        CMSSignedData data = verified(new FirstSignature(proc, fulano).execute(SignType.ADRB2V1), 1);
        assertArrayEquals(Files.readAllBytes(proc.toPath()), (byte[]) data.getSignedContent().getContent());
    }

    @Test
    void coSignatureAddsAnotherSigner() throws Exception {
        File first = TestServices.write(dir, "first.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));

        // Beltrano co-signs the file fulano signed, so both signers must verify and the content
        // must stay unchanged.
        CMSSignedData data = verified(new CoSignature(first, document, beltrano).execute(SignType.ADRB2V1), 2);
        assertArrayEquals(TEXT, (byte[]) data.getSignedContent().getContent());
    }

    @Test
    void redefinitionReplacesTheSignerAtAHigherLevel() throws Exception {
        File first = TestServices.write(dir, "first.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));

        // The same signer moves from ADRB2V1 to ADRT2V1, and the signer must be replaced rather
        // than added.
        SignerInformation signer = only(verified(new RedefineSignature(first, document, fulano).execute(SignType.ADRT2V1), 1));
        assertEquals(PolicyObjectIdentifiers.PA_AD_RT_v2_1, policy(signer));
        // Level 2 has only the signature time stamp, traced as count[2] = 1.
        assertEquals(unsignedAttributes(2), unsignedAttributes(signer));
    }

    @Test
    void archiveSignatureSignsTheSignersOwnCMS() throws Exception {
        byte[] first = new FirstSignature(document, fulano).execute(SignType.ADRB2V1);
        File cms = TestServices.write(dir, "first.p7s", first);

        // The CMS file is given both as the container and as the signed document, so the archive
        // signature signs the CMS itself.
        CMSSignedData data = verified(new ArchiveSignature(cms, cms, fulano).execute(SignType.ADRA1V0), 1);
        assertEquals(PolicyObjectIdentifiers.PA_AD_RA, policy(only(data)));
        // The embedded content is the first CMS's exact bytes; level 5 then has all seven unsigned
        // attributes.
        assertArrayEquals(first, (byte[]) data.getSignedContent().getContent());
        assertEquals(unsignedAttributes(5), unsignedAttributes(only(data)));
    }

    @Test
    void archiveContainerKeepsItsEarlierArchiveSignatures() throws Exception {
        File cms = TestServices.write(dir, "first.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
        File archive = TestServices.write(dir, "archive.p7s", new ArchiveSignature(cms, cms, fulano).execute(SignType.ADRA1V0));

        // A second archive signature over the archive container must keep the first archive signer
        // (2 signers) and still hold the original CMS as content.
        CMSSignedData data = verified(new ArchiveSignature(archive, cms, fulano).execute(SignType.ADRA2V1), 2);
        assertArrayEquals(Files.readAllBytes(cms.toPath()), (byte[]) data.getSignedContent().getContent());
    }

    @Test
    void base64AndPemCodingsAreTakenBackByCoSignature() throws Exception {
        // Each coding is written to its own file and then co-signed; a failed assertion leaves the
        // coding set, but restoreSettings resets it.
        for (String coding : new String[] {CMS.base64, CMS.pem}) {
            config.setCoding(coding);
            byte[] coded = new FirstSignature(document, fulano).execute(SignType.ADRB2V1);
            String text = new String(coded, "US-ASCII");
            if (coding.equals(CMS.pem)) {
                // The PEM output is checked only by its header; the base64 output is decoded and
                // verified in full.
                assertTrue(text.startsWith("-----BEGIN PKCS7-----"), text);
            } else {
                verified(Base64.decode(coded), 1);
            }
            File first = TestServices.write(dir, "first." + coding, coded);

            // Binary coding again before co-signing, so the co-signature's output goes straight
            // into verified.
            config.setCoding(CMS.berDer);
            verified(new CoSignature(first, document, beltrano).execute(SignType.ADRB2V1), 2);
        }
    }

    @Test
    void detachedWithoutCertificatesOrCRLs() throws Exception {
        config.setAttached(false);
        config.setCertificateIncluded(false);
        config.setCRLIncluded(false);

        byte[] cms = new FirstSignature(document, fulano).execute(SignType.ADRB2V1);
        // Not parsed with verified: the CMS has no certificates for the lookup and no content to
        // verify against.
        CMSSignedData data = new CMSSignedData(cms);
        assertNull(data.getSignedContent());
        // Passing null to getMatches selects every entry in the store, so empty means none at all.
        assertTrue(data.getCertificates().getMatches(null).isEmpty());
        assertTrue(data.getCRLs().getMatches(null).isEmpty());

        // The detached CMS is joined with the original text, then verified against fulano's
        // certificate taken from the signer.
        data = new CMSSignedData(new CMSProcessableByteArray(TEXT), cms);
        assertTrue(only(data).verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
                .build(fulano.getCertificate().getX509Certificate())));
    }

    @Test
    void cmsWithoutCertificatesOrCRLsIsCoSigned() throws Exception {
        config.setCertificateIncluded(false);
        config.setCRLIncluded(false);
        File first = TestServices.write(dir, "first.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
        // Called here so the co-signature uses the defaults; JUnit calls it again after the test.
        restoreSettings();

        // Only the signer count is checked, because the first signer's certificate is absent and
        // verified would fail to find it.
        assertEquals(2, new CMSSignedData(new CoSignature(first, document, beltrano).execute(SignType.ADRB2V1)).getSignerInfos().size());
    }

    @Test
    void createFileWritesToTheGivenPath() throws Exception {
        Signature signature = new Signature(config, document);
        // Drives the lower-level API directly: a Signature over the document and a CMS for
        // fulano's ADRB2V1 signature with the configured LPA URL.
        CMS cms = new CMS(new Subscriber(fulano, SignType.ADRB2V1), signature, new URL(config.getLPAURL()), 1);
        File written = new File(dir, "saida.p7s");

        cms.createFile(written.getPath());
        verified(Files.readAllBytes(written.toPath()), 1);
    }

    @Test
    void timeStampNotAnsweringTheRequestIsRefused() throws Exception {
        ICPBrasilServices services = TestServices.get();
        // Gets a real token from the services' TSA for a different request, so the answer is well
        // formed but answers something else.
        HttpURLConnection post = (HttpURLConnection) new URL(services.url + "tsa").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // SHA-256 imprint of 32 zero bytes with nonce 100, values no real signature in this
            // test uses.
            out.write(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, new byte[32], BigInteger.valueOf(100)).getEncoded());
        }
        services.documents.put("tsa-outro", post.getInputStream().readAllBytes());
        // A rejection status with no token.
        services.documents.put("tsa-recusa", new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection), null).getEncoded());

        // Each answer is stored as a served document under its own path, and the signature's TSA
        // URL is pointed at it; building must fail with a TSPException as the cause.
        for (String answer : new String[] {"tsa-outro", "tsa-recusa"}) {
            Signature signature = new Signature(config, document);
            signature.setTsaUrl(new URL(services.url + answer));
            CMS cms = new CMS(new Subscriber(fulano, SignType.ADRT2V1), signature, new URL(config.getLPAURL()), 1);
            RuntimeException refused = assertThrows(RuntimeException.class, cms::build);
            assertInstanceOf(TSPException.class, refused.getCause(), answer);
        }
    }

    @Test
    void policyFailingItsHashIsRefused() throws Exception {
        ICPBrasilServices services = TestServices.get();
        String path = "pa/" + SignType.ADRB2V1.getPolicy().getId() + ".der";
        byte[] served = services.documents.get(path);
        // A copy is altered so the original bytes can be put back.
        byte[] altered = served.clone();
        // Changing the last byte makes the document's hash differ from the one the LPA lists; a
        // byte of 127 wraps to -128 and still differs.
        altered[altered.length - 1]++;
        services.documents.put(path, altered);
        try {
            RuntimeException refused = assertThrows(RuntimeException.class, () -> new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
            assertEquals("Politica ausente da LPA ou invalida", refused.getMessage());
        } finally {
            // Put back in finally so later tests get the valid policy even when the assertion
            // fails.
            services.documents.put(path, served);
        }
    }

    @Test
    void invalidRequestsAreRefused() throws Exception {
        // An archive policy is refused for a first signature, thrown directly as
        // InvalidOptionException.
        InvalidOptionException archiveLevel = assertThrows(InvalidOptionException.class,
                () -> new FirstSignature(document, fulano).execute(SignType.ADRA1V0));
        assertEquals("Politica invalida para esse tipo de assinatura", archiveLevel.getMessage());

        File first = TestServices.write(dir, "first.p7s", new FirstSignature(document, fulano).execute(SignType.ADRB2V1));
        // Redefining ADRB2V1 as ADRB1V0 does not raise the level and is refused with the same
        // message, also thrown directly.
        InvalidOptionException sameLevel = assertThrows(InvalidOptionException.class,
                () -> new RedefineSignature(first, document, fulano).execute(SignType.ADRB1V0));
        assertEquals("Politica invalida para esse tipo de assinatura", sameLevel.getMessage());

        // Beltrano has no signature in fulano's CMS; here and for the non-CMS input below the
        // InvalidOptionException comes wrapped in a RuntimeException, so callers must check both
        // forms.
        RuntimeException absent = assertThrows(RuntimeException.class,
                () -> new RedefineSignature(first, document, beltrano).execute(SignType.ADRT2V1));
        assertInstanceOf(InvalidOptionException.class, absent.getCause());
        assertEquals("Não foi encontrada assinatura a ser redefinida", absent.getCause().getMessage());

        RuntimeException notCMS = assertThrows(RuntimeException.class,
                () -> new CoSignature(document, document, beltrano).execute(SignType.ADRB2V1));
        assertInstanceOf(InvalidOptionException.class, notCMS.getCause());
        assertEquals("Formato do arquivo de entrada invalido", notCMS.getCause().getMessage());
    }
}
