/*
 * Holds the content to be signed and the options that shape a signature: whether the content is
 * attached, the output coding, whether certificates and CRLs are included, and the timestamp
 * authority URL. The configuring constructor reads the whole file into memory and copies each
 * option from the config, while the no-argument constructor leaves everything for the setters to
 * fill.
 */
package renravel.icpbrasil.signatures;

import renravel.icpbrasil.ICPBrasilConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.bouncycastle.asn1.BEROctetString;

public class Signature
{

    private BEROctetString eContent;
    private boolean attached;
    private String coding, fileName;
    private boolean certIncluded, crlIncluded;
    private URL tsaUrl;
    /**
     * Starts true and has no setter, so it can only be read.
     */
    private boolean certTstIncluded = true;

    public Signature()
    {

    }

    public Signature(ICPBrasilConfig config, File toSign) throws Exception
    {     
        // Reading the file first also sets fileName; an unreadable file ends construction with an
        // IOException before any option is copied.
        this.seteContent(toSign.getAbsolutePath());
        this.attached = config.isAttached();
        this.coding = config.getCoding();
        this.certIncluded = config.isCertificateIncluded();
        this.crlIncluded = config.isCRLIncluded();
        // The config's timestamp string must be a well-formed URL, or construction fails here.
        this.tsaUrl = new URL(config.getTimeStamp());
    }

    public boolean isAttached()
    {
        return attached;
    }

    public void setAttached(boolean attached)
    {
        this.attached = attached;
    }

    public String getCoding()
    {
        return coding;
    }

    public void setCoding(String coding)
    {
        this.coding = coding;
    }

    public BEROctetString geteContent()
    {
        return eContent;
    }

    public String getfileName()
    {
        return fileName;
    }

    public void seteContent(String pathFile) throws IOException
    {
        File file = new File(pathFile);
        this.fileName = file.getName();
        // The whole file is read at once with readAllBytes, so its size is bounded by memory;
        // try-with-resources closes the stream even when reading fails.
        try (FileInputStream inputFile = new FileInputStream(file))
        {
            this.eContent = new BEROctetString(inputFile.readAllBytes());
        }
    }

    public boolean isCertIncluded()
    {
        return certIncluded;
    }

    public void setCertIncluded(boolean certIncluded)
    {
        this.certIncluded = certIncluded;
    }

    public boolean isCrlIncluded()
    {
        return crlIncluded;
    }

    public void setCrlIncluded(boolean crlIncluded)
    {
        this.crlIncluded = crlIncluded;
    }

    public URL getTsaUrl()
    {
        return tsaUrl;
    }

    public void setTsaUrl(URL tsaUrl)
    {
        this.tsaUrl = tsaUrl;
    }

    public boolean isCertTstIncluded()
    {
        return certTstIncluded;
    }
   
 
}
