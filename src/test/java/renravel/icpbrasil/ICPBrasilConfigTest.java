/*
 * Checks that ICPBrasilConfig writes its defaults as JSON when the file is missing, and that saved
 * changes are read back from the same file. Each test runs in a fresh temporary folder.
 */
package renravel.icpbrasil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ICPBrasilConfigTest {

    @TempDir
    Path dir;

    @Test
    void missingFileGetsTheDefaultsWhichAreReadBack() throws Exception {
        File file = dir.resolve("renravel.json").toFile();
        // Constructing against a missing file creates it with the defaults; the object itself is
        // not needed.
        new ICPBrasilConfig(file);

        JSONObject written = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertTrue(written.getBoolean("crl_cache"));
        // A second instance reads the written file, so these values come from disk.
        ICPBrasilConfig read = new ICPBrasilConfig(file);
        assertEquals("BER_DER", read.getCoding());
        assertEquals("crl.db", read.getCRLFile());
        assertEquals("2.16.76.1.7.1.2.1", read.getOID("AD-RT"));
        assertTrue(read.getTimeStamp().startsWith("http"));
        assertTrue(read.isDoCRLCache());
        assertTrue(read.isAttached());
    }

    @Test
    void savedChangesAreReadBack() throws Exception {
        File file = dir.resolve("renravel.json").toFile();
        ICPBrasilConfig config = new ICPBrasilConfig(file);
        config.setDoCRLCache(false);
        config.setCoding("PEM");
        config.setCertificateIncluded(false);
        // The setters change only the object; save writes them out for the new instance below to
        // read.
        config.save();

        ICPBrasilConfig read = new ICPBrasilConfig(file);
        assertFalse(read.isDoCRLCache());
        assertEquals("PEM", read.getCoding());
        assertFalse(read.isCertificateIncluded());
    }
}
