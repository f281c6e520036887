/*
 * Signs toSigner against the existing container file cms, passing 2 as the CMS constructor's last
 * argument where CoSignature passes 1 with otherwise identical inputs. Configuration comes from
 * the ICPBrasilStore singleton, the signer and SignType are wrapped in a Subscriber, and the bytes
 * from build are returned.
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

public class RedefineSignature implements SignCommand {

    File cms;
    File toSigner;
    ICPBrasilSigner signer;

    public RedefineSignature(File cms, File toSigner, ICPBrasilSigner signer) {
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
            config.getLPAURL()), 2);
        return cmsGenerator.build();
    }
}
