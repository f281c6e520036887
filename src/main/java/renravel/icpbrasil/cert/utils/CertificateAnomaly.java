package renravel.icpbrasil.cert.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * This class describes a generic problem with an X509 Digital Certificate.
 *
 * A reference MUST be any object, in anomalies that this concept fits, to store information
 * about the anomaly.
 *
 */
public class CertificateAnomaly {

    /**
     * Expected to be one of the constants below. Any other value gives the message "NULL" and
     * level 1.
     */
    int id;
    /**
     * The required type depends on id. EXPIRED needs a Date. JURIDIC_SUBJECT_ALT_NAME_FAULT,
     * CNPJ_INVALID and CPF_INVALID need a non-null reference, because getMessage calls its
     * toString.
     */
    Object reference;

    /**
     * The certificate does not have any valid Policy
     */
    public static final int POLICY_NOT_ICPBRASIL = 0;
    /**
     * The certificate is mislead by a correspondent Policy
     */
    public static final int POLICY_NOT_ICPBRASIL_TYPE = 1;
    /**
     * notAfter is before notBefore
     */
    public static final int NOTBEFORE_AFTER_NOTBEGIN = 2;
    /**
     * The certificate is expired
     */
    public static final int EXPIRED = 3;
    /**
     * The certificate is not yet valid (notBefore after current time)
     */
    public static final int NOT_VALID_YET = 4;
    /**
     * The certificate's basic constraint extension should not be marked critical.
     */
    public static final int BASIC_CONSTRAINTS_IS_CRITICAL = 5;
    /**
     * The certificate's extended key usage extension should be marked critical.
     */
    public static final int EXTENDED_KEY_USAGE_NOT_CRITICAL = 6;
    /**
     * The certificate's key usage extension should be marked critical.
     */
    public static final int KEY_USAGE_NOT_CRITICAL = 7;
    /**
     * The CRL Distribution Point extension should not be marked critical.
     */
    public static final int CRL_DIST_POINT_IS_CRITICAL = 8;
    /**
     * The Subject Alternative Name extension should not be marked critical.
     */
    public static final int SUBJECT_ALT_NAME_IS_CRITICAL = 9;
    /**
     * The validation was not finished !
     */
    public static final int VALIDATION_INCOMPLETE = 10;
    /**
     * Falta dados de Pessoa Fisica+
     */
    public static final int FISIC_SUBJECT_ALT_NAME_FAULT = 11;
    /**
     * Falta dados de Pessoa Juridica
     */
    public static final int JURIDIC_SUBJECT_ALT_NAME_FAULT = 12;
    /**
     * CNPJ inválido
     */
    public static final int CNPJ_INVALID = 13;
    /**
     * CPF inválido
     */
    public static final int CPF_INVALID = 14;
    /**
     * Data de Nascimento incorreta
     */
    public static final int BIRTH_DATE_INVALID = 15;
    /**
     * SubjectAlternativeName incorreto
     */
    public static final int SUBJECT_ALT_NAME_FORMAT_INVALID = 16;
    /**
     * Certificate duration is bigger than the certified Authority
     */
    public static final int DURATION_INCOMPATIBLE = 17;
    /**
     * Unknown hash algorithm
     */
    public static final int HASH_ALGORITHM_INCOMPATIBLE = 18;
    /**
     * Unknown cipher algorithm
     */
    public static final int CYPHER_ALGORITHM_INCOMPATIBLE = 19;
    /**
     * RSA length is lower than required
     */
    public static final int KEY_LENGTH_INCOMPATIBLE = 20;
    /**
     * The certificate's key uses are impossible (Policy Incompatible)
     */
    public static final int KEY_USAGE_INCOMPATIBLE = 21;
    /**
     * The certificate's extended key usage has invalid field
     */
    public static final int EXTENDED_KEY_USAGE_FAULT = 22;
    /**
     * The certificate's extended key usage is impossible (Policy Incompatible)
     */
    public static final int EXTENDED_KEY_USAGE_INCOMPATIBLE = 23;
    /**
     * The certificate's path length is Incompatible with CA
     */
    public static final int PATH_LENGTH_INCOMPATIBLE = 24;
    /**
     * The certificate's Basic Constraint and Key Usage does not allow signatures
     */
    public static final int IS_CA_INCOMPATIBLE = 25;
    /**
     * The certificate's Authority returns an error to give the public key Authorities
     */
    public static final int CHAIN_NOT_FOUND = 26;
    /**
     * The certificate's Authority returns an error to give the Last LCR
     */
    public static final int CRL_NOT_FOUND = 27;
    /**
     * There is a missing Authority in the hierarchy
     */
    public static final int CHAIN_INCOMPLETE = 28;
    /**
     * The certificate signature is found in a valid and current CRL
     */
    public static final int REVOKED = 29;
    /**
     * The LCR was alredy expired or the CA signed the LCR with his public key (for sure fake)
     */
    public static final int FAKE_CRL = 30;
    /**
     * The subject names are identical and the keys are same/similar (for sure fake)
     */
    public static final int FAKE_CERTIFICATE = 31;
    /**
     * The EMISSOR of the certificate is nesting an identical certificate (for sure fake)
     */
    public static final int NESTING_PROBLEM = 32;
    /**
     * The Certified Authority has anomalies
     */
    public static final int ANOMALY_IN_CA = 33;
    /**
     * The Root Certified Authority does not belong to ICP-BRASIL
     */
    public static final int ROOT_NOT_ICPBRASIL = 34;
    /**
     * The subjectAlternativeName has a character that is not allowed by ICP Brasil
     */
    public static final int INVALID_SPECIAL_CHARACTER = 35;
    /**
     * Creates the structure given an ID and optionaly a reference.
     * @param id the ID of the anomaly
     * @param ref optional reference of the object
     */
    public CertificateAnomaly(int id,Object ref){
        this.id = id;
        reference = ref;
    }

