/*
 * Signs toSigner with no existing container, using the CMS constructor that takes only the
 * subscriber, signature data, policy URL and 1. The URL comes from getLPAURL on the configuration
 * held by the ICPBrasilStore singleton, and new URL throws MalformedURLException if that string is
 * not a valid URL.
 */
package renravel.icpbrasil.command;

import renravel.icpbrasil.ICPBrasilConfig;
import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;

import java.io.File;
import java.net.URL;

public class FirstSignature implements SignCommand {

    File toSigner;
    ICPBrasilSigner signer;

    public FirstSignature(File toSigner, ICPBrasilSigner signer) {
        this.toSigner = toSigner;
        this.signer = signer;
    }

    @Override
    public byte[] execute(SignType type) throws Exception {
        ICPBrasilConfig config = ICPBrasilStore.getInstance().getConfig();
        Subscriber subscriber = new Subscriber(signer, type);
        Signature sigInfo = new Signature(config, toSigner);
        CMS cmsGenerator = new CMS(subscriber, sigInfo, new URL(config.
            getLPAURL()), 1);
        return cmsGenerator.build();
    }
}
