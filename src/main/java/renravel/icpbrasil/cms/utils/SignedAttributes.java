/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package renravel.icpbrasil.cms.utils;

public class SignedAttributes {
}
