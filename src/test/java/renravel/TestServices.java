package renravel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import services.ICPBrasilServices;

/**
 * Starts the stand-in services once per test run, in the tests' working directory, before
 * ICPBrasilStore loads and reads what they write there, and installs their root certificate.
 */
public final class TestServices {

    /**
     * Shared by all test classes in the JVM; the synchronized get lets only the first caller start
     * them.
     */
    private static ICPBrasilServices services;

    private TestServices() {
    }

    public static synchronized ICPBrasilServices get() throws Exception {
        if (services == null) {
            // The certificate store finds issuers by name: a store left by an earlier run would
            // hold another PKI's authorities under the same names.
            for (String name : new String[] {"Store.ks", "renravel.json", "certificate.db", "crl.db"}) {
                // delete returns false for a missing file, so a first run needs none of these.
                new File(name).delete();
            }
            // Started before install below, the first use of ICPBrasilStore here, so the store
            // loads what the services wrote.
            services = new ICPBrasilServices(0);
            // Roots are trusted by installing them; the certificate store downloads none
            ICPBrasilStore.getInstance().getCertificateStore().install(new File("ACR.cer"));
        }
        return services;
    }

    /** The key store's signer under that alias. */
    public static ICPBrasilSigner signer(String alias) throws Exception {
        get();
        // An unknown alias throws IllegalArgumentException carrying that alias.
        for (ICPBrasilSigner signer : ICPBrasilStore.getInstance().getSigners()) {
            if (signer.getAlias().equals(alias)) {
                return signer;
            }
        }
        throw new IllegalArgumentException(alias);
    }

    /** Writes the bytes to a file of that name in the folder. */
    public static File write(File folder, String name, byte[] content) throws IOException {
        // An existing file of that name is overwritten.
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