    /**
     * Creates the structure just with an ID. The reference stays NULL.
     * @param id the ID of the anomaly
     */
    public CertificateAnomaly(int id){
        // With this constructor, getMessage and toString throw NullPointerException for ids 12, 13
        // and 14, and fail for EXPIRED.
        this.id = id;
        reference = null;
    }

    /**
     * Generates the internal message of the anomaly.
     * @return the message
     */
    public String getMessage(){
        return getMessage(this);
    }

    /**
     * Return the level of the anomaly (1 - Simple Anomaly| 2 - Critical Anomaly)
     * @return the level of the anomaly
     */
    public int getLevel(){
        // The level depends only on id, never on the reference.
        return getLevel(id);
    }

    /**
     * Returns the ID of the anomaly. (0 - 35 Number)
     * @return the ID of the anomaly
     */
    public int getIdentifier(){
        return id;
    }

    /**
     * Returns an object refered to the anomaly. That is used when the code needs to access
     * more resources that are not represented by the ID of the anomaly. This reference could
     * be anything, depending on the ID.
     * @return an object refered
     */
    public Object getReference(){
        return reference;
    }

    /**
     * Generates a default message given an CertificateAnomaly anomaly.
     * Normally used to generate the message of the object itself.
     *
     * @param anomaly the anomaly to describe
     * @return the internal message of the anomaly.
     */
    public static String getMessage(CertificateAnomaly anomaly){
        String tmp;
        // Each id maps to a fixed text. Only ids 3, 12, 13 and 14 read the reference.
        switch(anomaly.id){
            case POLICY_NOT_ICPBRASIL:
                return "Politica não pertence a ICP-Brasil";
            case POLICY_NOT_ICPBRASIL_TYPE:
                return "Politica não tem um tipo especifico na ICP-Brasil";
            case NOTBEFORE_AFTER_NOTBEGIN:
                return "Duração invalida";
            case EXPIRED:
                // Casts the reference to Date. A non-Date reference throws ClassCastException, and
                // a null one fails in format.
                tmp = new SimpleDateFormat("dd/MM/yyyy").
                        format((Date)anomaly.getReference());
                return "Certificado Expirado (" + tmp + ")";
            case NOT_VALID_YET:
                return "Certificado ainda não valido";
            case BASIC_CONSTRAINTS_IS_CRITICAL:
                return "O campo de Restrições basicas está como critico";
            case EXTENDED_KEY_USAGE_NOT_CRITICAL:
                return "O campo de Extensões de uso da chave está como não critico";
            case KEY_USAGE_NOT_CRITICAL:
                return "O campo de uso da chave está como não critico";
            case CRL_DIST_POINT_IS_CRITICAL:
                return "O campo de ponto de distribuição de CRL está como critico";
            case SUBJECT_ALT_NAME_IS_CRITICAL:
                return "O campo de nomes alternativos do usuario está como critico";
            case VALIDATION_INCOMPLETE:
                return "Validação Incompleta!";
            case FISIC_SUBJECT_ALT_NAME_FAULT:
                return "Falta dados de Pessoa Fisica+";
            case JURIDIC_SUBJECT_ALT_NAME_FAULT:
                // These three cases concatenate reference.toString(), so a null reference throws
                // NullPointerException.
                return "Falta dados de Pessoa Juridica"+anomaly.getReference().toString();
            case CNPJ_INVALID:
                return "CNPJ invalido"+anomaly.getReference().toString();
            case CPF_INVALID:
                return "CPF inválido "+anomaly.getReference().toString();
            case BIRTH_DATE_INVALID:
                return "Data de nscimento Invalida";
            case SUBJECT_ALT_NAME_FORMAT_INVALID:
                return "Formato de escrita fora do padrão";
            case DURATION_INCOMPATIBLE:
                return "A duração está fora do padrão";
            case HASH_ALGORITHM_INCOMPATIBLE:
                return "Algoritmo de HASH Incompativel";
            case CYPHER_ALGORITHM_INCOMPATIBLE:
                return "Algoritimo de cifragem Incompativel";
            // These ids have no text of their own and report only the number, e.g. "ID : 20".
            case KEY_LENGTH_INCOMPATIBLE:
            case KEY_USAGE_INCOMPATIBLE:
            case EXTENDED_KEY_USAGE_FAULT:
            case EXTENDED_KEY_USAGE_INCOMPATIBLE:
            case PATH_LENGTH_INCOMPATIBLE:
            case IS_CA_INCOMPATIBLE:
            case CHAIN_NOT_FOUND:
            case CHAIN_INCOMPLETE:
                return "ID : "+anomaly.getIdentifier();
            case CRL_NOT_FOUND:
                return "LCR não Encontrada";
            case REVOKED:
                return "Certificato revogado";
            case FAKE_CRL:
                return "CRL Falsa (Assiantura Invalida)";
            case FAKE_CERTIFICATE:
                return "Ceritificado Falso (Assinatura Invalida)";
            case NESTING_PROBLEM:
                // Appends the id, not the reference, giving "Emissão equivocada : 32".
                return "Emissão equivocada : "+anomaly.getIdentifier();
            case ANOMALY_IN_CA:
                return "Autoridade Certificadora possui anomalias";
            case ROOT_NOT_ICPBRASIL:
                return "Autoridade Certificadora Raiz não pertence a ICP-Brasil";
            case INVALID_SPECIAL_CHARACTER:
                return "Caractere Especial Invalido";
            // Unknown ids return the literal text "NULL", never a null String.
            default :
                return "NULL";
        }
    }

    /**
     * Indicates what level of severity is that anomaly
     * @param id the id of the anomaly
     * @return 1 for normal anomaly, 2 for critical anomalies
     */
    public static int getLevel(int id){
        // Only these five ids are critical. Every other id, unknown ones included, falls through
        // to 1, so a new critical id needs a case here.
        switch(id){
            case EXPIRED:
            case REVOKED:
            case CPF_INVALID:
            case CNPJ_INVALID:
            case FAKE_CERTIFICATE:

                return 2;
        }
        return 1;
    }

    @Override
    public String toString(){
        String s = "CertificateAnomaly {";
        s += "id = "+id + ", level = " + getLevel();
        s += " , message = " + getMessage() + ", reference = ";
        s += reference == null ? "NULL" : reference.toString();
        s += "}";
        return s;
    }
}
