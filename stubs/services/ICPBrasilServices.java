/*
 * Stand-in for the ICP-Brasil services that cannot be reached here: ITI's signature policy
 * repository (LPA and policy documents), the certification authorities' repositories (CA
 * certificates and CRLs) and an RFC 3161 time-stamp authority. Started with a port (0 takes a
 * free one), it issues a fresh test PKI in the folder it starts in, writes ACR.cer, AC1.cer,
 * AC2.cer, usuario.cer, Store.ks and renravel.json there, and serves everything on 127.0.0.1.
 */
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.json.JSONArray;
import org.json.JSONObject;

import renravel.icpbrasil.ICPBrasilConfig;
import renravel.icpbrasil.command.SignType;
import renravel.icpbrasil.signatures.policy.PolicyObjectIdentifiers;

public class ICPBrasilServices {

    public static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * How an end-user certificate is issued; the defaults give a valid A1 certificate. Tests
     * change one field to issue a faulty one.
     */
    public static class Profile {
        /** The subject's CN; null leaves the CN out. */
        public String name;
        public String policy = "2.16.76.1.2.1.1";
        public int keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment;
        public KeyPurposeId[] extendedKeyUsage = {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection};
        public Set<ASN1ObjectIdentifier> critical = new HashSet<>(Arrays.asList(Extension.keyUsage, Extension.extendedKeyUsage));
        /** Key usage, extended key usage or certificate policies extensions left out. */
        public Set<ASN1ObjectIdentifier> omitted = new HashSet<>();
        /** The basic constraints' cA flag. */
        public boolean ca;
        /** Subject alternative otherNames by OID: a physical person's; none leaves the extension out. */
        public Map<String, String> names = new LinkedHashMap<>();
        public Date notBefore = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        public Date notAfter = new Date(notBefore.getTime() + 365 * DAY);
        /** Key that signs the certificate; null is its issuer's. */
        public PrivateKey signedBy;

        public Profile(String name) {
            this.name = name;
            names.put("2.16.76.1.3.1", person("01011980", "11144477735"));
            names.put("2.16.76.1.3.6", "000000000000");
            names.put("2.16.76.1.3.5", "1234567890120010123BRASILIA DF");
            names.put("2.16.76.1.3.9", "00000000000");
        }

        /** Birth date, CPF, NIS, RG and its issuer's UF. */
        public static String person(String birthDate, String cpf) {
            return birthDate + cpf + "12345678901" + "000000123456789" + "SSPDF";
        }
    }

    /** A certificate and its key pair. */
    public static class Issued {
        public final KeyPair keys;
        public final X509Certificate certificate;

        Issued(KeyPair keys, X509Certificate certificate) {
            this.keys = keys;
            this.certificate = certificate;
        }
    }

    public final String url;
    public Issued root, ac1, ac2, tsa, fulano, beltrano, revoked;
    final HttpServer server;
    final AtomicLong serials = new AtomicLong(1);
    /** What is served, by path. */
    public final Map<String, byte[]> documents = new HashMap<>();
    final Map<String, Issued> authorities = new HashMap<>();
    TimeStampResponseGenerator timeStamper;

