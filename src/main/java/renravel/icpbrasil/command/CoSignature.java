/*
 * Signs toSigner and produces a CMS through the CMS constructor that also takes the existing
 * container file cms, with 1 as its last argument. execute reads the shared configuration from the
 * ICPBrasilStore singleton, wraps the signer and requested SignType in a Subscriber, and returns
 * whatever build produces.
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

public class CoSignature implements SignCommand {

    File cms;
    File toSigner;
    ICPBrasilSigner signer;

    public CoSignature(File cms, File toSigner, ICPBrasilSigner signer) {
        this.cms = cms;
        this.toSigner = toSigner;
        this.signer = signer;
    }

    @Override
    public byte[] execute(SignType type) throws Exception {
        ICPBrasilConfig config = ICPBrasilStore.getInstance().getConfig();
        Subscriber subscriber = new Subscriber(signer, type);
        Signature sigInfo = new Signature(config, toSigner);
        CMS cmsGenerator = new CMS(subscriber, sigInfo, cms, new URL(
            config.getLPAURL()), 1);
        return cmsGenerator.build();
    }
}
