/*
 * Records one signature-level problem as an integer identifier plus an optional reference object.
 * A switch on the literal values 0 to 16, which mirror the public constants, turns the identifier
 * into a Portuguese message. Every anomaly reports level 1, whatever its identifier.
 */
package renravel.icpbrasil.cms.utils;

public class SignatureAnomaly {

    /**
     * Expected to be one of the constants below, but any int is accepted; values outside 0 to 16
     * fall through to a generic message.
     */
    int id;
    /**
     * Related object for the anomaly; null when built with the one-argument constructor.
     */
    Object reference;
    /**
     * The switch in getMessage matches these numbers as literals, not through the constant names,
     * so changing a value here requires the matching case to change too.
     */
    public static final int FAKE_SIGNATURE = 0;
    public static final int TIME_STAMP_ERROR = 1;
    public static final int TIME_STAMP_ANOMALY = 2;
    public static final int CERTIFICATE_NOT_FOUND = 3;
    public static final int CRL_NOT_FOUND = 4;
    public static final int SIGNATURE_AFTER_REVOKED = 5;
    public static final int SIGNE_DAY_FAULT = 6;
    public static final int SIGNATURE_AFTER_STAMP = 7;
    public static final int STAMP_AFTER_REVOKED = 8;
    public static final int POLICY_NOT_ICPBRASIL = 9;
    public static final int CONTAINS_UNSIGNED_ATTRIBUTE = 10;
    public static final int CONTENT_TYPE_NOT_BERDER = 11;
    public static final int DIGEST_ALG_NOT_ACCEPTED = 12;
    public static final int CERTIFICATE_ANOMALY = 13;
    public static final int SIGNATURE_NOT_BIT_STRING = 14;
    public static final int SIGNED_TIME_INVALID_FORMAT = 15;
    public static final int SIGNED_TIME_INVALID_CODE = 16;

    /**
     * The one-argument form leaves reference null, which getReference then returns.
     */
    public SignatureAnomaly(int id) {
        this.id = id;
        this.reference = null;
    }

    /**
     * The reference is stored as given, with no null check.
     */
    public SignatureAnomaly(int id, Object reference) {
        this.id = id;
        this.reference = reference;
    }

    public int getIdentifier() {
        return this.id;
    }

    public Object getReference() {
        return reference;
    }

    /**
     * Todas as anomalias de assinatura têm o mesmo nível.
     */
    public static int getLevel(SignatureAnomaly anomaly) {
        // The argument is never read, so passing null also returns 1.
        return 1;
    }

    /**
     * Delegates to the static form with itself, so both forms return 1.
     */
    public int getLevel() {
        return getLevel(this);
    }

    /**
     * Known identifiers yield the number, a spaced dash and a fixed text; for example, identifier
     * 5 gives a message starting "5 - Assinatura Digital".
     */
    public String getMessage() {
        switch (this.getIdentifier()) {
            case 0:
                return this.getIdentifier() +
                    " - Impossível Validar Certificado";
            case 1:
                return this.getIdentifier() +
                    " - Impossível Validar Atributo Não Assinado " +
                    "SignatureTimeStamp";
            case 2:
                return this.getIdentifier() +
                    " - O Atributo Não Assinado SignatureTimeStamp " +
                    "Não Obedece as Regulamentações da ICP-Brasil";
            case 3:
                return this.getIdentifier() +
                    " - O Certificado Digital Utilizado na Assinatura " +
                    "Digital Não Foi Encontrado";
            case 4:
                return this.getIdentifier() + " - A CRL Referente a Cadeia de " +
                    "Certificação do Certificado Digital Utilizado na " +
                    "Assinatura Digital Não Foi Encontrada";
            case 5:
                return this.getIdentifier() + " - Assinatura Digital " +
                    "Efetuada Após a Revogação do Certificado " +
                    "Digital Pertinente";
            case 6:
                return this.getIdentifier() + " - Impossível Obter " +
                    "Data da Efetuação da Assinatura Digital Pertinente";
            case 7:
                return this.getIdentifier() + " - Assinatura Digital " +
                    "Efetuada Após Efetuação do Carimbo de Tempo de Assinatura";
            case 8:
                return this.getIdentifier() + " - Carimbo de Tempo de " +
                    "Assinatura Efetuado Após Data de Revogação do Certificado " +
                    "Digital Pertinente";
            case 9:
                return this.getIdentifier() + " - Politica de Assinatura " +
                    "Utilizada Não é Regulamentada Pela ICP-Brasil";
            case 10:
                return this.getIdentifier() +
                    " - Assinatura AD-RB Possui Atributos Não Assinados";
            case 11:
                return this.getIdentifier() +
                    " - Codificação do Documento Assinado Não é BER Nem DER";
            case 12:
                return this.getIdentifier() +
                    " - Algoritmo de Hash Não é Permitido Pela ICP-Brasil";
            case 13:
                return this.getIdentifier() +
                    " - Anomalia no Certificado Digital Pertinente";
            case 14:
                return this.getIdentifier() +
                    " - Conteúdo do Campo signature Não é OCTET STRING";
            case 15:
                return this.getIdentifier() +
                    " - Formato Inválido do Atributo Assinado SigningTime";
            case 16:
                return this.getIdentifier() +
                    " - Valor do Atributo Assinado SigningTime Invalido";
        }
        // Reached for any identifier without a case, such as 42, giving "Anomalia na Assinatura
        // 42" with no dash.
        return "Anomalia na Assinatura " + this.getIdentifier();
    }
}
