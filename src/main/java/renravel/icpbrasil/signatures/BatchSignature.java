/*
 * Declares a class with no fields, constructors or methods.
 */
package renravel.icpbrasil.signatures;

public class BatchSignature {
}
