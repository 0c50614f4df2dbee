/*
 * Starts the service with console level error, file level warn, a log file name and a logger
 * option, then checks the log4j console appender's threshold and what a single request leaves in
 * the log file. The file lies under RUNTIME/logs of the copied webapp, which starts without a
 * RUNTIME folder, so only this class's requests are in it.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The console and file log levels, the log file in the runtime directory and the logger options.
 */
class LoggingSettingsTest {

	static WebappServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new WebappServer("consoleloglevel=error", "loglevel=warn", "logfilename=service.log", "loggeroptions=ignore_no_such_field");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void theSettingsDecideWhatIsLoggedWhere() throws Exception {
		// The appender is looked up by the name the service gives it on the root logger; the cast
		// fails if it is not a console appender.
		assertEquals(Level.ERROR, ((org.apache.log4j.ConsoleAppender) Logger.getRootLogger().getAppender("iBizConsoleAppender")).getThreshold());

		// a record with a dataprovider the model does not have, sent without Content-Encoding
		server.postEncoded("executeMethod", "<ibiz><method>contacts.saveContact</method><data><datasource>db:contacts</datasource>"
				+ "<selectedindex>0</selectedindex><dataset id=\"1\"><field dataprovider=\"nickname\">Al</field></dataset></data></ibiz>",
				null, "serialnumber", "DEV-1");
		// The request's WARN line about the missing Content-Encoding must be in the file, while
		// its INFO lines and the unknown nickname dataprovider must not.
		String log = Files.readString(server.webapp.resolve("RUNTIME/logs/service.log"));
		assertTrue(log.contains("WARN: Unknown or missing Content-Encoding"), log);
		assertFalse(log.contains("INFO:"), "info is below the file's level");
		assertFalse(log.contains("nickname"), "the logger option silences unknown dataproviders");
	}
}
