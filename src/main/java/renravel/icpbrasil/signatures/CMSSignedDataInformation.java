package renravel.icpbrasil.signatures;

import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.cms.ICPBrasilSignedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * <h2>CMSSignedDataInformation</h2>
 * <p>
 * Esta classe fornece informacoes de um signedData a partir de um arquivo,
 * usando os atributos de sua classe pai.
 * </p>
 */
public class CMSSignedDataInformation extends ICPBrasilSignedData {

    /**
     * Arquivo do PKCS#7
     */
    private File cmsInputFile;

    /**
     * Vetor de nomes dos signatarios
     */
    private String[] signerNameArray;

    /**
     * Construtor.
     *
     * @param cmsinputfile Arquivo do PKCS#7
     */
    public CMSSignedDataInformation(File cmsinputfile) throws CMSException, IOException {
        // The parent class parses the file as CMS, so an unreadable file fails here.
        super(Files.readAllBytes(cmsinputfile.toPath()));
        this.cmsInputFile = cmsinputfile;

    }

    /**
     *
     * @return o caminho do PKCS#7
     */
    public String getCMSDirectory() {

        // Null when the file was given without a parent directory.
        return cmsInputFile.getParent();

    }

    /**
     *
     * @return nome do arquivo PKCS#7
     */
    public String getCMSName() {

        return this.cmsInputFile.getName();

    }

    /**
     *
     * @return vetor de nomes dos signatarios
     */
    public String[] getSignerNameArray() {

        // Rebuilt on every call, one subject name per signer certificate, in the parent's order.
        List<ICPBrasilCertificate> certList = this.getSignersCertificates();

        this.signerNameArray = new String[certList.size()];

        for (int i = 0; i < certList.size(); i++) {

            this.signerNameArray[i] = certList.get(i).getSubjectSimpleName();

        }

        return signerNameArray;

    }

    /**
     *
     * @return o CMS lido do arquivo de entrada.
     */
    public CMSSignedData getCMSSignedData() {
        // Opens and parses the file again on every call, so later changes to the file are seen.
        try (FileInputStream in = new FileInputStream(cmsInputFile)) {
            return new CMSSignedData(in);
        } catch (IOException | CMSException ex) {
            CMS.anomalies.add("Erro ao carragar CMS");
            throw new RuntimeException("Erro ao carragar CMS");
        }

    }

}
