/*
 * Keeps X.509 certificates in an SQLite table and fills it by installing files, saving
 * certificates or downloading issuer chains from the Authority Information Access extension. Most
 * lookups match a row either by public key identifier or by issuer plus serial number; walking up
 * to a CA instead matches the issuer against stored subject strings. save tries update first and
 * inserts only when no row changed, so saving again refreshes the stored encoding rather than
 * adding a row. getCA falls back to downloadChain when the global config allows it, then queries
 * again. search maps CMS signer identifiers to stored certificates.
 */
package renravel.icpbrasil;

import renravel.icpbrasil.cert.ICPBrasilCACertificate;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.cert.ICPBrasilFinalUserCertificate;
import renravel.icpbrasil.cert.ICPBrasilRootCertificate;
import renravel.icpbrasil.crl.ICPBrasilCRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;

/**
 * Classe que lida com a Sqlite responsável por essa tarefa, cria banco de dados
 * e insere certificados
 *
 * @see java.sql.Connection
 * @see java.sql.PreparedStatement
 * @see java.sql.Statement
 * @see java.sql.ResultSet
 * @see ICPBrasilCertificate
 * @see ICPBrasilRootCertificate
 * @see ICPBrasilFinalUserCertificate
 */
public class ICPBrasilCertificateStore {

    File db;
    Connection con;

    /**
     * downloadChain compares these standard access-method OIDs against each AIA entry: the first
     * selects CA-issuers retrieval over HTTP, the second OCSP.
     */
    public static final String METHOD_HTTP = "1.3.6.1.5.5.7.48.2";
    public static final String METHOD_OCSP = "1.3.6.1.5.5.7.48.1";

    /**
     * Created lazily by downloadChainHTTP or loadCertPath, because this constructor does not set
     * it; it is a separate field from the CRL store's factory.
     */
    static CertificateFactory x509CertificateFactory = null;

    protected ICPBrasilCertificateStore(File db) throws SQLException, IOException, ClassNotFoundException {
        this.db = db;
        Class.forName("org.sqlite.JDBC");
        con = DriverManager.getConnection("jdbc:sqlite:" + db);

        try (Statement stmt = con.createStatement()) {
            System.out.println(ICPBrasilCertificateStore.createSQL);
            // executeUpdate runs every statement of the script, the unique index included
            stmt.executeUpdate(ICPBrasilCertificateStore.createSQL);
        }

    }

