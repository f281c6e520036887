/*
 * Holds the two parts of an otherName, the type OID and the tagged value, read from positions 0
 * and 1 of a sequence. The two factories differ only in the sequence class they accept.
 */
package renravel.icpbrasil.cert.utils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

public class OtherName {
    ASN1ObjectIdentifier type_id;
    ASN1TaggedObject value;
    public static OtherName getInstance(DERSequence derSequence) {
        OtherName on = new OtherName();
        // Elements of any other type fail with ClassCastException; the sequence is not checked in
        // any other way.
        on.type_id = (ASN1ObjectIdentifier)derSequence.getObjectAt(0);
        on.value = (ASN1TaggedObject)derSequence.getObjectAt(1);
        return on;
    }
    public static OtherName getInstance(DLSequence derSequence) {
        OtherName on = new OtherName();
        on.type_id = (ASN1ObjectIdentifier)derSequence.getObjectAt(0);
        on.value = (ASN1TaggedObject)derSequence.getObjectAt(1);
        return on;
    }

    public ASN1ObjectIdentifier getTypeID(){
        return type_id;
    }

    public ASN1TaggedObject getValue(){
        return value;
    }
}
