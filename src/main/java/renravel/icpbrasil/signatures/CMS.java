package renravel.icpbrasil.signatures;

import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;
import renravel.icpbrasil.signatures.formats.ADRA;
import renravel.icpbrasil.signatures.formats.ADRB;
import renravel.icpbrasil.signatures.formats.ADRC;
import renravel.icpbrasil.signatures.formats.ADRT;
import renravel.icpbrasil.signatures.formats.ADRV;
import renravel.icpbrasil.signatures.formats.AttrTablesGenerator;
import renravel.icpbrasil.signatures.policy.PolicyObjectIdentifiers;
import renravel.icpbrasil.signatures.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * <h2>CMS</h2>
 * <p>
 * Classe mae de geracao de assinaturas. Lida com a criacao dos atributos de
 * AD-RB, AD-RT, AD-RV, AD-RC e AD-RA e da assinatura do proprio CMS.
 * </p>
 */
public class CMS {
    // Atributos referentes ao SignedData

    /**
     * Algoritmos de digest do CMSSignedData
     */
    protected ASN1Set digestAlgorithms; // Algoritmo de Digest
    /**
     * Informacoes do Documento a ser assinado
     */
    protected ContentInfo encapContentInfo;
    /**
     * Os certificados que serao usados para verificar as assinaturas
     */
    protected ASN1Set certificates = null;
    /**
     * Lista de certificados revogados *
     */
    protected ASN1Set crls = null;
    /**
     * Informacao de assinatura dos signatarios
     */
    protected ASN1Set signerInfos;

    // Arrays dos atributos acima
    protected ASN1EncodableVector digestAlgorithmsArray = new ASN1EncodableVector();
    protected ASN1EncodableVector certificatesArray = new ASN1EncodableVector();
    protected ASN1EncodableVector crlsArray = new ASN1EncodableVector();
    protected ASN1EncodableVector signerInfosArray = new ASN1EncodableVector();

    protected Provider provider;
    
    /**
     * Variaveis de tipo de assinatura.
     */
    protected boolean coSignature = false; // co-assinatura
    protected boolean updateSignature = false; // Atualizacao de assinatura
    protected boolean archiveSignature = false; // Renovacao de arquivo
    protected boolean firstSignature = false; // Primeira assinatura

    /**
     * Nivel de PoliticaAssinatura
     */
    protected int paIdLevel;
    /**
     * Valor da assinatura do conteudo
     */
    protected byte[] signatureValue;
    /**
     * SignerInfo do assinante atual
     */
    protected SignerInfo currentSignerInfo;
    /**
     * Contador de SignerInfos do signatario atual
     */
    protected int cont;

    /**
     * Assinante do documento.
     */
    protected Subscriber subscriber;
    /**
     * Identificacao do algoritmo de assinatura e do conteudo eContent
     */
    protected Signature signature;
    /**
     * Endereco Web da LPA
     */
    protected URL lpaURL;
    /**
     * Array temporario para armazenar o CMS assinado. Deve ser anexado a saida.
     */
    protected byte[] cmsByteArray;
    /**
     * Objeto da classe ContentInfo
     */
    protected ContentInfo cms;
    /**
     * Lista de anomalias.
     */
    public static List<String> anomalies = new Vector<>();

    //Codificacoes
    public static final String berDer = "BER_DER";
    public static final String base64 = "Base64";
    public static final String pem = "PEM";

