/*
 * Collects what the signer contributes to a signature: the private key and its provider, the
 * signer's certificate with its chain, one CRL per chain certificate, the signature and hash
 * algorithm identifiers, and the policy OID. The two-argument constructor fills these from an
 * ICPBrasilSigner and a SignType, and the no-argument one leaves them for the setters. The two
 * algorithm setters check the identifier against the lists in Digester and SignatureAlgorithms and
 * throw InvalidOptionException when it is not listed.
 */
package renravel.icpbrasil.signatures;

import renravel.icpbrasil.ICPBrasilSigner;
import renravel.icpbrasil.cert.ICPBrasilCertificate;
import renravel.icpbrasil.command.SignType;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;

public class Subscriber
{

    private Provider pkProvider;
    private AlgorithmIdentifier digestAlgorithmIdentifier;
    private AlgorithmIdentifier signatureAlgorithmIdentifier;
    private PrivateKey privateKey;
    private ICPBrasilCertificate signerCertificate;
    private ASN1ObjectIdentifier paID;

    /**
     * Lista com os certificados da cadeia de certificação do signatário
     */
    private Collection<ICPBrasilCertificate> certificates = new ArrayList<>();
    /**
     * After the two-argument constructor, holds the chain's CRLs in the same order as
     * certificates.
     */
    private Collection<X509CRLHolder> crls = new ArrayList<>();

    public Subscriber()
    {
        
    }

    public Subscriber(ICPBrasilSigner signer, SignType policy) throws Exception
    {
        // Uses the provider behind the Windows-MY key store type. The signature algorithm below is
        // the OID the signer's certificate was signed with, and it and the hash choice are
        // assigned directly, without the setters' acceptance checks.
        this.pkProvider = KeyStore.getInstance("Windows-MY").getProvider();

        //Seta o algoritmo de assinatura a partir do certificado do signatario
        signatureAlgorithmIdentifier = new AlgorithmIdentifier(
                signer.getCertificate().getX509Certificate().getSigAlgOID());

        //Escolhe e seta o algoritmo de hash a ser utilizado
        switch (signer.getCertificate().getHashAlgorithm())
        {
            // A hash name other than these three matches no case and leaves
            // digestAlgorithmIdentifier null.
            case "SHA1":
                digestAlgorithmIdentifier = DigestAlgorithms.SHA1Digest;
                break;
            case "SHA256":
                digestAlgorithmIdentifier = DigestAlgorithms.SHA256Digest;
                break;
            case "SHA512":
                digestAlgorithmIdentifier = DigestAlgorithms.SHA512Digest;
                break;
        }

        // The key is read only after load has run on the signer.
        signer.load(null);

        this.privateKey = signer.getKey();
        this.signerCertificate = signer.getCertificate();

        //Adiciona a lista de certificados e crls da cadeia de certificacao
        this.certificates = signer.getCertificate().getChain();
        this.paID = policy.getPolicy();
        // Sized to the chain length, then filled with one CRL holder per chain certificate in
        // iteration order; a certificate whose getCRL returns null ends construction with a
        // NullPointerException.
        crls = new ArrayList<>(this.getCertificates().size());
        for (ICPBrasilCertificate cert : certificates)
        {
            crls.add(cert.getCRL().getHolder());
        }
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    public ICPBrasilCertificate getSignerCertificate()
    {
        return signerCertificate;
    }

    public void setSignerCertificate(ICPBrasilCertificate signerCertificate)
    {
        this.signerCertificate = signerCertificate;
    }

    public AlgorithmIdentifier getDigestAlgorithmIdentifier()
    {
        return digestAlgorithmIdentifier;
    }

    public void setDigestAlgorithmIdentifier(AlgorithmIdentifier digestAlgorithmIdentifier)
            throws InvalidOptionException
    {
        // Only SHA-1, SHA-256 and SHA-512 pass, since Digester.isAccepted compares OID strings;
        // unlike the signature setter, nothing is added to CMS.anomalies before the throw.
        if (Digester.isAccepted(digestAlgorithmIdentifier))
        {
            this.digestAlgorithmIdentifier = digestAlgorithmIdentifier;
        } else
        {
            throw new InvalidOptionException("Algoritmo de hash selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
        }
    }

    public Collection<ICPBrasilCertificate> getCertificates()
    {
        return certificates;
    }

    /**
     * Only the chain is replaced; crls keeps the previous chain's CRLs until setCrls is called.
     */
    public void setSignerCertificates(Collection<ICPBrasilCertificate> certificates)
    {
        this.certificates = certificates;
    }

    public Collection<X509CRLHolder> getCrls()
    {
        return crls;
    }

    public void setCrls(Collection<X509CRLHolder> crls)
    {
        this.crls = crls;
    }

    public Provider getPkProvider()
    {
        return pkProvider;
    }

    public void setPkProvider(Provider pkProvider)
    {
        this.pkProvider = pkProvider;
    }

    public ASN1ObjectIdentifier getPaID()
    {
        return paID;
    }

    public void setPaID(ASN1ObjectIdentifier paID)
    {
        this.paID = paID;
    }

    public AlgorithmIdentifier getSignatureAlgorithmIdentifier()
    {
        return signatureAlgorithmIdentifier;
    }

    public void setSignatureAlgorithmIdentifier(AlgorithmIdentifier signatureAlgorithmIdentifier) 
            throws InvalidOptionException
    {
        // Whole AlgorithmIdentifier objects are compared, parameters included, so the same OID
        // with different parameters is refused.
        if (SignatureAlgorithms.isAccepted(signatureAlgorithmIdentifier))
        {
            this.signatureAlgorithmIdentifier = signatureAlgorithmIdentifier;
        } else
        {
            CMS.anomalies.add("Algoritmo de assinatura selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
            throw new InvalidOptionException("Algoritmo de assinatura selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
        }
    }
}
