/*
 * Creates a logs folder in the working directory and attaches an appending XML file handler to two
 * loggers: one named after ICPBrasilCertificate and one named "assinador". Each call adds new
 * handlers and files, so calling init twice writes every record twice.
 */
package renravel.icpbrasil;

import renravel.icpbrasil.cert.ICPBrasilCertificate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class Log {
	// java.util.logging holds loggers weakly: these keep them, and the handlers init adds, alive.
	private static final Logger certificateLogger = Logger.getLogger(ICPBrasilCertificate.class.getName());
	private static final Logger signerLogger = Logger.getLogger("assinador");

	public static void init() throws IOException{
		// Hour (1-24), minute, second and millisecond with literal unit letters, then
		// day-month-year. For example, 14:05:07.042 gives 14h5m7s42ms followed by _day-month-year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("k'h'm'm's's'S'ms'_d-M-y");
		String dir = System.getProperty("user.dir") +  File.separatorChar + "logs" + File.separatorChar;
        File dirFile = new File(dir);
        if(!dirFile.exists())
        	dirFile.mkdir();
        
        // The two file names format the time separately, so their prefixes can differ by a
        // millisecond or more.
        FileHandler certificateLog = new FileHandler(dir + dateFormat.format(new Date())+"CertificateCheck.xml", true);
        certificateLogger.addHandler(certificateLog);
        
        FileHandler signerLog = new FileHandler(dir + dateFormat.format(new Date())+"logAssinatura.xml", true);
		signerLogger.addHandler(signerLog);
	}
}
