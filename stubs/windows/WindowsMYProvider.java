/*
 * Stand-in for the Windows certificate store ("Windows-MY" of the SunMSCAPI provider), which has
 * no host outside Windows. Registered by stubs/java.security. The key store keeps its entries in a
 * PKCS12 file; the signatures are handed on to BouncyCastle.
 */
package windows;

import java.security.Provider;

public class WindowsMYProvider extends Provider {

    public WindowsMYProvider() {
        super("WindowsMYStandIn", "1.0", "Stand-in for the Windows certificate store");
        put("KeyStore.Windows-MY", WindowsMYKeyStore.class.getName());
        String rsa = "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$";
        // Only these three; SunMSCAPI also offers SHA384WITHRSA, among others.
        for (String[] sig : new String[][] {{"SHA1", "1.2.840.113549.1.1.5"},
                {"SHA256", "1.2.840.113549.1.1.11"}, {"SHA512", "1.2.840.113549.1.1.13"}}) {
            put("Signature." + sig[0] + "WITHRSA", rsa + sig[0]);
            put("Alg.Alias.Signature." + sig[1], sig[0] + "WITHRSA");
            put("Alg.Alias.Signature.OID." + sig[1], sig[0] + "WITHRSA");
        }
    }
}
