package renravel.icpbrasil.signatures;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * <h2>DigestAlgorithms</h2>
 * <p>
 * Identificadores dos algoritmos de digest suportados
 * </p>
 */
public class DigestAlgorithms {

    /**
     * SHA-1 OID, with no parameters.
     */
    public static final AlgorithmIdentifier SHA1Digest = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"));

    /**
     * SHA-256 OID, with no parameters.
     */
    public static final AlgorithmIdentifier SHA256Digest = new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"));

    /**
     * SHA-512 OID, with no parameters.
     */
    public static final AlgorithmIdentifier SHA512Digest = new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3"));
}
