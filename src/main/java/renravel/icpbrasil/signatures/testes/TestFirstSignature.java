/*
 * Command-line run of the FirstSignature command, which takes only the content file, with profile
 * ADRB1V0, signing with a certificate chosen by alias from the Windows user store and writing the
 * returned CMS bytes to a .p7s file.
 */
package renravel.icpbrasil.signatures.testes;

import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.command.FirstSignature;
import renravel.icpbrasil.command.SignType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class TestFirstSignature {

	public static void main(String[] args) throws Exception{


		File toSigner = new File("C:\\Documents and Settings\\admlocal\\Desktop\\problemas.txt");
                KeyStore keyStore = KeyStore.getInstance("Windows-MY");
                // The Windows-MY store is opened with a null stream and password; getCertificate
                // fails on a store that was never loaded.
                keyStore.load(null, null);

                ICPBrasilCertificate signCert = ICPBrasilCertificate.getInstance((X509Certificate) keyStore.getCertificate("BELTRANO DA SILVA"));
                ICPBrasilSigner signer = new ICPBrasilSigner(signCert);
                FirstSignature fs = new FirstSignature(toSigner, signer);

                byte[] cms = fs.execute(SignType.ADRB1V0);

                OutputStream out = new FileOutputStream("C:\\Documents and Settings\\admlocal\\Desktop\\teste.p7s");
                out.write(cms);
                out.close();

	}

}
