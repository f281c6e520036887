/*
 * Loads a policy list (LPA) from a URL, then fetches and checks one signature policy chosen by
 * object identifier. getPolicy maps the identifier to a name, finds the matching LPA entry and
 * downloads the ASN.1 policy from that entry's URI. It keeps the policy only if validatePolicy
 * confirms the LPA's digest and that the current time lies in the signing period. The policy and
 * its URL are stored in fields that createSignaturePolicyIdentifier reads, so getPolicy must
 * succeed first.
 */
package renravel.icpbrasil.signatures.policy;

import renravel.icpbrasil.signatures.CMS;
import renravel.icpbrasil.signatures.Digester;
import renravel.icpbrasil.signatures.Exceptions.InvalidOptionException;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class Policy {

    private LPA lpa;
    /**
     * Set by getPolicy as soon as an LPA entry is found, even if the downloaded policy then fails
     * validation; pa is set only after validation passes.
     */
    private URL paUrl;
    private ASN1Sequence pa;

    public Policy(URL lpaUrl) throws Exception {

        lpaUrl.openConnection();
        // Reads only the first ASN.1 object of the stream; getInstance throws if that object is
        // not a sequence, and the stream is closed either way.
        try (ASN1InputStream lpaInputStream = new ASN1InputStream(lpaUrl.openStream())) {
            this.lpa = new LPA(ASN1Sequence.getInstance(lpaInputStream.readObject()));
        }

    }

    /**
     * Returns the validated policy, or null when the identifier has no LPA entry or the download
     * fails the hash or period check; network and decoding errors surface as IOException.
     */
    public ASN1Primitive getPolicy(ASN1ObjectIdentifier paId) throws IOException {

        ASN1Primitive pa;
        PolicyInfo policyInfo;

        policyInfo = this.inLPA(paId);

        if (policyInfo != null) {

            // The entry's ASN.1 policy URI octets become a String in the platform default charset
            // and then a URL; a malformed one throws MalformedURLException, which is an
            // IOException.
            URL paUrl = new URL(new String(policyInfo.getPoliciesURI().getAsn1PolicyURI().getOctets()));
            this.paUrl = paUrl;

            paUrl.openConnection();

            try (ASN1InputStream paInputStream = new ASN1InputStream(paUrl.openStream())) {
                pa = paInputStream.readObject();
            }
            // validatePolicy looks the policy up again by the identifier inside the downloaded
            // document, so the hash is checked against the LPA entry that document names.
            if (this.validatePolicy(pa) != null) {
                this.pa = ASN1Sequence.getInstance(pa);
                return pa;
            }

        }

        return null;

    }

    public ASN1Primitive validatePolicy(ASN1Primitive pa) {

        // The policy's own identifier sits at element 0 of the sequence at index 1 of the
        // top-level policy sequence.
        ASN1ObjectIdentifier paId = ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(pa).getObjectAt(1)).getObjectAt(0));
        PolicyInfo policyInfo = this.inLPA(paId);

        if (policyInfo != null) {
            if (this.validateHash(pa, policyInfo) && this.validatePeriod(ASN1Sequence.getInstance(pa))) {
                return pa;
            }
        }

        return null;
    }

    /**
     * Linear scan in LPA order that returns the first entry whose name equals getPaName's result;
     * an identifier unknown to getPaName gives null there, which matches no entry, so null is
     * returned.
     */
    public PolicyInfo inLPA(ASN1ObjectIdentifier paId) {

        String paName;
        ArrayList<PolicyInfo> policyInfos;
        PolicyInfo policyInfo = null;

        paName = PolicyObjectIdentifiers.getPaName(paId.getId());

        policyInfos = this.lpa.getPolicyInfos().getPolicyInfo();
        for (int i = 0; i < policyInfos.size(); i++) {
            policyInfo = policyInfos.get(i);
            if (policyInfo.getPolicyName().getString().equals(paName)) {
                return policyInfo;
            }
        }

        return null;
    }

    public boolean validatePeriod(ASN1Sequence sequenceInputPolicy) {

        ASN1Sequence signingPeriod;
        ASN1GeneralizedTime notBefore, notAfter;

        // The signing period is element 0 of element 4 of the sequence at index 1; both bounds
        // must be GeneralizedTime.
        signingPeriod = ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Sequence.getInstance(sequenceInputPolicy.getObjectAt(1)).getObjectAt(4)).getObjectAt(0));

        notBefore = ASN1GeneralizedTime.getInstance(signingPeriod.getObjectAt(0));
        notAfter = ASN1GeneralizedTime.getInstance(signingPeriod.getObjectAt(1));

        Date currentDate = new Date();
        try {
            // The bounds are inclusive: Date.before and Date.after are strict, so a current time
            // equal to notBefore or notAfter passes.
            if (currentDate.before(notBefore.getDate()) || currentDate.after(notAfter.getDate())) {
                return false;
            } else {
                return true;
            }

        } catch (ParseException ex) {
            CMS.anomalies.add("Erro ao validar validade da politica");
            throw new RuntimeException("Erro ao validar validade da politica", ex);
        }
    }

    public boolean validateHash(ASN1Primitive pa,
            PolicyInfo policyInfo) {

        AlgorithmIdentifier lpaAlgorithm;
        ASN1OctetString lpaPaDigest;
        ASN1OctetString paDigest = null;

        // The algorithm comes from the LPA entry, not from the downloaded policy, so the digest is
        // recomputed the way the LPA recorded it.
        lpaAlgorithm = policyInfo.getPoliciesDigest().getAsn1PolicyDigest().getHashAlgorithm();

        Digester digester;
        try {
            digester = new Digester(lpaAlgorithm);
            // Hashes the DER encoding of the parsed object and wraps the result as an octet string
            // so it can be compared with the LPA value.
            paDigest = new DEROctetString(digester.getDigest(pa.getEncoded("DER")));
        } catch (InvalidOptionException | IOException ex) {
            CMS.anomalies.add("Erro ao validar hash da politica");
            throw new RuntimeException("Erro ao validar hash da politica", ex);
        }

        lpaPaDigest = policyInfo.getPoliciesDigest().getAsn1PolicyDigest().getHashValue();
        if (lpaPaDigest.equals(paDigest)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Relies on getPolicy having stored pa and paUrl. A policy missing from the LPA, or failing
     * its hash or period check, is refused.
     */
    public SignaturePolicyIdentifier createSignaturePolicyIdentifier(ASN1ObjectIdentifier paId) {

        try {
            if (this.getPolicy(paId) == null) {
                CMS.anomalies.add("Politica ausente da LPA ou invalida");
                throw new RuntimeException("Politica ausente da LPA ou invalida");
            }
        } catch (IOException ex) {
            CMS.anomalies.add("Erro ao acessar ID da politica");
            throw new RuntimeException("Erro ao acessar ID da politica", ex);
        }

        SignaturePolicyIdentifierCreator spiCreator = new SignaturePolicyIdentifierCreator(pa, paUrl.toString());

        return spiCreator.build();

    }

}
