/*
 * Checks that the logger set up by Log.init keeps its file handler after a garbage collection, and
 * that a certificate check writes XML records into the newest CertificateCheck.xml file under
 * logs.
 */
package renravel.icpbrasil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import renravel.TestServices;
import renravel.icpbrasil.cert.ICPBrasilCertificate;

class LogTest {

    @Test
    void handlersOutliveAGarbageCollection() throws Exception {
        Log.init();
        // The LogManager holds loggers weakly, so a collection can drop a logger and its handlers
        // when nothing else references it.
        System.gc();

        assertTrue(Arrays.stream(Logger.getLogger("assinador").getHandlers()).anyMatch(handler -> handler instanceof FileHandler));
        ICPBrasilStore.getInstance();
        // The check must write a log record; the newest matching file by modification time is read
        // because earlier runs can leave other files.
        ICPBrasilCertificate.getInstance(TestServices.get().fulano.certificate).isICPBrasil();
        File newest = Arrays.stream(new File("logs").listFiles((folder, name) -> name.endsWith("CertificateCheck.xml")))
                .max(Comparator.comparingLong(File::lastModified)).get();
        assertTrue(new String(Files.readAllBytes(newest.toPath())).contains("<record>"));
    }
}
