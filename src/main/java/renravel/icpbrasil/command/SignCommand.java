/*
 * Declares one signing step that takes a SignType and returns bytes.
 */
package renravel.icpbrasil.command;

public interface SignCommand {

    public byte[] execute(SignType type) throws Exception;
}
