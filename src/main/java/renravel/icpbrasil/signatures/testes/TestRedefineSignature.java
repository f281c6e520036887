/*
 * Command-line run of the RedefineSignature command with profile ADRC2V1 on an existing CMS file
 * and the content file, using a certificate from the Windows user store, writing the returned
 * bytes to the file TestArchiveSignature reads.
 */
package renravel.icpbrasil.signatures.testes;

import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.command.RedefineSignature;
import renravel.icpbrasil.command.SignType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class TestRedefineSignature {

    public static void main(String[] args) throws Exception{

        File toSigner = new File("C:\\Users\\usuario\\Desktop\\Assinar.txt");
        File cms = new File("C:\\Users\\usuario\\Desktop\\testeCo.p7s");

        KeyStore keyStore = KeyStore.getInstance("Windows-MY");
        keyStore.load(null, null);
        
        ICPBrasilCertificate signCert = ICPBrasilCertificate.getInstance((X509Certificate) keyStore.getCertificate("FULANO DE TAL"));
        ICPBrasilSigner signer = new ICPBrasilSigner(signCert);

        // Same argument order as the other commands: existing CMS file, then content file, then
        // signer.
        RedefineSignature red = new RedefineSignature(cms, toSigner, signer);

        byte[] cmsVector = red.execute(SignType.ADRC2V1);

        OutputStream out = new FileOutputStream("C:\\Users\\usuario\\Desktop\\testeRed.p7s");
        out.write(cmsVector);
        out.close();


    }

}
