/*
 * Reads a fixed .p7s file into a Bouncy Castle CMSSignedData. For each signer it builds an
 * ICPBrasilSignedData from the same ContentInfo and an ICPBrasilSignature for that signer, then
 * prints both objects' anomaly messages to standard output. Any failure to open, parse or wrap the
 * data is logged at SEVERE and ends main before anything more is printed.
 */
package renravel.icpbrasil.cms.tests;

import renravel.icpbrasil.cms.ICPBrasilSignature;
import renravel.icpbrasil.cms.ICPBrasilSignedData;
import renravel.icpbrasil.cms.utils.SignatureAnomaly;
import renravel.icpbrasil.cms.utils.SignedDataAnomaly;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class verifyRBSignature {

    public static void main(String[] args) {
        
        String cmsPath = 
                "C:\\Documents and Settings\\usuario\\Desktop\\" +
                "Assinador Digital\\Temp\\test_assinatura digital " +
                "com referência básica (AD-RB).p7s";
        File cmsPathFile = new File(cmsPath);
        // A missing file or a parse failure is logged and ends the run.
        FileInputStream cms = null;
        try {
            cms = new FileInputStream(cmsPathFile);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(verifyRBSignature.class.getName()).log(
                Level.SEVERE, null, ex);
            return;
        }
        CMSSignedData cmsSignedData = null;
        try {
            cmsSignedData = new CMSSignedData(cms);
            cms.close();
        } catch (CMSException | IOException ex) {
            Logger.getLogger(verifyRBSignature.class.getName()).
                    log(Level.SEVERE, null, ex);
            return;
        }
        // The ASN.1 ContentInfo is taken once and reused for every signer's ICPBrasilSignedData
        // below.
        ContentInfo contentInfo = cmsSignedData.toASN1Structure();
        // The raw Iterator yields Object, hence the cast to SignerInformation inside the loop.
        Iterator signerInfos = cmsSignedData.getSignerInfos().getSigners()
                .iterator();
        ICPBrasilSignedData icpBrasilSignedData = null;
       
        while (signerInfos.hasNext()) {
            SignerInformation signerInfo =
                    (SignerInformation) signerInfos.next();
            try {
                // A fresh ICPBrasilSignedData is built on each pass from the same ContentInfo, so
                // the CMS-level anomaly list below is printed once per signer.
                icpBrasilSignedData = new ICPBrasilSignedData(contentInfo);
            } catch (CMSException ex) {
                Logger.getLogger(verifyRBSignature.class.getName()).
                        log(Level.SEVERE, null, ex);
                return;
            }
            ICPBrasilSignature signatureVerifier = 
                    ICPBrasilSignature.getInstance(
                    icpBrasilSignedData, signerInfo);
            signatureVerifier.getSignedTime();

            List signedDataAnomalies = icpBrasilSignedData.getAnomalys();
            System.out.println("Anomalias do cms: ");
            // Each line shows the list index, then the message, which already starts with its own
            // identifier; index 0 holding identifier 3 prints "0 => 3 - Impossível Validar campo
            // digestAlgorithms".
            for (int i = 0; i < signedDataAnomalies.size(); i++) {
                SignedDataAnomaly sda =
                        (SignedDataAnomaly) signedDataAnomalies.get(i);
                System.out.println(i + " => " + sda.getMessage());
            }
            // This list is read only after getSignedTime has been called on the same verifier, and
            // its elements are cast to SignatureAnomaly, so any other element type ends the run
            // with a ClassCastException.
            List list = signatureVerifier.getAnomalys();
            System.out.println("Anomalias de assinatura: ");
            for (int i = 0; i < list.size(); i++) {
                SignatureAnomaly sa = (SignatureAnomaly) list.get(i);
                System.out.println(i + " => " + sa.getMessage());
            }
        }
    }
}