    /**
     * Construtor para novos CMS
     *
     * @param subscriber Assinante do documento
     * @param signature Objeto da classe @see Signature
     * @param lpaURL Endereco Web da LPA a ser seguida.
     * @param option Valor que representa o tipo de assinatura nova: 1
     * Primeira assinatura
     *
     *
     */
    public CMS(Subscriber subscriber, Signature signature, URL lpaURL, int option) {

        // Fetches the provider registered as "BC"; it is null unless BouncyCastle was added to
        // Security beforehand.
        loadProvider();

        this.subscriber = subscriber;
        this.signature = signature;
        this.lpaURL = lpaURL;

        // Option 1 is a first signature. Option 2 leaves every flag false, so verifierPolicy
        // applies none of its level checks to it.
        switch (option) {
            case 1:
                this.coSignature = false;
                this.updateSignature = false;
                this.archiveSignature = false;
                this.firstSignature = true;
                break;
            case 2:
                this.coSignature = false;
                this.updateSignature = false;
                this.archiveSignature = false;
                this.firstSignature = false;

                break;

            // Any other option is recorded in the shared anomaly list before the constructor
            // fails.
            default:
                anomalies.add("Operação selecionada nao existe");
                throw new InvalidOptionException("Operação selecionada nao existe");
        }

        ASN1ObjectIdentifier paId = this.subscriber.getPaID();
        this.paIdLevel = PolicyObjectIdentifiers.getPolicyLevel(paId);
        
        // The policy is checked before the content is encapsulated, so a rejected level never
        // builds any CMS state.
        this.verifierPolicy(this.paIdLevel);
        
        // For a new CMS, the encapsulated content comes only from the Signature; there are no
        // previous signers to merge.
        this.createEncapContentInfo();
    }

    /**
     * Construtor para CMSs existentes
     *
     * @param subscriber Assinante do documento
     * @param signature Objeto da classe @see Signature
     * @param lpaURL Endereco Web da LPA a ser seguida.
     *
     * @param inputCMS Arquivo do CMS assinado
     * @param option Valor que representa o tipo de assinatura nova: 1
     * Co-assinatura 2 - Atualizacao de assinatura 3 - Assinatura de arquivamento.
     *
     */
    public CMS(Subscriber subscriber, Signature signature, File inputCMS, URL lpaURL, int option) throws Exception {

        loadProvider();

        this.subscriber = subscriber;
        this.signature = signature;
        this.lpaURL = lpaURL;

        // Here option 1 means co-signature, option 2 signature update and option 3 an archive
        // signature, unlike the new-CMS constructor.
        switch (option) {

            case 1:
                this.updateSignature = false;
                this.coSignature = true;
                this.archiveSignature = false;
                break;
            case 2:
                this.updateSignature = true;
                this.coSignature = false;
                this.archiveSignature = false;

                break;
            case 3:
                this.updateSignature = false;
                this.coSignature = false;
                this.archiveSignature = true;
                break;
            default:
                anomalies.add("Operação selecionada nao existe");
                throw new InvalidOptionException("Operação selecionada nao existe");
        }

        // decode must fill cmsByteArray before loadCMSInformation parses it. Both must run before
        // verifierPolicy, because an update reads currentSignerInfo there.
        this.decode(inputCMS);
        this.loadCMSInformation(cmsByteArray);

        ASN1ObjectIdentifier paId = this.subscriber.getPaID();
        this.paIdLevel = PolicyObjectIdentifiers.getPolicyLevel(paId);
        
        this.verifierPolicy(this.paIdLevel);

    }
    
    /**
     * Este metodo valida se a politica selecionada esta de acordo com o tipo de assinatura
     * selecionada.
     * 
     * @param paIdLevel Nivel da politica
     */

    private void verifierPolicy(int paIdLevel) {

        // An update compares the requested level against the policy already in the signer's signed
        // attributes. The existing SignerInfo must carry a sigPolicyId attribute.
        if (this.updateSignature) {
            
            Attribute policyAttr = Util.getAttribute(currentSignerInfo.getAuthenticatedAttributes(), PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);

            ASN1ObjectIdentifier cmsPaId = SignaturePolicyIdentifier.getInstance(policyAttr.getAttrValues().getObjectAt(0)).getSignaturePolicyId().getSigPolicyId();
            int cmsPaIdLevel = PolicyObjectIdentifiers.getPolicyLevel(cmsPaId);

            // a atualizacao de assinatura tem que ser de nivel 1 a 4
            if (paIdLevel < 1 || paIdLevel > 4 || cmsPaIdLevel >= paIdLevel) {
                anomalies.add("Politica invalida para esse tipo de assinatura");
                throw new InvalidOptionException("Politica invalida para esse tipo de assinatura");
            }

        }

        // An archive signature accepts only policy level 5 (AD-RA).
        if (this.archiveSignature && paIdLevel != 5) {
            anomalies.add("Politica invalida para esse tipo de assinatura");
            throw new InvalidOptionException("Politica invalida para esse tipo de assinatura");
        }

        // First signatures and co-signatures accept only levels 1 to 4. Level 5 is reserved for
        // archiving.
        if ((this.firstSignature || this.coSignature) && !(paIdLevel >= 1 && paIdLevel <= 4)) {
            anomalies.add("Politica invalida para esse tipo de assinatura");
            throw new InvalidOptionException("Politica invalida para esse tipo de assinatura");
        }

    }