    public static void main(String[] args) throws Exception {
        ICPBrasilServices services = new ICPBrasilServices(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ICP-Brasil services at " + services.url);
    }

    public ICPBrasilServices(int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        Date now = new Date();
        root = issueAuthority("AC Raiz", null, 3, 10);
        ac1 = issueAuthority("AC1", root, 2, 9);
        ac2 = issueAuthority("AC2", ac1, 1, 8);
        fulano = issue(new Profile("FULANO DE TAL"));
        beltrano = issue(new Profile("BELTRANO DA SILVA"));
        revoked = issue(new Profile("CICLANO REVOGADO"));
        Profile stamp = new Profile("CARIMBO DO TEMPO");
        stamp.policy = "2.16.76.1.2.303.1";
        stamp.keyUsage = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        stamp.extendedKeyUsage = new KeyPurposeId[] {KeyPurposeId.id_kp_timeStamping};
        stamp.names.clear();
        tsa = issue(stamp);

        for (String ca : authorities.keySet()) {
            Issued authority = authorities.get(ca);
            documents.put("ca/" + ca + ".cer", authority.certificate.getEncoded());
            List<X509Certificate> revokedList = authority == ac2 ? Arrays.asList(revoked.certificate) : new ArrayList<>();
            documents.put("crl/" + ca + ".crl", issueCRL(authority, now, new Date(now.getTime() + 7 * DAY), revokedList).getEncoded());
        }
        publishPolicies(now);

        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", tsa.keys.getPrivate(), tsa.certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"))),
                new ASN1ObjectIdentifier("2.16.76.1.7.1.1.1"));
        tokens.addCertificates(new JcaCertStore(Arrays.asList(tsa.certificate)));
        timeStamper = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        writeFiles();

        server.createContext("/", this::serve);
        server.start();
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = documents.get(path);
        String type = "application/octet-stream";
        if (path.equals("tsa") && "POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                TimeStampRequest request = new TimeStampRequest(in.readAllBytes());
                body = timeStamper.generate(request, BigInteger.valueOf(serials.getAndIncrement()), new Date()).getEncoded();
                type = "application/timestamp-reply";
            } catch (Exception ex) {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static X500Name subject(String name) {
        return new X500Name(name == null ? "C=BR,O=ICP-Brasil" : "C=BR,O=ICP-Brasil,CN=" + name);
    }

    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    String id(String name) {
        return name.replace(" ", "").toLowerCase();
    }

    JcaX509v3CertificateBuilder builder(X500Name issuer, String name, Date notBefore, Date notAfter, KeyPair keys, String crlOf,
            Set<ASN1ObjectIdentifier> critical) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serials.getAndIncrement()),
                notBefore, notAfter, subject(name), keys.getPublic());
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
        builder.addExtension(Extension.cRLDistributionPoints, critical.contains(Extension.cRLDistributionPoints), new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url + "crl/" + crlOf + ".crl"))), null, null)}));
        return builder;
    }

    Issued issueAuthority(String name, Issued issuer, int daysBefore, int years) throws Exception {
        KeyPair keys = newKeys();
        Date notBefore = new Date(System.currentTimeMillis() - daysBefore * DAY);
        X500Name issuerName = issuer == null ? subject(name) : subject(issuer.certificate.getSubjectX500Principal());
        JcaX509v3CertificateBuilder builder = builder(issuerName, name, notBefore, new Date(notBefore.getTime() + years * 365 * DAY), keys,
                id(issuer == null ? name : subjectName(issuer)), new HashSet<>());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        if (issuer != null) {
            addAuthorityAccess(builder, issuer);
        }
        Issued issued = new Issued(keys, sign(builder, issuer == null ? keys.getPrivate() : issuer.keys.getPrivate()));
        authorities.put(id(name), issued);
        return issued;
    }

    /** Issues an end-user certificate under AC2. */
    public Issued issue(Profile profile) throws Exception {
        KeyPair keys = newKeys();
        JcaX509v3CertificateBuilder builder = builder(subject(ac2.certificate.getSubjectX500Principal()), profile.name,
                profile.notBefore, profile.notAfter, keys, "ac2", profile.critical);
        addAuthorityAccess(builder, ac2);
        builder.addExtension(Extension.basicConstraints, profile.critical.contains(Extension.basicConstraints), new BasicConstraints(profile.ca));
        if (!profile.omitted.contains(Extension.keyUsage)) {
            builder.addExtension(Extension.keyUsage, profile.critical.contains(Extension.keyUsage), new KeyUsage(profile.keyUsage));
        }
        if (!profile.omitted.contains(Extension.extendedKeyUsage)) {
            builder.addExtension(Extension.extendedKeyUsage, profile.critical.contains(Extension.extendedKeyUsage), new ExtendedKeyUsage(profile.extendedKeyUsage));
        }
        if (!profile.omitted.contains(Extension.certificatePolicies)) {
            builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(profile.policy))));
        }
        if (!profile.names.isEmpty()) {
            List<GeneralName> names = new ArrayList<>();
            for (Map.Entry<String, String> name : profile.names.entrySet()) {
                names.add(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
                    new ASN1ObjectIdentifier(name.getKey()), new DERTaggedObject(true, 0, new DERPrintableString(name.getValue()))})));
            }
            builder.addExtension(Extension.subjectAlternativeName, profile.critical.contains(Extension.subjectAlternativeName),
                    new GeneralNames(names.toArray(new GeneralName[0])));
        }
        return new Issued(keys, sign(builder, profile.signedBy == null ? ac2.keys.getPrivate() : profile.signedBy));
    }

    void addAuthorityAccess(JcaX509v3CertificateBuilder builder, Issued issuer) throws Exception {
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
                new GeneralName(GeneralName.uniformResourceIdentifier, url + "ca/" + id(subjectName(issuer)) + ".cer")));
    }

    static String subjectName(Issued issued) {
        return subject(issued.certificate.getSubjectX500Principal()).getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue().toString();
    }

    static X500Name subject(javax.security.auth.x500.X500Principal principal) {
        return X500Name.getInstance(principal.getEncoded());
    }

    /** Signs the certificate, handed out as the platform's certificate object, as a CA's file is read. */
    static X509Certificate sign(JcaX509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key)));
    }

    /**
     * A CRL of the authority, listing the given certificates as revoked an hour before now; a null
     * nextUpdate leaves that field out.
     */
    public X509CRL issueCRL(Issued authority, Date thisUpdate, Date nextUpdate, List<X509Certificate> revokedCertificates) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(subject(authority.certificate.getSubjectX500Principal()), thisUpdate);
        if (nextUpdate != null) {
            builder.setNextUpdate(nextUpdate);
        }
        for (X509Certificate certificate : revokedCertificates) {
            builder.addCRLEntry(certificate.getSerialNumber(), new Date(System.currentTimeMillis() - 60 * 60 * 1000), CRLReason.keyCompromise);
        }
        X509CRLHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(authority.keys.getPrivate()));
        return new JcaX509CRLConverter().getCRL(holder);
    }

    /** The LPA and a policy document for each policy of SignType, valid a year around now. */
    void publishPolicies(Date now) throws Exception {
        DERGeneralizedTime notBefore = new DERGeneralizedTime(new Date(now.getTime() - 365 * DAY));
        DERGeneralizedTime notAfter = new DERGeneralizedTime(new Date(now.getTime() + 365 * DAY));
        DERSequence signingPeriod = new DERSequence(new ASN1Encodable[] {notBefore, notAfter});
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        List<ASN1Encodable> infos = new ArrayList<>();
        for (SignType type : SignType.values()) {
            String oid = type.getPolicy().getId();
            String name = PolicyObjectIdentifiers.getPaName(oid);
            DERSequence signPolicyInfo = new DERSequence(new ASN1Encodable[] {
                new ASN1ObjectIdentifier(oid), notBefore,
                new GeneralNames(new GeneralName(subject("AC Raiz"))), new DERUTF8String(name),
                new DERSequence(new ASN1Encodable[] {signingPeriod, new DERSequence(), new DERSequence()})});
            byte[] document = new DERSequence(new ASN1Encodable[] {sha256, signPolicyInfo,
                new DEROctetString(sha256(signPolicyInfo.getEncoded("DER")))}).getEncoded("DER");
            String path = "pa/" + oid + ".der";
            documents.put(path, document);
            DEROctetString uri = new DEROctetString((url + path).getBytes("US-ASCII"));
            OtherHashAlgAndValue digest = new OtherHashAlgAndValue(sha256, new DEROctetString(sha256(document)));
            infos.add(new DERSequence(new ASN1Encodable[] {
                new DERUTF8String(name), new DERUTF8String("Assinaturas digitais no formato CMS"), signingPeriod,
                new DERSequence(new ASN1Encodable[] {new DERTaggedObject(true, 0, uri), new DERTaggedObject(true, 1, uri)}),
                new DERSequence(new ASN1Encodable[] {new DERTaggedObject(true, 0, digest), new DERTaggedObject(true, 1, digest)})}));
        }
        documents.put("LPA.der", new DERSequence(new ASN1Encodable[] {
            new DERSequence(infos.toArray(new ASN1Encodable[0])), new DERUTCTime(new Date(now.getTime() + 30 * DAY))}).getEncoded("DER"));
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    void writeFiles() throws Exception {
        write("ACR.cer", root.certificate.getEncoded());
        write("AC1.cer", ac1.certificate.getEncoded());
        write("AC2.cer", ac2.certificate.getEncoded());
        write("usuario.cer", fulano.certificate.getEncoded());

        char[] password = "senha".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        for (Issued user : new Issued[] {fulano, beltrano, revoked}) {
            store.setKeyEntry(subjectName(user), user.keys.getPrivate(), password,
                    new Certificate[] {user.certificate, ac2.certificate, ac1.certificate, root.certificate});
        }
        try (FileOutputStream out = new FileOutputStream("Store.ks")) {
            store.store(out, password);
        }

        // The library's defaults, pointed at these services
        Files.deleteIfExists(Paths.get("renravel.json"));
        new ICPBrasilConfig(new File("renravel.json"));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("renravel.json")), "UTF-8"));
        config.put("lpa_url", url + "LPA.der");
        config.put("timestamp_url", new JSONArray(new String[] {url + "tsa"}));
        write("renravel.json", config.toString(2).getBytes("UTF-8"));
    }

    static void write(String file, byte[] content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }
}
