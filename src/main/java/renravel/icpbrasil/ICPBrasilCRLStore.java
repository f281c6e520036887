/*
 * Caches certificate revocation lists in an SQLite table keyed by issuer and issue time, and
 * fetches them from a certificate's distribution points when no current entry is cached. The
 * constructor loads the SQLite driver, opens the connection kept in con, sets up the shared X.509
 * factory and creates the table. getCRL first asks getRecentCRL for a cached list. Otherwise it
 * downloads through downloadCRL and stores accepted lists with insert. Reading and writing the
 * cache both depend on the global config's isDoCRLCache flag. save stores a list obtained
 * elsewhere, with no URL recorded.
 */
package renravel.icpbrasil;

import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.crl.ICPBrasilCRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Classe que efetua o gerênciamento da LCR
 *
 * @see ICPBrasilCRL
 */
public class ICPBrasilCRLStore {

    File db;
    Connection con;

    /**
     * Shared by every instance and set by the first constructor call; downloadCRL relies on it
     * already existing.
     */
    static CertificateFactory x509CertificateFactory = null;

    public ICPBrasilCRLStore(File db) throws CertificateException, ClassNotFoundException, SQLException, IOException {
        this.db = db;
        Class.forName("org.sqlite.JDBC");
        // The connection stays open for the life of the store and is reused by every query below.
        con = DriverManager.getConnection("jdbc:sqlite:" + db);
        if (x509CertificateFactory == null) {
            x509CertificateFactory = CertificateFactory.getInstance("X.509");
        }

        try (Statement stmt = con.createStatement()) {
            System.out.println(ICPBrasilCRLStore.createSQL);
            // IF NOT EXISTS lets an existing database be reopened without losing its rows.
            stmt.execute(ICPBrasilCRLStore.createSQL);
        }

    }

    /**
     * Insere a LCR no banco de Dados
     *
     * @param crl
     * @param url
     */
    protected void insert(ICPBrasilCRL crl,String url) throws SQLException, CRLException {

        // The primary key (issuer, emission) makes a second list from the same issuer with the
        // same thisUpdate fail with SQLException, which getCRL and save log instead of throwing.
        String query = "INSERT INTO crl(issuer,url,emission,crl) VALUES (?,?,?,?);";
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            String issuer = crl.getHolder().getIssuer().toString();
            // The issue time is stored as milliseconds since the epoch; getRecentCRL orders on
            // this column to find the newest list.
            java.sql.Date emission = new java.sql.Date(crl.getThisUpdate().getTime());
            stmt.setString(1, issuer);
            stmt.setString(2, url);
            stmt.setDate(3, emission);
            stmt.setBytes(4, crl.getEncoded());
            stmt.execute();
        }

    }

    /**
     * Recupera a LCR mais recente do Banco de Dados
     *
     * @param issuer
     * @return
     */
    protected ICPBrasilCRL getRecentCRL(String issuer) throws SQLException {
        // Rows come newest first, and the loop returns the first one that parses, logging and
        // skipping unreadable ones; null means no usable row for this issuer.
        String query = "SELECT crl FROM crl WHERE issuer = ? ORDER BY emission DESC;";
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            stmt.setString(1, issuer);
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                try {
                    return ICPBrasilCRL.getInstance(new ByteArrayInputStream(result.getBytes("crl")));
                } catch (CertificateException|CRLException | IOException ex) {
                    Logger.getLogger(ICPBrasilCRLStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;
    }

    /**
     * Recupera a CRL de um cetificado caso ela já tenha sido obtida
     * anteriormente obtem ela da rede
     *
     * @param cert
     * @return
     */
    public ICPBrasilCRL getCRL(ICPBrasilCertificate cert) {
        // The certificate's issuer string is the cache key and must equal the string insert stored
        // from the list's issuer.
        String issuer = cert.getHolder().getIssuer().toString();
        ICPBrasilCRL crl = null;
        if (ICPBrasilStore.getInstance().getConfig().isDoCRLCache()) {
            try {
                crl = getRecentCRL(issuer);
                // A cached list is reused only while nextUpdate is still in the future. For
                // example, a nextUpdate of yesterday, or none at all, falls through to a fresh
                // download.
                if (crl != null && crl.getNextUpdate() != null && crl.getNextUpdate().after(new Date())) {
                    return crl;
                }
            } catch (SQLException ex) {
                Logger.getLogger(ICPBrasilCRLStore.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Distribution points are tried in order; the first that downloads, parses and passes
        // isICPBrasil is returned.
        for (DistributionPoint point : cert.getCRLDistributionPoints()) {
            GeneralNames gns = GeneralNames.getInstance(point.getDistributionPoint().getName());

            // Only the first general name of each point is used, and its string form is taken as
            // the URL.
            String name = gns.getNames()[0].getName().toString();

            try {
                crl = ICPBrasilCRL.getInstance(downloadCRL(new URL(name)));
                if (crl.isICPBrasil()) {
                    if (ICPBrasilStore.getInstance().getConfig().isDoCRLCache()) {
                        try {
                            insert(crl, name);
                        } catch (SQLException | CRLException ex) {
                            Logger.getLogger(ICPBrasilCRLStore.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    return crl;
                }
            } catch (IOException |CRLException ex) {
                // A malformed URL, a network error or a parse error skips to the next point; null
                // is returned once every point has failed.
                continue;
            }
        }
        return null;
    }

    /**
     * The whole response body is parsed as one CRL by the static factory the constructor set up.
     */
    protected X509CRL downloadCRL(URL url) throws IOException, CRLException {
        URLConnection con = url.openConnection();
        try (InputStream in = con.getInputStream()) {
            X509CRL crl = (X509CRL) x509CertificateFactory.generateCRL(in);
            return crl;
        }
    }

    /**
     * Salva a LCR do Banco de Dados, Ela já precisa ter sido recuperada de
     * alguma forma
     *
     * @param crl
     */
    public void save(ICPBrasilCRL crl) {
        try {
            // No URL is known for a list saved this way, so the url column stays null.
            insert(crl, null);
        } catch (SQLException | CRLException ex) {
            Logger.getLogger(ICPBrasilCRLStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * SQL para criação do Banco de Dados (SQLite)
     */
    private static final String createSQL = "--DROP TABLE IF EXISTS crl\n"
            + "CREATE TABLE IF NOT EXISTS crl (\n"
            + "    issuer VARCHAR(513),\n"
            + "    url VARCHAR(257),\n"
            + "    emission TIMESTAMP,\n"
            + "    crl BLOB,\n"
            + "    CONSTRAINT pk_crl PRIMARY KEY (issuer,emission)\n"
            + ");\n\n";
}
