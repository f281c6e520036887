package renravel.icpbrasil.cms;

import renravel.icpbrasil.ICPBrasilStore;
import renravel.icpbrasil.cert.ICPBrasilCertificate;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Wraps a Bouncy Castle TimeStampToken so the signer and its certificates are returned as
 * ICPBrasilCertificate objects.
 */
public class ICPBrasilTimeStamp extends TimeStampToken {
    
    public ICPBrasilTimeStamp(byte[] encoded) throws CMSException, TSPException, IOException {
        super(new CMSSignedData(encoded));
    }

    public ICPBrasilTimeStamp(TimeStampToken tst) throws TSPException, IOException {
        super(tst.toCMSSignedData());
    }
    
    public ICPBrasilTimeStamp(CMSSignedData cmssd) throws TSPException, IOException {
        super(cmssd);
    }
    
    public ICPBrasilTimeStamp(ContentInfo ci) throws TSPException, IOException{
        super(ci);
    }
    
    /**
     * The stamp is ICP-Brasil's when its signer's certificate is found and passes the ICP-Brasil
     * checks, and the token's signature validates against that certificate.
     */
    public boolean isICPBrasil(){
        try {
            ICPBrasilCertificate cert = getSignerCertificate();
            if (cert == null || !cert.isICPBrasil()) {
                return false;
            }
            validate(cert.getX509Certificate(), "BC");
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ICPBrasilTimeStamp.class.getName()).log(Level.INFO, null, ex);
            return false;
        }
    }
    
    /**
     * Retorna o certificado de quem assinou o carimbo de tempo.
     * Se o certificado do signatário não estiver contido no timestamp, o procura no banco
     * 
     * @return O certificado do signatário do carimbo de tempo
     * 
     * @throws CertificateException Problemas com o certificado contido no timestamp
     * @throws IOException Problemas durante a leitura do certificado do timestamp
     */
    public ICPBrasilCertificate getSignerCertificate() throws CertificateException, IOException{        
        SignerId signerId = this.getSID();
        Collection<X509CertificateHolder> matches = getCertificates().getMatches(signerId);
        // When the token carries the signer's certificate, the first match is converted; otherwise
        // the lookup falls back to the certificate store held by ICPBrasilStore.
        if (matches.size() > 0){
            Iterator<X509CertificateHolder> iterator = matches.iterator();
            if (iterator.hasNext()) {
                X509CertificateHolder cert = iterator.next();
                return ICPBrasilCertificate.getInstance(cert);
            }
        }else{
            return ICPBrasilStore.getInstance().getCertificateStore().search(signerId);
        }
        // Reached only if a non-empty collection yields no element from its iterator.
        return null;
    }
    
    /**
     * Retorna todos os certificados incluídos no carimbo de tempo.
     * 
     * @return Lista de ICPBrasilCertificates
     */
    public List<ICPBrasilCertificate> getAllCertificates(){
        List<ICPBrasilCertificate> list = new LinkedList<>();
        // A null selector matches every certificate in the token.
        Collection<X509CertificateHolder> matches = getCertificates().getMatches(null);
        
        for (X509CertificateHolder cert : matches) {
            try {
                list.add(ICPBrasilCertificate.getInstance(cert));
            } catch (CertificateException | IOException ex) {
                // A certificate that fails conversion is logged and skipped, so the list may be
                // shorter than the token's certificate set.
                Logger.getLogger(ICPBrasilTimeStamp.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        return list;
    }
    
    /**
     * Retorna a data e hora do carimbo de tempo.
     * 
     * @return Data e hora do carimbo de tempo
     */
    public Date getSignedTime(){
        // This is the genTime of the TSTInfo, set by the time-stamp authority, not a local clock.
        return getTimeStampInfo().getGenTime();
    }
}
