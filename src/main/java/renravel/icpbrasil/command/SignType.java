/*
 * Lists the AD-RB, AD-RT, AD-RV, AD-RC and AD-RA signature types in versions 1.0, 1.1, 2.0 and
 * 2.1, binding each to a policy object identifier string from PolicyObjectIdentifiers. The string
 * is turned into a Bouncy Castle ASN1ObjectIdentifier once, when the constant is created, and
 * getPolicy hands it out, while toString gives a display label.
 */
package renravel.icpbrasil.command;

import renravel.icpbrasil.signatures.policy.PolicyObjectIdentifiers;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public enum SignType {

    /**
     * Constant names follow family, major and minor version: ADRT2V1 uses PA_AD_RT_v2_1 and prints
     * "AD-RT 2.1v", while the 1.0 constants use the unsuffixed identifier and print just the
     * family, such as "AD-RT".
     */
    ADRB1V0(PolicyObjectIdentifiers.PA_AD_RB) {

        @Override
        public String toString() {
            return "AD-RB";
        }
    },
    ADRB1V1(PolicyObjectIdentifiers.PA_AD_RB_v1_1) {

        @Override
        public String toString() {
            return "AD-RB 1.1v";
        }
    },
    ADRB2V0(PolicyObjectIdentifiers.PA_AD_RB_v2_0) {

        @Override
        public String toString() {
            return "AD-RB 2.0v";
        }
    },
    ADRB2V1(PolicyObjectIdentifiers.PA_AD_RB_v2_1) {

        @Override
        public String toString() {
            return "AD-RB 2.1v";
        }
    },
    ADRT1V0(PolicyObjectIdentifiers.PA_AD_RT) {

        @Override
        public String toString() {
            return "AD-RT";
        }
    },
    ADRT1V1(PolicyObjectIdentifiers.PA_AD_RT_v1_1) {

        @Override
        public String toString() {
            return "AD-RT 1.1v";
        }
    },
    ADRT2V0(PolicyObjectIdentifiers.PA_AD_RT_v2_0) {

        @Override
        public String toString() {
            return "AD-RT 2.0v";
        }
    },
    ADRT2V1(PolicyObjectIdentifiers.PA_AD_RT_v2_1) {

        @Override
        public String toString() {
            return "AD-RT 2.1v";
        }
    },
    ADRV1V0(PolicyObjectIdentifiers.PA_AD_RV) {

        @Override
        public String toString() {
            return "AD-RV";
        }
    },
    ADRV1V1(PolicyObjectIdentifiers.PA_AD_RV_v1_1) {

        @Override
        public String toString() {
            return "AD-RV 1.1v";
        }
    },
    ADRV2V0(PolicyObjectIdentifiers.PA_AD_RV_v2_0) {

        @Override
        public String toString() {
            return "AD-RV 2.0v";
        }
    },
    ADRV2V1(PolicyObjectIdentifiers.PA_AD_RV_v2_1) {

        @Override
        public String toString() {
            return "AD-RV 2.1v";
        }
    },
    ADRC1V0(PolicyObjectIdentifiers.PA_AD_RC) {

        @Override
        public String toString() {
            return "AD-RC";
        }
    },
    ADRC1V1(PolicyObjectIdentifiers.PA_AD_RC_v1_1) {

        @Override
        public String toString() {
            return "AD-RC 1.1v";
        }
    },
    ADRC2V0(PolicyObjectIdentifiers.PA_AD_RC_v2_0) {

        @Override
        public String toString() {
            return "AD-RC 2.0v";
        }
    },
    ADRC2V1(PolicyObjectIdentifiers.PA_AD_RC_v2_1) {

        @Override
        public String toString() {
            return "AD-RC 2.1v";
        }
    },
    ADRA1V0(PolicyObjectIdentifiers.PA_AD_RA) {

        @Override
        public String toString() {
            return "AD-RA";
        }
    },
    ADRA1V1(PolicyObjectIdentifiers.PA_AD_RA_v1_1) {

        @Override
        public String toString() {
            return "AD-RA";
        }
    },
    ADRA2V0(PolicyObjectIdentifiers.PA_AD_RA_v2_0) {

        @Override
        public String toString() {
            return "AD-RA";
        }
    },
    ADRA2V1(PolicyObjectIdentifiers.PA_AD_RA_v2_1) {

        @Override
        public String toString() {
            return "AD-RA";
        }
    };
    /**
     * Set once per constant in the constructor; nothing else in the enum assigns it.
     */
    private ASN1ObjectIdentifier policy;

    /**
     * A malformed identifier string makes ASN1ObjectIdentifier throw IllegalArgumentException;
     * because this runs while the enum class initializes, the first use of SignType would then
     * fail with ExceptionInInitializerError.
     */
    SignType(String policy) {
        this.policy = new ASN1ObjectIdentifier(policy);
    }

    /**
     * Returns the same object on every call, so all callers share one instance per constant.
     */
    public ASN1ObjectIdentifier getPolicy() {
        return this.policy;
    }
}
