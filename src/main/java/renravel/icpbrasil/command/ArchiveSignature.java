package renravel.icpbrasil.command;

import renravel.icpbrasil.ICPBrasilConfig;
import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.Signature;
import renravel.icpbrasil.signatures.Subscriber;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/**
 * Signs toSigner, the CMS to archive, and adds the signature to the archive container cms with 3 as
 * the last CMS argument, keeping the container's earlier signatures. When cms is the file toSigner
 * itself, a new container is built around it with 2 as the last argument.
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
        CMS cmsGenerator = Files.isSameFile(cms.toPath(), toSigner.toPath())
            ? new CMS(subscriber, signatureInfo, new URL(config.getLPAURL()), 2)
            : new CMS(subscriber, signatureInfo, cms, new URL(config.getLPAURL()), 3);
        return cmsGenerator.build();
    }
}
