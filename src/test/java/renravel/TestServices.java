package renravel;

import java.io.File;

import services.ICPBrasilServices;

/**
 * Starts the stand-in services once per test run, in the tests' working directory, before
 * ICPBrasilStore loads and reads what they write there.
 */
public final class TestServices {

    private static ICPBrasilServices services;

    private TestServices() {
    }

    public static synchronized ICPBrasilServices get() throws Exception {
        if (services == null) {
            // The certificate store finds issuers by name: a store left by an earlier run would
            // hold another PKI's authorities under the same names.
            for (String name : new String[] {"Store.ks", "renravel.json", "certificate.db", "crl.db"}) {
                new File(name).delete();
            }
            services = new ICPBrasilServices(0);
        }
        return services;
    }
}
