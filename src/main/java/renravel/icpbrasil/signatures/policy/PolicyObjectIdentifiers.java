/*
 * Maps between policy object identifiers in dotted form, their alias names, their full policy
 * names and a numeric level. getPaName supplies the string that Policy.inLPA matches against each
 * LPA entry's policyName, so that text must equal the LPA's name exactly. Each lookup is a switch
 * on string literals with twenty cases in five groups of four. For any other input the first three
 * methods return null, while getPolicyLevel throws.
 */
package renravel.icpbrasil.signatures.policy;

import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class PolicyObjectIdentifiers {

    /**
     * These are public, mutable strings, but the lookup methods below switch on their own
     * literals, not on these fields, so changing a field here does not change what those methods
     * return.
     */
    public static String PA_AD_RB = "2.16.76.1.7.1.1.1";
    /**
     * Each group holds four identifiers: the group prefix followed by .1, .1.1, .2 and .2.1,
     * matching the bare, v1_1, v2_0 and v2_1 names.
     */
    public static String PA_AD_RB_v1_1 = "2.16.76.1.7.1.1.1.1";
    public static String PA_AD_RB_v2_0 = "2.16.76.1.7.1.1.2";
    public static String PA_AD_RB_v2_1 = "2.16.76.1.7.1.1.2.1";

    /**
     * The group is set by the arc right after 2.16.76.1.7.1: 1 for PA_AD_RB, 2 here for PA_AD_RT,
     * then 3, 4 and 5 for the groups below; getPolicyLevel returns that arc as the level.
     */
    public static String PA_AD_RT = "2.16.76.1.7.1.2.1";
    public static String PA_AD_RT_v1_1 = "2.16.76.1.7.1.2.1.1";
    public static String PA_AD_RT_v2_0 = "2.16.76.1.7.1.2.2";
    public static String PA_AD_RT_v2_1 = "2.16.76.1.7.1.2.2.1";

    public static String PA_AD_RV = "2.16.76.1.7.1.3.1";
    public static String PA_AD_RV_v1_1 = "2.16.76.1.7.1.3.1.1";
    public static String PA_AD_RV_v2_0 = "2.16.76.1.7.1.3.2";
    public static String PA_AD_RV_v2_1 = "2.16.76.1.7.1.3.2.1";

    public static String PA_AD_RC = "2.16.76.1.7.1.4.1";
    public static String PA_AD_RC_v1_1 = "2.16.76.1.7.1.4.1.1";
    public static String PA_AD_RC_v2_0 = "2.16.76.1.7.1.4.2";
    public static String PA_AD_RC_v2_1 = "2.16.76.1.7.1.4.2.1";

    public static String PA_AD_RA = "2.16.76.1.7.1.5.1";
    public static String PA_AD_RA_v1_1 = "2.16.76.1.7.1.5.1.1";
    public static String PA_AD_RA_v2_0 = "2.16.76.1.7.1.5.2";
    public static String PA_AD_RA_v2_1 = "2.16.76.1.7.1.5.2.1";

    /**
     * All fields and methods are static, so an instance carries nothing.
     */
    public PolicyObjectIdentifiers() {

    }

    /**
     * Wraps the dotted string in a BouncyCastle ASN1ObjectIdentifier without checking it against
     * the twenty known identifiers.
     */
    public static ASN1ObjectIdentifier getObjectIdentifier(String paId) {
        return new ASN1ObjectIdentifier(paId);
    }

    /**
     * Returns the constant name whose value equals paId; for example, 2.16.76.1.7.1.3.2 gives
     * PA_AD_RV_v2_0. An unknown identifier gives null, and a null argument throws
     * NullPointerException from the switch.
     */
    public static String getPaAlias(String paId) {
        switch (paId) {
            case "2.16.76.1.7.1.1.1":
                return "PA_AD_RB";
            case "2.16.76.1.7.1.1.1.1":
                return "PA_AD_RB_v1_1";
            case "2.16.76.1.7.1.1.2":
                return "PA_AD_RB_v2_0";
            case "2.16.76.1.7.1.1.2.1":
                return "PA_AD_RB_v2_1";
            case "2.16.76.1.7.1.2.1":
                return "PA_AD_RT";
            case "2.16.76.1.7.1.2.1.1":
                return "PA_AD_RT_v1_1";
            case "2.16.76.1.7.1.2.2":
                return "PA_AD_RT_v2_0";
            case "2.16.76.1.7.1.2.2.1":
                return "PA_AD_RT_v2_1";
            case "2.16.76.1.7.1.3.1":
                return "PA_AD_RV";
            case "2.16.76.1.7.1.3.1.1":
                return "PA_AD_RV_v1_1";
            case "2.16.76.1.7.1.3.2":
                return "PA_AD_RV_v2_0";
            case "2.16.76.1.7.1.3.2.1":
                return "PA_AD_RV_v2_1";
            case "2.16.76.1.7.1.4.1":
                return "PA_AD_RC";
            case "2.16.76.1.7.1.4.1.1":
                return "PA_AD_RC_v1_1";
            case "2.16.76.1.7.1.4.2":
                return "PA_AD_RC_v2_0";
            case "2.16.76.1.7.1.4.2.1":
                return "PA_AD_RC_v2_1";
            case "2.16.76.1.7.1.5.1":
                return "PA_AD_RA";
            case "2.16.76.1.7.1.5.1.1":
                return "PA_AD_RA_v1_1";
            case "2.16.76.1.7.1.5.2":
                return "PA_AD_RA_v2_0";
            case "2.16.76.1.7.1.5.2.1":
                return "PA_AD_RA_v2_1";
        }
        // Reached only when no case matched, which includes an empty string.
        return null;
    }

    /**
     * Returns the full policy name for an identifier; for example, 2.16.76.1.7.1.2.2.1 gives the
     * REFERENCIA DO TEMPO name, versao 2.1. Policy.inLPA compares this with String.equals, so
     * spelling, case and punctuation must match the LPA entry character for character.
     */
    public static String getPaName(String paId) {
        switch (paId) {
            case "2.16.76.1.7.1.1.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA BASICA NO FORMATO CMS, versao 1.0";
            case "2.16.76.1.7.1.1.1.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA BASICA NO FORMATO CMS, versao 1.1";
            case "2.16.76.1.7.1.1.2":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA BASICA NO FORMATO CMS, versao 2.0";
            case "2.16.76.1.7.1.1.2.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA BASICA NO FORMATO CMS, versao 2.1";
            case "2.16.76.1.7.1.2.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA DO TEMPO NO FORMATO CMS, versao 1.0";
            case "2.16.76.1.7.1.2.1.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA DO TEMPO NO FORMATO CMS, versao 1.1";
            case "2.16.76.1.7.1.2.2":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA DO TEMPO NO FORMATO CMS, versao 2.0";
            case "2.16.76.1.7.1.2.2.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIA DO TEMPO NO FORMATO CMS, versao 2.1";
            case "2.16.76.1.7.1.3.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA VALIDACAO NO FORMATO CMS, versao 1.0";
            case "2.16.76.1.7.1.3.1.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA VALIDACAO NO FORMATO CMS, versao 1.1";
            case "2.16.76.1.7.1.3.2":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA VALIDACAO NO FORMATO CMS, versao 2.0";
            case "2.16.76.1.7.1.3.2.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA VALIDACAO NO FORMATO CMS, versao 2.1";
            case "2.16.76.1.7.1.4.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS COMPLETAS NO FORMATO CMS, versao 1.0";
            case "2.16.76.1.7.1.4.1.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS COMPLETAS NO FORMATO CMS, versao 1.1";
            case "2.16.76.1.7.1.4.2":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS COMPLETAS NO FORMATO CMS, versao 2.0";
            case "2.16.76.1.7.1.4.2.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS COMPLETAS NO FORMATO CMS, versao 2.1";
            case "2.16.76.1.7.1.5.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA ARQUIVAMENTO NO FORMATO CMS, versao 1.0";
            case "2.16.76.1.7.1.5.1.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA ARQUIVAMENTO NO FORMATO CMS, versao 1.1";
            case "2.16.76.1.7.1.5.2":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA ARQUIVAMENTO NO FORMATO CMS, versao 2.0";
            case "2.16.76.1.7.1.5.2.1":
                return "POLITICA ICP-BRASIL PARA ASSINATURA DIGITAL COM REFERENCIAS PARA ARQUIVAMENTO NO FORMATO CMS, versao 2.1";
        }
        // An unknown identifier yields null here, which makes Policy.inLPA find no entry and
        // getPolicy return null.
        return null;
    }

    /**
     * Inverse of getPaAlias: maps an alias back to its dotted identifier, for example
     * PA_AD_RC_v1_1 to 2.16.76.1.7.1.4.1.1. The match is case-sensitive, so pa_ad_rc returns null.
     */
    public static String getPaId(String paAlias) {
        switch (paAlias) {
            case "PA_AD_RB":
                return "2.16.76.1.7.1.1.1";
            case "PA_AD_RB_v1_1":
                return "2.16.76.1.7.1.1.1.1";
            case "PA_AD_RB_v2_0":
                return "2.16.76.1.7.1.1.2";
            case "PA_AD_RB_v2_1":
                return "2.16.76.1.7.1.1.2.1";
            case "PA_AD_RT":
                return "2.16.76.1.7.1.2.1";
            case "PA_AD_RT_v1_1":
                return "2.16.76.1.7.1.2.1.1";
            case "PA_AD_RT_v2_0":
                return "2.16.76.1.7.1.2.2";
            case "PA_AD_RT_v2_1":
                return "2.16.76.1.7.1.2.2.1";
            case "PA_AD_RV":
                return "2.16.76.1.7.1.3.1";
            case "PA_AD_RV_v1_1":
                return "2.16.76.1.7.1.3.1.1";
            case "PA_AD_RV_v2_0":
                return "2.16.76.1.7.1.3.2";
            case "PA_AD_RV_v2_1":
                return "2.16.76.1.7.1.3.2.1";
            case "PA_AD_RC":
                return "2.16.76.1.7.1.4.1";
            case "PA_AD_RC_v1_1":
                return "2.16.76.1.7.1.4.1.1";
            case "PA_AD_RC_v2_0":
                return "2.16.76.1.7.1.4.2";
            case "PA_AD_RC_v2_1":
                return "2.16.76.1.7.1.4.2.1";
            case "PA_AD_RA":
                return "2.16.76.1.7.1.5.1";
            case "PA_AD_RA_v1_1":
                return "2.16.76.1.7.1.5.1.1";
            case "PA_AD_RA_v2_0":
                return "2.16.76.1.7.1.5.2";
            case "PA_AD_RA_v2_1":
                return "2.16.76.1.7.1.5.2.1";
        }
        // Callers must check for null before passing the result on to getObjectIdentifier.
        return null;
    }

    /**
     * Places the twenty identifiers into levels 1 to 5 by the arc after 2.16.76.1.7.1, ignoring
     * the version arcs. For example, 2.16.76.1.7.1.4.2.1 falls in the fourth case group and
     * returns 4.
     */
    public static int getPolicyLevel(ASN1ObjectIdentifier paId) throws InvalidOptionException {
        // getId gives the dotted string; a null paId throws NullPointerException before any case
        // is tried.
        switch (paId.getId()) {
            case "2.16.76.1.7.1.1.1":
            case "2.16.76.1.7.1.1.1.1":
            case "2.16.76.1.7.1.1.2":
            case "2.16.76.1.7.1.1.2.1":
                return 1;
            case "2.16.76.1.7.1.2.1":
            case "2.16.76.1.7.1.2.1.1":
            case "2.16.76.1.7.1.2.2":
            case "2.16.76.1.7.1.2.2.1":
                return 2;
            case "2.16.76.1.7.1.3.1":
            case "2.16.76.1.7.1.3.1.1":
            case "2.16.76.1.7.1.3.2":
            case "2.16.76.1.7.1.3.2.1":
                return 3;
            case "2.16.76.1.7.1.4.1":
            case "2.16.76.1.7.1.4.1.1":
            case "2.16.76.1.7.1.4.2":
            case "2.16.76.1.7.1.4.2.1":
                return 4;
            case "2.16.76.1.7.1.5.1":
            case "2.16.76.1.7.1.5.1.1":
            case "2.16.76.1.7.1.5.2":
            case "2.16.76.1.7.1.5.2.1":
                return 5;
        }
        // Unlike the other lookups, this one does not return null. It first records the message in
        // the shared CMS.anomalies collection, then throws the checked InvalidOptionException,
        // which callers must declare or catch.
        CMS.anomalies.add("ID da politica invalido");
        throw new InvalidOptionException("ID da politica invalido");
    }
    
}
