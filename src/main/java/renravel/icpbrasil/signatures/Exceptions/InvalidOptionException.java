package renravel.icpbrasil.signatures.Exceptions;

/**
 * Opcao invalida de assinatura: politica, algoritmo, codificacao ou operacao nao aceitos.
 * Unchecked, since the CMS constructor and isSameDocument throw it without a throws clause.
 */
public class InvalidOptionException extends RuntimeException {

    /**
     * Carries only a message; catchers get no underlying cause.
     */
    public InvalidOptionException(String message) {
        super(message);
    }
}
