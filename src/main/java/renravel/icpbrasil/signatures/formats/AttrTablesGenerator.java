/*
 * Declares the two steps a signature format implements, returning the signed and unsigned CMS
 * attribute tables.
 */
package renravel.icpbrasil.signatures.formats;

import org.bouncycastle.asn1.cms.AttributeTable;

public interface AttrTablesGenerator {
    
    public AttributeTable createSignedAttrTable() throws Exception;
    public AttributeTable createUnsignedAttrTable() throws Exception;

}