    /**
     * Carrega as informacoes do CMS existente e localiza o SignerInfo do
     * assinante atual.
     *
     * @param cmsByteArray Array de bytes do CMS
     *
     */
    private void loadCMSInformation(byte[] cmsByteArray) throws Exception {
        try {
            // Reads the whole SignedData. Every SET is copied into a vector so new entries can be
            // appended later.
            ContentInfo cms = ContentInfo.getInstance(ASN1Sequence.fromByteArray(cmsByteArray));

            SignedData cmsSignedData = SignedData.getInstance(cms.getContent());

            this.digestAlgorithmsArray = Util.toASN1EncodableVector(cmsSignedData.getDigestAlgorithms());
            this.encapContentInfo = cmsSignedData.getEncapContentInfo();
            // A CMS made without certificates or CRLs has no such SET; the vectors then stay empty.
            if (cmsSignedData.getCertificates() != null)
                this.certificatesArray = Util.toASN1EncodableVector(cmsSignedData.getCertificates());
            if (cmsSignedData.getCRLs() != null)
                this.crlsArray = Util.toASN1EncodableVector(cmsSignedData.getCRLs());
            this.signerInfosArray = Util.toASN1EncodableVector(cmsSignedData.getSignerInfos());

            // findSigner also sets cont to the number of SignerInfos matching the current signer.
            this.currentSignerInfo = findSigner();

            // A duplicate co-signer is only recorded as an anomaly. Signing goes on and adds
            // another SignerInfo.
            if (this.coSignature && currentSignerInfo != null) {
                anomalies.add("O assinante informado já consta no CMS");
            }

            if (this.updateSignature) {

                // An update needs exactly one existing SignerInfo. None is fatal. More than one is
                // only recorded, and the last match is the one replaced.
                if (currentSignerInfo == null) {
                    anomalies.add("Não foi encontrada assinatura a ser redefinida");
                    throw new InvalidOptionException("Não foi encontrada assinatura a ser redefinida");
                } else if (this.cont != 1) {
                    anomalies.add("Existe mais de um SignerInfo que corresponde ao assinante corrente nesse CMS");
                }
            }

            // With an archive signature, the content is rebuilt from the Signature. Otherwise
            // every existing signer's messageDigest must match the new content; a mismatch is only
            // recorded.
            if (this.archiveSignature) {
                this.createEncapContentInfo();
            } else if (!this.isSameDocument(this.signerInfosArray, this.signature.geteContent())) {
                anomalies.add("Arquivo a ser assinado não corresponde a um ou mais arquivos anteriormente assinados");
            }

        } catch (IOException | InvalidOptionException ex) {
            // Checked failures are wrapped, so callers see a RuntimeException. The anomaly list
            // keeps the message.
            throw new RuntimeException(ex);
        }

    }

    /**
     * Encontra o SignerInfo referente ao signatario atual.
     *
     * @return currentSignerInfo SignerInfo referente ao signatario atual.
     */
    private SignerInfo findSigner() throws Exception {

        ASN1EncodableVector signerInfos = this.signerInfosArray;
        this.cont = 0;
        SignerInfo auxSignerInfo = null;

        // Each SignerInfo must carry a signingCertificateV2 attribute. Only its first ESSCertIDv2
        // is compared.
        for (int i = 0; i < signerInfos.size(); i++) {
            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.get(i));
            AttributeTable attributeTable = new AttributeTable(signerInfo.getAuthenticatedAttributes());

            SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.getInstance(attributeTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));

