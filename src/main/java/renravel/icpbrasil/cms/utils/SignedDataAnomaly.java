/*
 * Records one problem found in the CMS signed-data structure as an identifier and an optional
 * reference. Identifiers 0 to 7 map to Portuguese messages and to a severity level.
 */
package renravel.icpbrasil.cms.utils;

public class SignedDataAnomaly {

    /**
     * getLevel and getMessage switch on these values as literals, so renumbering a constant must
     * be matched in both switches.
     */
    public static final int SIGNATURE_ANOMALY = 0;
    public static final int VARIED_SIGNATURES = 1;
    public static final int SIGNED_DATA_CONTENT_NOT_DATA = 2;
    public static final int DIGEST_ALGORITHM_IDENTIFIERS_FAIL = 3;
    public static final int ENCAPSULATED_CONTENT_INFO_FAIL = 4;
    public static final int FAULT_DIGEST_ALGORITHM_IDENTIFIER = 5;
    public static final int SIGNERS_INFOS_FAIL = 6;
    public static final int SIGNER_INFO_FAIL = 7;
    int identifier;
    Object reference;

    public SignedDataAnomaly(int identifier, Object reference) {
        this.identifier = identifier;
        this.reference = reference;
    }

    public SignedDataAnomaly(int identifier) {
        this.identifier = identifier;
        this.reference = null;
    }

    /**
     * Only SIGNATURE_ANOMALY (0) is level 1; every other identifier, including unknown ones, is
     * level 0.
     */
    public int getLevel() {
        switch (identifier) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Messages are the identifier, " - " and a fixed text; for example, 1 gives "1 - O Documento
     * Assinado Possui Mais de Uma Assinatura".
     */
    public String getMessage() {
        switch (identifier) {
            case 0:
                return identifier + " - O Documento Assinado Possui Anomalias";
            case 1:
                return identifier +
                    " - O Documento Assinado Possui Mais de Uma Assinatura";
            case 2:
                return identifier +
                    " - O Campo eContentType não é do tipo id-data";
            case 3:
                return identifier +
                    " - Impossível Validar campo digestAlgorithms";
            case 4:
                return identifier +
                    " - Impossível Validar campo encapContentInfo";
            case 5:
                return identifier +
                    " - Algorimo de Hash Utilizado em Uma ou Mais Assinaturas " +
                    "Não Consta no Campo digestAlgorithms";
            case 6:
                return identifier +
                    " - Impossível Validar campo signerInfos";
            case 7:
                return identifier +
                    " - Impossível Validar um ou mais campos signerInfo";
        }
        // Unlike the known cases, this fallback omits the identifier.
        return "Anomalia Desconhecida";
    }
}
