/*
 * Turns one decoded otherName entry into an object that exposes its OID, its text content, a
 * key-value view of that content and a list of anomalies found while reading it. The static
 * factory picks a subclass by the entry's dotted OID. Each subclass constructor runs this base
 * constructor first, so content is already set, or left null, before the subclass parses or checks
 * it. Subclasses report their kind through isFisic or isJuridic, and both return false here.
 */
package renravel.icpbrasil.cert.utils;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;

public class AlternativeOtherName {
    /**
     * content holds the decoded text of the value and stays null when the value is none of the
     * three string types handled in the constructor; oid is the dotted identifier.
     */
    String content,oid;
    List<CertificateAnomaly> anomalys = new LinkedList<CertificateAnomaly>();
    public String getOid(){
        return oid;
    }
    public static AlternativeOtherName getInstance(OtherName on){
        String oid = on.getTypeID().toString();
        switch(oid){
            case "2.16.76.1.3.1" :
                return new AlternativeOtherName21676131(on);
            case "2.16.76.1.3.6" :
                return new AlternativeOtherName21676136(on);
            case "2.16.76.1.3.5" :
                return new AlternativeOtherName21676135(on);
            case "2.16.76.1.3.9" :
                return new AlternativeOtherName21676139(on);
            case "2.16.76.1.3.4" :
                return new AlternativeOtherName21676134(on);
            case "2.16.76.1.3.2" :
                return new AlternativeOtherName21676132(on);
            case "2.16.76.1.3.3" :
                return new AlternativeOtherName21676133(on);
            case "2.16.76.1.3.7" :
                return new AlternativeOtherName21676137(on);
            // Unlisted OIDs get this base type, which SubjectNames counts as neither kind and
            // which adds no entries through getValue.
            default :
                return new AlternativeOtherName(on);
        }
    }
    public boolean isFisic(){
        return false;
    }
    public boolean isJuridic(){
        return false;
    }
    protected void addAnomaly(int id,Object reference){
        anomalys.add(new CertificateAnomaly(id,reference));
    }
    public List<CertificateAnomaly> getAnomalys(){
        return anomalys;
    }
    public Hashtable<String,String> getValue(){
        return new Hashtable<String, String>();
    }
    /**
     * Octet strings are turned into text with the platform default charset, while UTF8 and
     * printable strings keep their decoded text.
     */
    protected AlternativeOtherName(OtherName on){
        oid = on.getTypeID().getId();
        if(on.getValue().getObject() instanceof DEROctetString)
            content = new String(DEROctetString.getInstance(on.getValue().getObject()).getOctets());
        else if(on.getValue().getObject() instanceof DERUTF8String)
            content = DERUTF8String.getInstance(on.getValue().getObject()).getString();
        else if(on.getValue().getObject() instanceof DERPrintableString)
            content = DERPrintableString.getInstance(on.getValue().getObject()).getString();
    }
}
