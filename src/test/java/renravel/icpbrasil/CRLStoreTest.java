/*
 * Exercises the CRL store against the CRL the test services publish for AC2: caching controlled by
 * the config's CRL-cache flag, and the ICP-Brasil checks on a list's dates and issuer signature.
 * Both tests share the store and services set up once in start. The first test swaps the served
 * document and the cache flag, then restores both in finally so later tests see the original list.
 */
package renravel.icpbrasil;

import static services.ICPBrasilServices.DAY;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renravel.TestServices;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.crl.ICPBrasilCRL;
import services.ICPBrasilServices;

class CRLStoreTest {

    static ICPBrasilServices services;
    static ICPBrasilCRLStore store;

    @BeforeAll
    static void start() throws Exception {
        services = TestServices.get();
        store = ICPBrasilStore.getInstance().getCRLStore();
    }

    /**
     * Builds a CRL signed by ac2 with no revoked entries; the second test passes a null nextUpdate
     * straight through to issueCRL.
     */
    static ICPBrasilCRL crl(Date thisUpdate, Date nextUpdate) throws Exception {
        return ICPBrasilCRL.getInstance(services.issueCRL(services.ac2, thisUpdate, nextUpdate, new ArrayList<X509Certificate>()));
    }

    @Test
    void crlIsDownloadedAndCachedAsTheSettingSays() throws Exception {
        ICPBrasilConfig config = ICPBrasilStore.getInstance().getConfig();
        ICPBrasilCertificate fulano = ICPBrasilCertificate.getInstance(services.fulano.certificate);
        ICPBrasilCRL downloaded = store.getCRL(fulano);
        assertNotNull(downloaded);
        // With the cache on, the download above leaves a recent copy that can be found by fulano's
        // issuer name; later cached reads must match its bytes.
        byte[] cached = store.getRecentCRL(fulano.getHolder().getIssuer().toString()).getEncoded();

        byte[] served = services.documents.get("crl/ac2.crl");
        byte[] newer = crl(new Date(), new Date(System.currentTimeMillis() + DAY)).getEncoded();
        // A newer list replaces the served one, so a fresh download would now differ from the
        // cached bytes.
        services.documents.put("crl/ac2.crl", newer);
        try {
            // Cache on: the store still returns the earlier list, not the new one on the server.
            assertArrayEquals(cached, store.getCRL(fulano).getEncoded());
            config.setDoCRLCache(false);
            // Cache off: the store fetches again and gets the newer list.
            assertArrayEquals(newer, store.getCRL(fulano).getEncoded());
        } finally {
            config.setDoCRLCache(true);
            services.documents.put("crl/ac2.crl", served);
        }
    }

    @Test
    void outdatedOrForeignListsAreRejected() throws Exception {
        Date now = new Date();
        // A next update three days in the past makes the list outdated, and a list with no next
        // update fails as well.
        assertFalse(crl(new Date(now.getTime() - 10 * DAY), new Date(now.getTime() - 3 * DAY)).isICPBrasil());
        assertFalse(crl(now, null).isICPBrasil());

        ICPBrasilCRL current = crl(now, new Date(now.getTime() + DAY));
        assertTrue(current.isICPBrasil());
        // verify takes the candidate issuer: AC2 signed the list, AC1 did not.
        assertTrue(current.verify(ICPBrasilCertificate.getInstance(services.ac2.certificate)));
        assertFalse(current.verify(ICPBrasilCertificate.getInstance(services.ac1.certificate)));
    }
}
