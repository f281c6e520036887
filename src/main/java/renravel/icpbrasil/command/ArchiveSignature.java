package renravel.icpbrasil.command;

import renravel.icpbrasil.ICPBrasilConfig;
import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;

import java.io.File;
import java.net.URL;

/**
 * Signs toSigner and passes 2 as the last CMS argument. The cms field is stored but never used in
 * execute, so no existing container is passed on.
 */
public class ArchiveSignature implements SignCommand {

    File cms;
    File toSigner;
    ICPBrasilSigner signer;

    public ArchiveSignature(File cms, File toSigner, ICPBrasilSigner signer) {
        this.cms = cms;
        this.toSigner = toSigner;
        this.signer = signer;
    }

    @Override
    public byte[] execute(SignType type) throws Exception {
        // The LPA URL comes from the shared store configuration. new URL throws
        // MalformedURLException if the value is not a valid URL.
        ICPBrasilConfig config = ICPBrasilStore.getInstance().getConfig();
        Subscriber subscriber = new Subscriber(signer, type);
        Signature signatureInfo = new Signature(config, toSigner);
        CMS cmsGenerator = new CMS(subscriber, signatureInfo, new URL(
            config.getLPAURL()), 2);
        return cmsGenerator.build();
    }
}
