/*
 * Holds a signing window read from an ASN.1 sequence, exposing its start and end GeneralizedTime
 * values and the source sequence.
 */
package renravel.icpbrasil.signatures.policy;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Estrutura que armazena os períodos de assinaturas.
 */
public class SigningPeriod {

    private ASN1Sequence signingPeriod;
    private ASN1GeneralizedTime notBefore;
    private ASN1GeneralizedTime notAfter;

    /**
     * Parsing is eager: element 0 becomes notBefore and element 1 notAfter, so a shorter sequence
     * or a non-time element fails here rather than in a getter.
     */
    public SigningPeriod(ASN1Sequence signingPeriod){
        this.signingPeriod = signingPeriod;
        notBefore = ASN1GeneralizedTime.getInstance(signingPeriod.getObjectAt(0));
        notAfter = ASN1GeneralizedTime.getInstance(signingPeriod.getObjectAt(1));
    }

    public ASN1GeneralizedTime getNotAfter() {
        return notAfter;
    }

    public ASN1GeneralizedTime getNotBefore() {
        return notBefore;
    }

    public ASN1Sequence getSigningPeriod() {
        return signingPeriod;
    }    
}
