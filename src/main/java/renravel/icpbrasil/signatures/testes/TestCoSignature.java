/*
 * Command-line run that executes the CoSignature command with profile ADRB2V1 on an existing CMS
 * file and the content file, using a certificate from the Windows user store, and writes the
 * returned bytes to the file name TestRedefineSignature reads.
 */
package renravel.icpbrasil.signatures.testes;

import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.command.CoSignature;
import renravel.icpbrasil.command.SignType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class TestCoSignature {


    public static void main(String[] args) throws Exception{
        File toSigner = new File("C:\\Users\\usuario\\Desktop\\Assinar.txt");
        File cms = new File("C:\\Users\\usuario\\Desktop\\teste.p7s");

        KeyStore keyStore = KeyStore.getInstance("Windows-MY");
        keyStore.load(null, null);
        
        // The certificate is found by alias, and only the certificate is handed to the signer
        // here.
        ICPBrasilCertificate signCert = ICPBrasilCertificate.getInstance((X509Certificate) keyStore.getCertificate("FULANO DE TAL"));
        ICPBrasilSigner signer = new ICPBrasilSigner(signCert);

        CoSignature co = new CoSignature(cms, toSigner, signer);

        byte[] cmsVector = co.execute(SignType.ADRB2V1);

        OutputStream out = new FileOutputStream("C:\\Users\\usuario\\Desktop\\testeCo.p7s");
        out.write(cmsVector);
        out.close();


    }

}
