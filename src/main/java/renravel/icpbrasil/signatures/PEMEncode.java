package renravel.icpbrasil.signatures;

import java.io.IOException;
import java.io.StringWriter;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Codifica um objeto PEM (ex.: -----BEGIN PKCS7-----) como texto.
 */
public class PEMEncode {

    private PemObject pemObject;

    public PEMEncode(PemObject pemObject) {
        this.pemObject = pemObject;
    }

    /**
     * @return o texto PEM em bytes
     */
    public byte[] encode() throws IOException {
        StringWriter text = new StringWriter();
        // Closing the writer flushes its buffer into the StringWriter, so the text is complete
        // only after this block.
        try (PemWriter writer = new PemWriter(text)) {
            writer.writeObject(pemObject);
        }
        // PEM is Base64 text with ASCII headers.
        return text.toString().getBytes("US-ASCII");
    }
}