    /**
     * Verifica se o certificado encontrasse instalado
     *
     * @param cert
     * @return
     */
    public boolean isInstalled(ICPBrasilCertificate cert) throws SQLException, IOException {

        // A row counts as installed when either identity matches, so a matching key identifier
        // alone is enough.
        String query = "SELECT COUNT(*) FROM certificate WHERE publickey_identifier = ? OR ( issuer = ? AND serial_number = ?);";

        byte[] keyIdentifier = cert.getKeyIdentifier();
        String issuer = cert.getHolder().getIssuer().toString();
        BigInteger serial = cert.getHolder().getSerialNumber();

        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setBytes(1, keyIdentifier);
            stmt.setString(2, issuer);
            // The serial is bound through BigInteger.longValue, so only its low 64 bits take part
            // in the match; insert and update use the same conversion, so stored and queried
            // values agree.
            stmt.setLong(3, serial.longValue());
            ResultSet result = stmt.executeQuery();
            // COUNT(*) always yields exactly one row, so next() is not checked.
            result.next();
            try {
                int i = result.getInt(1);
                if (i <= 0) {
                    return false;
                }
                return true;

            } catch (SQLException ex) {
                // A failure to read the count is reported as not installed rather than thrown.
                return false;
            }
        }
    }

    /**
     * Obtem o Nome do Certificado, Nome colocado na hora da chamada dos métodos
     * install
     *
     * @param cert
     * @return
     */
    public String getAliasName(ICPBrasilCertificate cert) throws SQLException {
        // The key identifier could match one row and issuer plus serial another; LIMIT 1 then
        // returns whichever row SQLite yields first.
        String query = "SELECT alias_name FROM certificate WHERE publickey_identifier = ? OR (issuer = ? AND serial_number = ?) LIMIT 1;";
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            String issuer = cert.getHolder().getIssuer().toString();
            BigInteger serial = cert.getHolder().getSerialNumber();
            byte[] keyIdentifier = cert.getKeyIdentifier();
            stmt.setBytes(1, keyIdentifier);
            stmt.setString(2, issuer);
            stmt.setLong(3, serial.longValue());

            ResultSet result = stmt.executeQuery();
            if (result.next()) {
                return result.getString("alias_name");
            }
            return null;
        }
    }

    /**
     * Salva o Certificado
     *
     * @param cert
     */
    public void save(ICPBrasilCertificate cert) throws CertificateEncodingException, SQLException {

        // The ICP-Brasil version is appended only when it starts with A, S or T. For example, a
        // version "A3" gives "<simple name> A3", while any other version gives the simple name
        // alone.
        if (cert.getICPBrasilVersion().matches("[AST]{1}.*")) {
            save(cert, cert.getSubjectSimpleName() + " " + cert.getICPBrasilVersion());
        } else {
            save(cert, cert.getSubjectSimpleName());
        }

    }

    /**
     * Salva o Certificado com o Nome
     *
     * @param cert
     * @param aliasName
     */
    public void save(ICPBrasilCertificate cert, String aliasName) throws CertificateEncodingException, SQLException {
        System.out.println("UPDATE " + aliasName);
        // update does not touch alias_name, so an existing row keeps its first alias. A count of 0
        // means no row matched by key identifier or by issuer and serial, so a new row is
        // inserted.
        int update = update(cert);
        if (update == 0) {
            try {
                System.out.println("INSERT " + aliasName);
                insert(cert, aliasName);
            } catch (SQLException ex) {
                // An insert failure, such as a unique-index clash, is logged rather than thrown,
                // so the caller cannot tell that nothing was stored.
                Logger.getLogger(ICPBrasilStore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Carrega um Certificado do Banco de Dados
     *
     * @param issuer
     * @param serial
     * @return
     */
    public ICPBrasilCertificate loadCertificate(String issuer, BigInteger serial) throws SQLException {

        // Returns the first row that parses; unreadable rows are logged and skipped, and null
        // means none matched.
        String query = "SELECT certificate FROM certificate WHERE issuer = ? AND serial_number = ?;";

        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setString(1, issuer);
            stmt.setLong(2, serial.longValue());

            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                try {
                    return ICPBrasilCertificate.getInstance(new ByteArrayInputStream(result.getBytes("certificate")));
                } catch (CertificateException | IOException ex) {
                    Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return null;
    }

    /**
     * Carrega um Certificado usando o identificador da Chave Pública
     *
     * @param keyIdentifier
     * @return
     */
    public ICPBrasilCertificate loadCertificate(byte[] keyIdentifier) throws SQLException {
        // Same first-parsable-row rule as the issuer/serial lookup, keyed on the primary key
        // column.
        String query = "SELECT certificate FROM certificate WHERE publickey_identifier = ?;";

        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setBytes(1, keyIdentifier);
            ResultSet result = stmt.executeQuery();

            while (result.next()) {
                try {
                    return ICPBrasilCertificate.getInstance(new ByteArrayInputStream(result.getBytes("certificate")));
                } catch (CertificateException | IOException ex) {
                    Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return null;
    }

    /**
     * Remove o certificado do Bando de Dados
     *
     * @param cert
     */
    protected void delete(ICPBrasilCertificate cert) throws SQLException, IOException {

        byte[] keyIdentifier = cert.getKeyIdentifier();
        // Only the key identifier is matched, unlike the lookups that also accept issuer plus
        // serial.
        String query = "DELETE FROM certificate WHERE publickey_identifier = ?;";

        try (PreparedStatement stmt = con.prepareStatement(query)) {

            stmt.setBytes(1, keyIdentifier);

            stmt.execute();
        }

    }

    /**
     * Insere um Certificado no Banco de Dados
     *
     * @param cert
     * @param aliasName
     */
    protected void insert(ICPBrasilCertificate cert, String aliasName) throws SQLException, CertificateEncodingException {

        byte[] keyIdentifier = cert.getKeyIdentifier();
        String issuer = cert.getHolder().getIssuer().toString();
        String subject = cert.getHolder().getSubject().toString();
        BigInteger serial = cert.getHolder().getSerialNumber();

        // The root and final_user flags come from the certificate's runtime class;
        // getRootCertificates and getChildren filter on them.
        String query = "INSERT INTO certificate(alias_name,publickey_identifier,issuer,subject,serial_number,root,final_user,certificate) VALUES(?,?,?,?,?,?,?,?);";

        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setString(1, aliasName);
            stmt.setBytes(2, keyIdentifier);
            stmt.setString(3, issuer);
            stmt.setString(4, subject);
            stmt.setLong(5, serial.longValue());
            stmt.setBoolean(6, cert instanceof ICPBrasilRootCertificate);
            stmt.setBoolean(7, cert instanceof ICPBrasilFinalUserCertificate);
            stmt.setBytes(8, cert.getEncoded());

            stmt.execute();
        }
    }

    /**
     * Atualiza um Certificado idenfificado pela chave pública ou pelo emissor
     * e número de série
     *
     * @param cert
     * @return
     */
    protected int update(ICPBrasilCertificate cert) throws SQLException, CertificateEncodingException {

        byte[] keyIdentifier = cert.getKeyIdentifier();
        String issuer = cert.getHolder().getIssuer().toString();
        String subject = cert.getHolder().getSubject().toString();
        BigInteger serial = cert.getHolder().getSerialNumber();

        // Uses the same match as isInstalled, and rewrites the flags, encoding and subject of
        // every matching row.
        String query = "UPDATE certificate SET root = ?, final_user = ? , certificate = ?, subject = ? WHERE publickey_identifier = ? OR (issuer = ? AND serial_number = ?);";

        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setBoolean(1, cert instanceof ICPBrasilRootCertificate);
            stmt.setBoolean(2, cert instanceof ICPBrasilFinalUserCertificate);
            stmt.setBytes(3, cert.getEncoded());
            stmt.setString(4, subject);
            stmt.setBytes(5, keyIdentifier);
            stmt.setString(6, issuer);
            stmt.setLong(7, serial.longValue());

            return stmt.executeUpdate();
        }
    }

    /**
     * Efetua o dowload dos certificados requeridos pelo certificado atual
     *
     * @param cert
     */
    public void downloadChain(ICPBrasilCertificate cert) throws Exception {

        // A certificate without AIA cannot be chained; getCA logs this exception and returns null.
        AuthorityInformationAccess aia = cert.getAuthorotyInfoAccess();
        if (aia == null) {
            throw new Exception("AuthorityInformationAccess = NULL");
        }

        AccessDescription[] accessDescriptions = aia.getAccessDescriptions();
        // The first access description that completes ends the method. Failures, including unknown
        // methods and bad URLs, are logged at INFO and the next entry is tried. If every entry
        // fails, the method returns normally with nothing saved.
        for (AccessDescription ad : accessDescriptions) {
            //Tenta cada forma de acesso até que uma delas funcione
            try {
                URL url = new URL(ad.getAccessLocation().getName().toString());
                Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.INFO, "Download da Arvore de Certificação", url);

                switch (ad.getAccessMethod().toString()) {
                    case METHOD_HTTP:
                        downloadChainHTTP(url, cert);
                        // The returned array is discarded; what matters is the rows saved along
                        // the way.
                        return;
                    case METHOD_OCSP:
                        getChainOCSP(url, cert);
                        return;
                    default:
                        throw new Exception("Metodo desconhecido");
                }
            } catch (Exception ex) {
                Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.INFO, null, ex);
            }
        }
    }

    /**
     * Parses every certificate in the response, wraps each one, and saves only those that are not
     * self-signed and whose public key verifies cert's signature.
     */
    protected ICPBrasilCertificate[] downloadChainHTTP(URL url, ICPBrasilCertificate cert) throws IOException, CertificateException {

        List<X509Certificate> list = new LinkedList<>();

        if (x509CertificateFactory == null) {
            x509CertificateFactory = CertificateFactory.getInstance("X.509");
        }

        Logger.getLogger(ICPBrasilCertificate.class.getName()).log(Level.INFO, "Download:" + url.toString());
        try (InputStream in = url.openStream()) {
            list.addAll((Collection<? extends X509Certificate>) x509CertificateFactory.generateCertificates(in));
        }

        // The array holds every downloaded certificate in response order, whether or not it was
        // saved.
        ICPBrasilCertificate[] certificates = new ICPBrasilCertificate[list.size()];
        int index = 0;
        for (X509Certificate certificate : list) {
            certificates[index] = ICPBrasilCertificate.getInstance(certificate);

            try {
                // Only the issuer that signed cert is kept, and never a self-signed root: roots
                // are trusted by installing them, not by downloading them.
                if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    // verify throws a GeneralSecurityException subtype when this key did not sign
                    // cert, which skips the save. For example, in a bundle holding an intermediate
                    // and a root, the root is skipped by the self-signed test, and the
                    // intermediate is saved only if it signed cert.
                    cert.verify(certificate.getPublicKey());
                    save(certificates[index]);
                }
            } catch (CertificateEncodingException | SQLException ex) {
                Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.WARNING, "Not the issuer: " + certificate.getSubjectX500Principal(), ex);
            }

            index++;
        }
        return certificates;
    }

    /**
     * Parses the certificates at the URL without wrapping or saving them.
     */
    protected Collection<X509Certificate> loadCertPath(URL url) throws FileNotFoundException, CertificateException, MalformedURLException, IOException {
        if (x509CertificateFactory == null) {
            x509CertificateFactory = CertificateFactory.getInstance("X.509");
        }
        try (InputStream in = url.openStream()) {
            return (Collection<X509Certificate>) x509CertificateFactory.generateCertificates(in);
        }
    }

    protected ICPBrasilCertificate[] getChainOCSP(URL url, ICPBrasilCertificate cert) throws Exception {
        throw new Exception("Ainda não Implementado");
    }

    public List<ICPBrasilCertificate> getChildren(ICPBrasilCACertificate ca) throws SQLException, CertificateException, CertificateEncodingException, IOException {

        List<ICPBrasilCertificate> certs = new LinkedList<>();

        // Children are non-root rows whose issuer string equals this CA's subject string. Unlike
        // the other loaders, a row that fails to parse aborts the whole call with an exception.
        String caName = ca.getHolder().getSubject().toString();

        String query = "SELECT certificate FROM certificate WHERE issuer = ? AND root = ?;";
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setString(1, caName);
            stmt.setBoolean(2, false);

            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                ICPBrasilCertificate cert = ICPBrasilCertificate.getInstance(new ByteArrayInputStream(result.getBytes("certificate")));
                certs.add(cert);
            }
        }
        return certs;

    }

    /**
     * Recupera a Autoridade Certificadora
     *
     * @param cert
     * @return
     */
    public ICPBrasilCertificate getCA(ICPBrasilCertificate cert) throws SQLException, CertificateException, CertificateEncodingException, IOException {
        // The CA is found by matching this certificate's issuer string against stored subject
        // strings.
        String issuer = cert.getHolder().getIssuer().toString();
        ICPBrasilCertificate certificate = getCertificate(issuer);
        if (certificate != null) {
            return certificate;
        }
        if (!ICPBrasilStore.getInstance().getConfig().isDoChainDowload()) {
            return null;
        }

        try {
            // The same subject query runs again after the download, so the result is still null if
            // no downloaded certificate was saved under that subject.
            downloadChain(cert);
            return getCertificate(issuer);
        } catch (Exception ex) {
            Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }

    /**
     * Recupera o certificado Pelo seu nome
     *
     * @param name
     * @return
     */
    protected ICPBrasilCertificate getCertificate(String name) throws SQLException, CertificateException, CertificateEncodingException, IOException {

        // There is no ORDER BY, so when several stored certificates share a subject, which one is
        // returned is up to SQLite.
        String query = "SELECT certificate FROM certificate WHERE subject = ?;";
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setString(1, name);

            ResultSet result = stmt.executeQuery();
            if (result.next()) {
                return ICPBrasilCertificate.getInstance(new ByteArrayInputStream(result.getBytes("certificate")));
            } else {
                return null;
            }
        }

    }

    public ICPBrasilCertificate getCA(ICPBrasilCRL crl) throws SQLException, CertificateException, CertificateEncodingException, IOException {
        // The list's issuer string is matched against stored subjects, the same way as the
        // certificate overload but with no download fallback.
        return getCertificate(crl.getHolder().getIssuer().toString());
    }

    /**
     * Recupera todos os Certificados raizes de confiança
     *
     * @return
     */
    public List<ICPBrasilRootCertificate> getRootCertificates() throws SQLException {

        List<ICPBrasilRootCertificate> roots = new LinkedList<>();
        // A row must carry the root flag and also parse into a root certificate to be returned;
        // rows failing either test are left out.
        String query = "SELECT certificate FROM certificate WHERE root = ?;";
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setBoolean(1, true);
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                try {
                    ICPBrasilCertificate cert = ICPBrasilCertificate.getInstance(new ByteArrayInputStream(result.getBytes("certificate")));
                    if (cert instanceof ICPBrasilRootCertificate) {
                        roots.add((ICPBrasilRootCertificate) cert);
                    }
                } catch (CertificateException | IOException ex) {
                    Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return roots;

    }

    public void install(ICPBrasilCertificate cert) throws SQLException, CertificateEncodingException {
        // Inserts without trying update first, so a certificate already stored with the same key
        // identifier or issuer and serial makes this throw SQLException.
        insert(cert, cert.getSubjectSimpleName());
    }

    public void uninstall(ICPBrasilCertificate cert) throws SQLException, IOException {
        delete(cert);
    }

    /**
     * Recurses through directories. Files ending in .cer go through save, so they are refreshed or
     * inserted, while other files are ignored and per-file failures are logged.
     */
    public void install(File folder) {

        if (folder.isFile() && folder.getName().endsWith(".cer")) {
            try (FileInputStream in = new FileInputStream(folder)) {
                save(ICPBrasilCertificate.getInstance(in));
            } catch (CertificateException | IOException | SQLException ex) {
                Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.INFO, "Not Install", ex);
            }
        } else if (folder.isDirectory()) {
            for (File f : folder.listFiles()) {
                install(f);
            }
        }
    }

    public ICPBrasilCertificate search(SignerId id) {

        try {
            // The subject key identifier takes precedence; issuer plus serial is used only when it
            // is absent, and null is returned when neither is present.
            if (id.getSubjectKeyIdentifier() != null) {
                return loadCertificate(id.getSubjectKeyIdentifier());
            } else if (id.getIssuer() != null && id.getSerialNumber() != null) {
                String issuer = id.getIssuer().toString();
                BigInteger serialNumber = id.getSerialNumber();
                return loadCertificate(issuer, serialNumber);
            }
        } catch (SQLException ex) {
            Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public ICPBrasilCertificate search(SignerInformation signerInfo) {
        ICPBrasilCertificate s = null;
        // Following CMS, a version 1 signer is identified by issuer and serial number, and a
        // version 3 signer by subject key identifier.
        if (signerInfo.getVersion() == 1) {
            System.out.println("Versão 1");

            SignerId sid = signerInfo.getSID();
            String issuer = sid.getIssuer().toString();
            try {
                s = loadCertificate(issuer, sid.getSerialNumber());
            } catch (SQLException ex) {
                Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (s != null) {
                return s;
            }
        } else if (signerInfo.getVersion() == 3) {
            System.out.println("Versão 3");
            // The signer's raw subject key identifier bytes are wrapped and unwrapped to get the
            // key identifier that is matched against publickey_identifier.
            byte[] code = new SubjectKeyIdentifier(signerInfo.getSID().getSubjectKeyIdentifier()).getKeyIdentifier();
            try {
                return loadCertificate(code);
            } catch (SQLException ex) {
                Logger.getLogger(ICPBrasilCertificateStore.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        return null;
    }

    private static final String createSQL
            = "--DROP TABLE IF EXISTS certificate;\n"
            + "CREATE TABLE IF NOT EXISTS certificate (\n"
            + "    alias_name VARCHAR(51),\n"
            + "    publickey_identifier BLOB,\n"
            + "    subject VARCHAR(513),\n"
            + "    issuer VARCHAR(513),\n"
            + "    serial_number INTEGER ,\n"
            + "    root BOOLEAN,\n"
            + "    final_user BOOLEAN,\n"
            + "    certificate BLOB,\n"
            + "    CONSTRAINT pk_certificate PRIMARY KEY (publickey_identifier)\n"
            + ");\n\n"
            + "CREATE UNIQUE INDEX IF NOT EXISTS uidx_certificate ON certificate(issuer,serial_number);";

}
