import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.Log;
import renravel.icpbrasil.cms.ICPBrasilSignature;
import renravel.icpbrasil.cms.ICPBrasilSignedData;
import renravel.icpbrasil.cms.utils.SignatureAnomaly;
import renravel.icpbrasil.cms.utils.SignedDataAnomaly;
import renravel.icpbrasil.command.FirstSignature;
import renravel.icpbrasil.command.SignType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Signs a file and verifies the result: Example FILE [SIGN_TYPE] [SIGNER].
 * SIGN_TYPE is a SignType name (ADRB2V1 by default); SIGNER an alias of the key store (its first
 * signer by default). ACR.cer in the working directory holds the ICP-Brasil root to trust.
 */
public class Example {

    /**
     * Needs at least the FILE argument; args[0] is read only after the log and the root are set
     * up, so a missing argument fails after both.
     */
    public static void main(String[] args) throws Exception {
        Log.init();
        // The trusted ICP-Brasil root, installed once; the authorities below it come through AIA
        ICPBrasilStore.getInstance().getCertificateStore().install(new File("ACR.cer"));
        File file = new File(args[0]);
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
        // SignType constant.
        SignType type = args.length > 1 ? SignType.valueOf(args[1]) : SignType.ADRB2V1;

        ICPBrasilSigner signer = ICPBrasilStore.getInstance().getSigners().get(0);
        // When several signers share the alias the last one wins; with no match, or no third
        // argument, the first signer stays.
        for (ICPBrasilSigner each : ICPBrasilStore.getInstance().getSigners()) {
            if (args.length > 2 && each.getAlias().equals(args[2])) {
                signer = each;
            }
        }

        byte[] cms = new FirstSignature(file, signer).execute(type);
        // The output sits next to the input, e.g. ata.txt becomes ata.txt.p7s, replacing an
        // earlier file of that name.
        File signed = new File(file.getPath() + ".p7s");
        try (FileOutputStream out = new FileOutputStream(signed)) {
            out.write(cms);
        }
        System.out.println(signer.getAlias() + " signed " + signed);

        ICPBrasilSignedData signedData = new ICPBrasilSignedData(new FileInputStream(signed));
        for (ICPBrasilSignature signature : signedData.getSignatures()) {
            System.out.println(signature.getICPVersion());
            for (SignatureAnomaly anomaly : signature.getAnomalys()) {
                System.out.println("  " + anomaly.getMessage());
            }
        }
        for (SignedDataAnomaly anomaly : signedData.getAnomalys()) {
            System.out.println(anomaly.getMessage());
        }
    }
}
