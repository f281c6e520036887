package renravel.icpbrasil.signatures;

import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * Wraps a Bouncy Castle Digest chosen by OID, limited to SHA-1, SHA-256 and SHA-512, and forwards
 * every Digest method to it. The instance keeps running hash state between calls.
 */
public class Digester implements Digest
{

    private Digest digester;
    private AlgorithmIdentifier digestAlgorithmIdentifier;

    /**
     * Construtor da classe Digester
     *
     * @param digestAlgorithmIdentifier um {@link AlgorithmIdentifier} identificador
     * do algoritmo de hash a ser utilizado
     * @throws renravel.icpbrasil.signatures.Exceptions.InvalidOptionException caso
     * o algoritmo de hash não seja permitido pela ICP-Brasil
     */
    public Digester(AlgorithmIdentifier digestAlgorithmIdentifier) throws InvalidOptionException
    {
        if (Digester.isAccepted(digestAlgorithmIdentifier))
        {
            this.digestAlgorithmIdentifier = digestAlgorithmIdentifier;
            this.digester = Digester.newDigest(digestAlgorithmIdentifier);
        } else
        {
            // The message goes into CMS.anomalies before the throw, so it stays recorded even when
            // the caller catches the exception.
            CMS.anomalies.add("Algoritmo de hash selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
            throw new InvalidOptionException("Algoritmo de hash selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
        }
    }

    /**
     * Verifica se um {@link AlgorithmIdentifier} é um identificador de
     * algoritmo de hash que pode ser utilizado na assinatura segundo a ICP-Brasil
     *
     * @param digestAlgorithmIdentifier um {@link AlgorithmIdentifier}
     * @return true para sucesso, false caso contrário
     */
    public static boolean isAccepted(AlgorithmIdentifier digestAlgorithmIdentifier)
    {
        // Only the OID string is compared and the parameters field is ignored, so an identifier is
        // accepted whether or not it carries an explicit NULL parameter. A null argument throws
        // NullPointerException.
        if (!digestAlgorithmIdentifier.getAlgorithm().getId().equals(
                DigestAlgorithms.SHA1Digest.getAlgorithm().getId())
                && !digestAlgorithmIdentifier.getAlgorithm().getId().equals(
                        DigestAlgorithms.SHA256Digest.getAlgorithm().getId())
                && !digestAlgorithmIdentifier.getAlgorithm().getId().equals(
                        DigestAlgorithms.SHA512Digest.getAlgorithm().getId()))
        {
            return false;
        }
        return true;
    }

    /**
     * Retorna um objeto {@link Digest} em função do algoritmo de hash que será
     * utilizado na verificação da assinatura.
     *
     * @param digestAlgorithmIdentifier um {@link AlgorithmIdentifier}
     * @return um objeto {@link Digest}
     * @throws InvalidOptionException caso o algoritmo de hash passado não seja
     * aceito na verificação de assinaturas na ICP-Brasil
     */
    public static Digest newDigest(AlgorithmIdentifier digestAlgorithmIdentifier)
            throws InvalidOptionException
    {
        if (digestAlgorithmIdentifier.getAlgorithm().getId().equals(
                DigestAlgorithms.SHA1Digest.getAlgorithm().getId()))
        {
            return new SHA1Digest();
        } else if (digestAlgorithmIdentifier.getAlgorithm().getId().equals(
                DigestAlgorithms.SHA256Digest.getAlgorithm().getId()))
        {
            return new SHA256Digest();
        } else if (digestAlgorithmIdentifier.getAlgorithm().getId().equals(
                DigestAlgorithms.SHA512Digest.getAlgorithm().getId()))
        {
            return new SHA512Digest();
        } else
        {
            // Reached only when newDigest is called directly with another OID; the constructor
            // checks isAccepted first.
            CMS.anomalies.add("Algoritmo de hash selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
            throw new InvalidOptionException("Algoritmo de hash selecionado n\u00e3o tem seu uso permitido pela ICP-Brasil");
        }
    }

    /**
     * Retorna o digest dos dados passados por parâmetro em função do algoritmo
     * de hash escolhido na instanciação da classe.
     *
     * @param data dados a serem processados
     * @return vetor de bytes com o hash digest dos dados
     */
    public byte[] getDigest(byte[] data)
    {
        // Any bytes already passed to update() on this instance are hashed together with data.
        // doFinal resets the wrapped digest, so the next call starts fresh. An empty array yields
        // the hash of empty input.
        digester.update(data, 0, data.length);
        // 20 bytes for SHA-1, 32 for SHA-256, 64 for SHA-512.
        byte[] digestData = new byte[digester.getDigestSize()];
        digester.doFinal(digestData, 0);
        return digestData;
    }

    /**
     * Retorna o identificador do algoritmo de hash utilizado no digest dos
     * dados
     *
     * @return um {@link AlgorithmIdentifier}
     */
    public AlgorithmIdentifier getAlgorithmID()
    {
        return digestAlgorithmIdentifier;
    }

    /**
     * Retorna o identificador do algoritmo de hash utilizado no digest dos
     * dados como string
     *
     * @return uma string com o nome do algoritmo de hash
     */
    @Override
    public String getAlgorithmName()
    {
        return digester.getAlgorithmName();
    }

    /**
     * Adiciona ao digest um byte.
     *
     * @param b byte a ser adicionado.
     */
    @Override
    public void update(byte b)
    {
        digester.update(b);
    }

    /**
     * Adiciona dados ao digest.
     *
     * @param in vetor de bytes com os dados a serem adicionados.
     * @param inOff índice inicial em in para ser usado na atualização.
     * @param len número de bytes a ser usado na atualização.
     */
    @Override
    public void update(byte[] in, int inOff, int len)
    {
        digester.update(in, inOff, len);
    }

    /**
     * Retorna o tamanho em bytes do hash utilizado no digest.
     *
     * @return um inteiro com o tamanho em bytes do hash.
     */
    @Override
    public int getDigestSize()
    {
        return digester.getDigestSize();
    }

    /**
     * Finaliza o digest e insere o hash resultante em out.
     *
     * @param out vetor de bytes a ser preenchido.
     * @param outOff índice inicial em out a partir do qual os dados sao
     * colocados.
     * @return o número de bytes colocados em out.
     */
    @Override
    public int doFinal(byte[] out, int outOff)
    {
        // out needs getDigestSize() free bytes from outOff; the wrapped digest is reset
        // afterwards.
        return digester.doFinal(out, outOff);
    }

    /**
     * Reinicia o digest. Mesmo efeito da instanciação.
     */
    @Override
    public void reset()
    {
        digester.reset();
    }
}
