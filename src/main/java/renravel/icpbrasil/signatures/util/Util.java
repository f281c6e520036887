package renravel.icpbrasil.signatures.util;

import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.signatures.Digester;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * Static helpers for deduplicating collections and locating attributes, signers and certificates
 * in CMS structures.
 */
public class Util {

    /**
     * Adiciona objetos à lista, somente se o objeto a ser inserido for distinto dos demais.
     * @param list Lista de objetos.
     * @param toInsert Collection de objetos a ser inserido.
     */
    public static void addObjects(Collection list, Collection toInsert){
        // Order of toInsert is kept; the first occurrence of each equal value wins.
        Iterator it = toInsert.iterator();
        while(it.hasNext()){
            addObject(list, it.next());
        }
    }

    /**
     * Adiciona o objeto à lista se o objeto for distinto dos demais.
     * @param list Lista.
     * @param toInsert Objeto a ser inserido.
     */
    public static void addObject(Collection list, Object toInsert){
        // Linear scan with equals, so inserting n items costs O(n squared); toInsert must not be
        // null.
        boolean find = false;
        Iterator it = list.iterator();
        while(it.hasNext()){
            Object object = it.next();
            if(toInsert.equals(object)){
                find = true;
                break;
            }
        }
        if(!find){
           list.add(toInsert);
        }
    }

    /**
     * Remove repetições da coleção.
     * @param encodableVector Coleção.
     * @return Coleção com elementos distintos, ou null se a coleção estiver vazia.
     */
    public static ASN1EncodableVector removeRepetition(ASN1EncodableVector encodableVector){
        // An empty input returns null rather than an empty vector, so callers must check for null.
        if(encodableVector.size() > 0){
            ASN1EncodableVector cleanEncodableVector = new ASN1EncodableVector();
            cleanEncodableVector.add(encodableVector.get(0));
            for(int j = 1; j < encodableVector.size(); j++){
                boolean find = false;
                for(int i = 0; i < cleanEncodableVector.size(); i++){
                    // Equality is ASN.1 object equality; the first occurrence is kept and input
                    // order is preserved.
                    if(cleanEncodableVector.get(i).equals(encodableVector.get(j))){
                        find = true;
                        break;
                    }
                }
                if(!find){
                    cleanEncodableVector.add(encodableVector.get(j));
                }
            }
            return cleanEncodableVector;
        }else{
            return null;
        }
    }

    /**
     * Remove repetições da collection.
     * @param toInsert Collection com objetos a serem verificados.
     * @return Collection com elementos distintos.
     */
    public static Collection removeRepetition(Collection toInsert){
        Collection list = new ArrayList();
        Util.addObjects(list, toInsert);
        return list;
    }

    /**
     * Returna um objeto ASN1Encodable Vector equivalente ao ASN1Set.
     * @param asn1Set
     * @return ASN1EncodableVector contendo os elementos distintos do asn1Set.
     */
    public static ASN1EncodableVector toASN1EncodableVector(ASN1Set asn1Set){
        // Because removeRepetition is reused, an empty set yields null here too.
        ASN1Encodable[] asn1Encodable = asn1Set.toArray();
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        for(int i = 0; i < asn1Encodable.length; i++){
            asn1EncodableVector.add(asn1Encodable[i]);
        }
        asn1EncodableVector = Util.removeRepetition(asn1EncodableVector);
        return asn1EncodableVector;
    }

    /**
     * Obtém o atributo através do identificador attrId.
     * @param signedAttributes ASN1Set contendo atributos.
     * @param attrId Constante identificadora do atributo.
     * @return Atributo desejado.
     */
    public static Attribute getAttribute(ASN1Set signedAttributes, ASN1ObjectIdentifier attrId){
        // Compares by dotted OID string and returns the first match, or null when none is present.
        for(int i = 0; i < signedAttributes.size(); i++){
           Attribute attr = Attribute.getInstance(signedAttributes.getObjectAt(i));
           if(attr.getAttrType().getId().equals(attrId.getId())){
                return attr;
           }
        }
        return null;
    }

    /**
     * Remove um SignerInfo do conjunto de SignerInfos.
     * @param signerInfoToRemove SignerInfo a ser removido.
     * @param signerInfos Conjunto de SignerInfos.
     * @return Conjunto de SignerInfos sem SignerInfo desejado.
     */
    public static ASN1EncodableVector removeSignerInfo(SignerInfo signerInfoToRemove, ASN1EncodableVector signerInfos) {
        ASN1EncodableVector signerInfosAux = new ASN1EncodableVector();
        // Both the signer to remove and every entry must carry a signingCertificateV2 attribute,
        // or the lookup throws a null pointer.
        AttributeTable attributeTableAux = new AttributeTable(signerInfoToRemove.getAuthenticatedAttributes());
        SigningCertificateV2 signingCertificateV2Aux = SigningCertificateV2.getInstance(attributeTableAux.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
        // Only the first cert id in the attribute is compared.
        ESSCertIDv2 essCertIDv2Aux = ESSCertIDv2.getInstance(signingCertificateV2Aux.getCerts()[0]);
        byte[] certHashAux = essCertIDv2Aux.getCertHash();
        for(int i = 0; i < signerInfos.size(); i++){
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.get(i));
            AttributeTable attributeTable = new AttributeTable(signerInfo.getAuthenticatedAttributes());
            SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.getInstance(attributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
            ESSCertIDv2 essCertIDv2 = ESSCertIDv2.getInstance(signingCertificateV2.getCerts()[0]);
            byte[] certHash = essCertIDv2.getCertHash();
            // Every entry whose certificate hash equals the target's is dropped, so several
            // signers with the same certificate are all removed.
            if(!Arrays.equals(certHash, certHashAux)){
                signerInfosAux.add(signerInfo);
            }
        }
        return signerInfosAux;
    }

    /**
     * Returns the signer whose first signingCertificateV2 hash equals the hash of cert, or null;
     * if several match, the last one wins.
     */
    public static SignerInfo findSigner(ASN1EncodableVector signerInfos, ICPBrasilCertificate cert){
        SignerInfo auxSignerInfo = null;
        for(int i = 0; i < signerInfos.size(); i++){
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.get(i));
            AttributeTable attributeTable = new AttributeTable(signerInfo.getAuthenticatedAttributes());
            SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.getInstance(attributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
            ESSCertIDv2 essCertIDv2 = ESSCertIDv2.getInstance(signingCertificateV2.getCerts()[0]);
            try {
                // The hash uses the algorithm the cert id names; it is recomputed on each pass
                // through the loop.
                byte[] certHash = new Digester(essCertIDv2.getHashAlgorithm()).getDigest(cert.getEncoded());
                if(Arrays.equals(essCertIDv2.getCertHash(), certHash)){
                    auxSignerInfo = signerInfo;
                }
            } catch (InvalidOptionException ex) {
                // Checked exceptions are wrapped so the method signature stays free of them.
                throw new RuntimeException(ex);
            } catch (CertificateEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        return auxSignerInfo;
    }

    public static Certificate findCertificate(AlgorithmIdentifier digestAlgorithm, byte[] certDigest, ASN1Set certificates) throws InvalidOptionException, IOException{

        for(int i = 0; i < certificates.size(); i++){
            // Each certificate is hashed with the given algorithm, and the first exact match is
            // returned, or null if none matches.
            Certificate cert = Certificate.getInstance(certificates.getObjectAt(i));
            Digester digester = new Digester(digestAlgorithm);
            byte[] digest = digester.getDigest(cert.getEncoded());
            if(Arrays.equals(certDigest, digest)){
                return cert;
            }
        }
        return null;

    }

}
