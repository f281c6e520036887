package renravel.icpbrasil.signatures;

import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Allowed signature algorithm identifiers and the names Bouncy Castle expects for them.
 */
public class SignatureAlgorithms
{

    /**
     * Built from the OID alone, with no parameters field. isAccepted and toAlgorithmNameBC compare
     * the full identifier, so an identifier for the same OID carrying an explicit NULL parameter
     * does not match these constants.
     */
    public static final AlgorithmIdentifier sha1WithRSAEncryption = new AlgorithmIdentifier(
            PKCSObjectIdentifiers.sha1WithRSAEncryption);
    public static final AlgorithmIdentifier sha256WithRSAEncryption = new AlgorithmIdentifier(
            PKCSObjectIdentifiers.sha256WithRSAEncryption);
    public static final AlgorithmIdentifier sha256WithECDSAEncryption = new AlgorithmIdentifier(
            X9ObjectIdentifiers.ecdsa_with_SHA256);
    public static final AlgorithmIdentifier sha512WithRSAEncryption = new AlgorithmIdentifier(
            PKCSObjectIdentifiers.sha512WithRSAEncryption);
    public static final AlgorithmIdentifier sha512WithECDSAEncryption = new AlgorithmIdentifier(
            X9ObjectIdentifiers.ecdsa_with_SHA512);

    /**
     * Verifica se um identificador de algoritmo de assinatura é algum dos
     * identificadores de algoritmos de assinatura que podem ser usados na
     * ICP-Brasil
     *
     * @param signatureAlgorithmIdentifier identificador de algoritmo de assinatura
     * @return true se o algoritmo passado pode ser usado, false caso contrário
     */
    public static boolean isAccepted(AlgorithmIdentifier signatureAlgorithmIdentifier)
    {
        // Unlike Digester.isAccepted, which compares OIDs only, this compares whole
        // AlgorithmIdentifier objects. A null argument throws NullPointerException.
        if (!signatureAlgorithmIdentifier.equals(sha1WithRSAEncryption)
                && !signatureAlgorithmIdentifier.equals(sha256WithECDSAEncryption)
                && !signatureAlgorithmIdentifier.equals(sha256WithRSAEncryption)
                && !signatureAlgorithmIdentifier.equals(sha512WithECDSAEncryption)
                && !signatureAlgorithmIdentifier.equals(sha512WithRSAEncryption))
        {
            return false;
        }
        return true;
    }

    /**
     * Retorna o nome do algoritmo criptográfico que pode ser passado nos
     * métodos do Bouncy Castle a partir de um identificador do mesmo algoritmo.
     *
     * @param signatureAlgorithmIdentifier identificador de algoritmo de assinatura
     * @return um {@link String} com o nome passado ao Bouncy Castle
     * @throws renravel.icpbrasil.signatures.Exceptions.InvalidOptionException caso
     * o algoritmo de assinatura não seja permitido pela ICP-Brasil
     */
    public static String toAlgorithmNameBC(AlgorithmIdentifier signatureAlgorithmIdentifier)
            throws InvalidOptionException
    {
        // Each branch must return the name for the constant it tests; the constants are distinct,
        // so branch order does not matter.
        if (signatureAlgorithmIdentifier.equals(sha1WithRSAEncryption))
        {
            return "SHA1WITHRSAENCRYPTION";
        } else if (signatureAlgorithmIdentifier.equals(sha256WithECDSAEncryption))
        {
            return "SHA256WITHECDSA";
        } else if (signatureAlgorithmIdentifier.equals(sha256WithRSAEncryption))
        {
            return "SHA256WITHRSAENCRYPTION";
        } else if (signatureAlgorithmIdentifier.equals(sha512WithECDSAEncryption))
        {
            return "SHA512WITHECDSA";
        } else if (signatureAlgorithmIdentifier.equals(sha512WithRSAEncryption))
        {
            return "SHA512WITHRSAENCRYPTION";
        } else
        {
            // Recorded in CMS.anomalies before the throw, so the entry remains even if the
            // exception is caught.
            CMS.anomalies.add("Algoritmo de assinatura selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
            throw new InvalidOptionException("Algoritmo de assinatura selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
        }
    }
}