            ESSCertIDv2 essCertIDv2 = ESSCertIDv2.getInstance(signingCertificateV2.getCerts()[0]);

            try {
                // The subscriber's encoded certificate is hashed with the ESSCertIDv2's own
                // hashAlgorithm.
                byte[] certHash = new Digester(essCertIDv2.getHashAlgorithm()).
                        getDigest(this.subscriber.getSignerCertificate().getEncoded());

                // When several SignerInfos match, the last one is returned and cont counts them
                // all.
                if (Arrays.equals(essCertIDv2.getCertHash(), certHash)) {
                    this.cont++;
                    auxSignerInfo = signerInfo;
                }
            } catch (CertificateEncodingException ex) {
                anomalies.add("Erro ao tentar codificar o certificado");
                throw new CertificateEncodingException("Erro ao tentar codificar o certificado", ex);
            }

        }

        return auxSignerInfo;
    }


    /**
     * Compara o conteudo a ser assinado aos conteudos presentes no CMS assinado.
     *
     * @param signerInfos SignerInfo's do CMS assinado
     * @param signedFile Arquivo a ser assinado
     */
    private boolean isSameDocument(ASN1EncodableVector signerInfos, BEROctetString signedFile) {

        // Each signer's content is re-hashed with that signer's own digest algorithm, so mixed
        // SHA-1 and SHA-256 signers are both checked. An empty signer list yields true.
        for (int i = 0; i < signerInfos.size(); i++) {

            SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.get(i));
            AttributeTable attributeTable = new AttributeTable(signerInfo.getAuthenticatedAttributes());

            AlgorithmIdentifier digestAlgorithmId = signerInfo.getDigestAlgorithm();

            Digester digester = new Digester(digestAlgorithmId);

            byte[] digest = digester.getDigest(signedFile.getOctets());

            DEROctetString messageHash = new DEROctetString(digest);

            Attribute messageDigestAttr = attributeTable.get(CMSAttributes.messageDigest);

            // Assumes the messageDigest value decodes as a DEROctetString; the cast fails
            // otherwise.
            DEROctetString messageDigestValue = (DEROctetString) ASN1OctetString.getInstance(messageDigestAttr.getAttrValues().getObjectAt(0));

            if (!Arrays.equals(messageDigestValue.getOctets(), messageHash.getOctets())) {
                return false;
            }

        }

        return true;
    }

    /**
     * Monta a estrutura geradora da assinatura
     *
     * @return cms array contendo SignedData, AlgorithmIdentifier e OID
     * data @see ContentInfo
     */
    public byte[] build() throws Exception {

        // The steps fill the fields that the SignedData constructor reads. createSignerInfo runs
        // last because it signs and builds the final signerInfos set.
        this.createDigestAlgorithms();

        // When certificates or CRLs are not requested, only those of an existing CMS are kept; with
        // none, those fields stay null and the SignedData omits them.
        if (this.signature.isCertIncluded()) {
            this.createCertificates();
        } else if (this.certificatesArray.size() > 0) {
            this.certificates = new BERSet(this.certificatesArray);
        }

        if (this.signature.isCrlIncluded()) {
            createCRLs();
        } else if (this.crlsArray.size() > 0) {
            this.crls = new BERSet(this.crlsArray);
        }

        this.createSignerInfo();

        SignedData signedData = new SignedData(digestAlgorithms, encapContentInfo, certificates, crls, signerInfos);

        this.cms = new ContentInfo(CMSObjectIdentifiers.signedData, signedData);

        // encode converts the ContentInfo into cmsByteArray using the coding chosen in the
        // Signature.
        this.encode();

        return cmsByteArray;
    }

    /**
     * Cria uma saida (file) do resultado da assinatura.
     *
     * @param outputPath String do caminho de saida.
     */
    public void createFile(String outputPath) throws Exception {
        this.build();

        // Obtem o arquivo de saida
        File file = new File(outputPath);

        try (FileOutputStream cmsFile = new FileOutputStream(file)) {
            cmsFile.write(this.cmsByteArray);

        } catch (IOException ex) {
            anomalies.add("Erro ao salvar CMS");
            throw new RuntimeException("Erro ao salvar CMS", ex);
        }

    }
    
    /**
     * Codifica a estrutura de acordo com o tipo de codificacao especificado
     */
    private void encode() {
        try {
            // Switches on the coding string, which must equal one of the berDer, base64 or pem
            // constants exactly.
            switch (this.signature.getCoding()) {

                //**************************************** CODIFICAO base64 ********************************************************//
                case base64:
                    this.cmsByteArray = Base64.encode(this.cms.getEncoded());
                    break;

                //**************************************** CODIFICAO BER/DER *******************************************************//
                case berDer:
                    this.cmsByteArray = this.cms.getEncoded();
                    break;

                //**************************************** CODIFICAO PEM ***********************************************************//
                case pem:
                    // PEM output uses the "PKCS7" label around the DER encoding.
                    PemObject po = new PemObject("PKCS7", this.cms.getEncoded());
                    PEMEncode pc = new PEMEncode(po);
                    this.cmsByteArray = pc.encode();
                    break;

                default:
                    anomalies.add("A codificacao selecionada e invalida ou nao e suportada por esse software");
                    throw new InvalidOptionException("A codificacao selecionada e invalida ou nao e suportada por esse software");
            }

        } catch (IOException | InvalidOptionException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Decodifica o CMS input
     *
     * @param cms Arquivo do CMS
     */
    private void decode(File cms) {
        // The formats are tried in order: binary CMS, then Base64, then PEM. Only when all three
        // fail is the input rejected.
        try (FileInputStream in = new FileInputStream(cms)) {
            CMSSignedData cmsSignedData = new CMSSignedData(in);

            this.cmsByteArray = cmsSignedData.getEncoded();

        } catch (CMSException | IOException ex) {
            try {
                // The file's bytes are Base64 text, as encode writes them for the Base64 coding.
                this.cmsByteArray = new CMSSignedData(Base64.decode(Files.readAllBytes(cms.toPath()))).getEncoded();

            } catch (Exception ex1) {
                try (Reader reader = new InputStreamReader(new FileInputStream(cms));
                        PemReader pemReader = new PemReader(reader)) {
                    PemObject pemObject = pemReader.readPemObject();

                    this.cmsByteArray = pemObject.getContent();

                } catch (Exception ex2) {
                    anomalies.add("Formato do arquivo de entrada invalido");
                    throw new RuntimeException(new InvalidOptionException("Formato do arquivo de entrada invalido"));
                }
            }
        }
    }

    /**
     * Carrega o provider utilizado.
     */
    private void loadProvider() {
        this.provider = Security.getProvider("BC");
    }
    
    /**
     * Cria e comita o digestAlgorithmsArray.
     */
    private void createDigestAlgorithms() {
        // The subscriber's digest algorithm is appended to any taken from an existing CMS.
        // Duplicates are then removed, so a repeated SHA-256 appears once.
        this.digestAlgorithmsArray.add(this.subscriber.getDigestAlgorithmIdentifier());

        this.digestAlgorithmsArray = Util.removeRepetition(this.digestAlgorithmsArray);

        this.digestAlgorithms = new BERSet(digestAlgorithmsArray);

    }

    /**
     * Cria e comita o encapContentInfo.
     */
    private void createEncapContentInfo() {
        // A detached signature keeps the data content type but carries no content.
        if (this.signature.isAttached()) {
            this.encapContentInfo = new ContentInfo(PKCSObjectIdentifiers.data, this.signature.geteContent());
        } else {
            this.encapContentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);
        }
    }
    
    /**
     * Cria e comita o certificatesArray.
     */
    private void createCertificates() {
        // Certificates from the subscriber are appended to those already in the CMS. Duplicates
        // are removed before the SET is built.
        ICPBrasilCertificate[] certificateArray = new ICPBrasilCertificate[this.subscriber.getCertificates().size()];

        this.subscriber.getCertificates().toArray(certificateArray);

        try {

            for (int i = 0; i < certificateArray.length; i++) {

                certificatesArray.add(ASN1Sequence.getInstance(certificateArray[i].getX509Certificate().getEncoded()));
            }

        } catch (CertificateEncodingException ex) {
            anomalies.add("Erro ao tentar codificar certificado");
            throw new RuntimeException("Erro ao tentar codificar certificado", ex);
        }

        this.certificatesArray = Util.removeRepetition(this.certificatesArray);

        this.certificates = new BERSet(certificatesArray);
    }


     /**
     * Cria e comita o crlsArray.
     */
    private void createCRLs() {
        // This local array shadows the field of the same name. The CRLs are added to
        // this.crlsArray.
        X509CRLHolder[] crlsArray = new X509CRLHolder[this.subscriber.getCrls().size()];

        this.subscriber.getCrls().toArray(crlsArray);

        try {
            for (int i = 0; i < crlsArray.length; i++) {
                this.crlsArray.add(ASN1Sequence.getInstance(crlsArray[i].getEncoded()));
            }

        } catch (IOException ex) {
            anomalies.add("Erro ao tentar codificar CRLs na criação do CertificateRevocationLists");
            throw new RuntimeException("Erro ao tentar codificar CRLs na criação do CertificateRevocationLists", ex);
        }

        this.crlsArray = Util.removeRepetition(this.crlsArray);

        this.crls = new BERSet(this.crlsArray);
    }

    /**
     * Cria o signerInfo.
     */
    private void createSignerInfo() throws Exception {

        // Always starts from the AD-RB signed attributes. Higher levels add only unsigned
        // attributes.
        SignerInfo signerInfo = this.simpleSignerInfoGenerator(new ADRB(subscriber, signature, lpaURL));

        // Levels 2 to 5 need the signature value, because their unsigned attributes, such as time
        // stamps, are computed over it.
        if (this.paIdLevel > 1) {
            //obtem assinatura
            this.signatureValue = signerInfo.getEncryptedDigest().getOctets();

            //monta os attrTables (unsigned)
            AttrTablesGenerator attrTables = this.createAttrTablesGenerator();

            //atualiza o signerInfo
            DERSet unsignedAttrs = new DERSet(attrTables.createUnsignedAttrTable().toASN1EncodableVector());

            // Recria a signerInfo gerada acima incluindo os atributos nao assinados
            signerInfo = new SignerInfo(signerInfo.getSID(), signerInfo.getDigestAlgorithm(),
                    signerInfo.getAuthenticatedAttributes(), signerInfo.getDigestEncryptionAlgorithm(),
                    signerInfo.getEncryptedDigest(), unsignedAttrs);

            // For an update, the previous SignerInfo of this signer is dropped before the new one
            // is added, so the signer count stays the same.
            if (this.updateSignature)
                this.signerInfosArray = Util.removeSignerInfo(this.currentSignerInfo, this.signerInfosArray);
        }

       // fixBC runs after the unsigned attributes are attached, so it keeps them.
       signerInfo = this.fixBC(signerInfo);

        this.signerInfosArray.add(signerInfo);

        // Rebuilt as a DER SET, so elements are sorted by their encoding when the set is encoded.
        signerInfos = new DERSet(this.signerInfosArray);

    }
    
    /**
     * 
     * @return uma instancia do tipo adequado de classe attrTablesGenerator
     */
    private AttrTablesGenerator createAttrTablesGenerator() {
        AttrTablesGenerator attrTables;

        // Only levels 2 to 5 have a generator. Any other level yields null, which is why this is
        // called only when paIdLevel > 1.
        switch (this.paIdLevel) {
            case 2:
                attrTables = new ADRT(this.subscriber, this.signature, this.lpaURL, this.signatureValue);
                break;
            case 3:
                attrTables = new ADRV(this.subscriber, this.signature, this.lpaURL, this.signatureValue);
                break;
            case 4:
                attrTables = new ADRC(this.subscriber, this.signature, this.lpaURL, this.signatureValue);
                break;
            case 5:
                attrTables = new ADRA(this.subscriber, this.signature, this.lpaURL, this.signatureValue);
                break;
            default:
                attrTables = null;
                break;
        }
        
        return attrTables;
    }

    /**
     * Cria uma simplesSignerInfo pronta para ser convertida para ASN1 mais tarde com atributos assinados.
     *
     * @param attrTables @see AttrTables
     * @return SignerInfo
     */
    private SignerInfo simpleSignerInfoGenerator(AttrTablesGenerator attrTables) throws Exception {
        SignerInfo signerInfo = null;

        try {

            //Instancia o modelo de criptografia da assinatura
            String signatureAlgorithm = SignatureAlgorithms.toAlgorithmNameBC(this.subscriber.getSignatureAlgorithmIdentifier());

            Provider pkProvider = this.subscriber.getPkProvider();

            PrivateKey privateKey = this.subscriber.getPrivateKey();

            //Recupera o certificado do assinante
            X509CertificateHolder signerCertificate = this.subscriber.getSignerCertificate().getHolder();
            //Obtem o identificador da chave do signatario
            Extension extension = signerCertificate.getExtension(X509Extension.subjectKeyIdentifier);

            ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(pkProvider).build(privateKey);

            // Digests are always computed with the "BC" provider. Signing uses the provider of the
            // subscriber's key.
            JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());

            signerInfoBuilder = signerInfoBuilder.setSignedAttributeGenerator(new SimpleAttributeTableGenerator(attrTables.createSignedAttrTable()));

            SignerInfoGenerator genSignerInfo = signerInfoBuilder.build(contentSigner, extension.getParsedValue().toASN1Primitive().getEncoded());

            // The argument is the content type OID recorded in the signed attributes.
            signerInfo = genSignerInfo.generate(PKCSObjectIdentifiers.pkcs_9_at_contentType);

            return signerInfo;
        } catch (InvalidOptionException | OperatorCreationException | IOException | CMSException ex) {
            anomalies.add("Erro ao gerar SignerInfo");
            throw new RuntimeException("Erro ao gerar SignerInfo", ex);
        }

    }

    /**
     * Recria a SignerInfo com um SID de 20 bytes, descartando os dois
     * primeiros bytes do identificador gerado, e com o algoritmo de
     * assinatura do assinante.
     *
     * @param signerInfo CMS
     */
    private SignerInfo fixBC(SignerInfo signerInfo) {
        // The SID octets are the encoded key identifier. The first two bytes, tag and length, are
        // dropped: 22 bytes give a 20-byte identifier.
        byte[] sIdArray = ASN1OctetString.getInstance(signerInfo.getSID().getId()).getOctets();

        byte[] sIdFixed = new byte[20];

        // An identifier of more than 22 bytes overflows the 20-byte array and throws. A shorter
        // one leaves zero bytes at the end.
        System.arraycopy(sIdArray, 2, sIdFixed, 0, sIdArray.length - 2);

        SignerIdentifier sId = new SignerIdentifier(new DEROctetString(sIdFixed));
        // Replaces the signature algorithm in the SignerInfo with the subscriber's own identifier.
        AlgorithmIdentifier signatureAlgorithm = this.subscriber.getSignatureAlgorithmIdentifier();

        return new SignerInfo(sId, signerInfo.getDigestAlgorithm(), signerInfo.getAuthenticatedAttributes(), signatureAlgorithm, signerInfo.getEncryptedDigest(), signerInfo.getUnauthenticatedAttributes());
    }

    /**
     * @return numero de SignerInfos atuais mais um
     */
    public int getSignerInfoSize() {
        // Counts the SignerInfo about to be added. With two existing signers it returns 3.
        return this.signerInfosArray.size() + 1;
    }

}
