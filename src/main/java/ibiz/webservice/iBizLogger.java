package ibiz.webservice;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class iBizLogger {
	/**
	 * The timestamp follows the default locale's date-time pattern. The logger name is padded or
	 * truncated to exactly 40 characters.
	 */
	private static Layout LOGGER_LAYOUT = new PatternLayout("%d{"
			+ ((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance()).toPattern() + "} %-40.40c %p: %m%n");
	public static boolean configured = false;
	private static Set<String> optionSet = new HashSet<String>();//all options are upper case for easier comparison
	public static String OPTION_IGNORE_NO_SUCH_FIELD = "IGNORE_NO_SUCH_FIELD";

	public synchronized static Logger getLogger(Class<?> clazz) {
		if (!configured) {
			// Configure the logger:
			Logger.getRootLogger().setLevel(Level.ALL);
			configured = true;
		}
		return Logger.getLogger(clazz);
	}

	public synchronized static void addConsoleAppender(Level logLevel) {
		// Each call adds another appender to the root logger.
		ConsoleAppender consoleAppender = new ConsoleAppender(LOGGER_LAYOUT);
		consoleAppender.setName("iBizConsoleAppender");
		consoleAppender.setThreshold(logLevel);
		Logger.getRootLogger().addAppender(consoleAppender);
	}

	public synchronized static void addFileAppender(String filename, Level logLevel) {
		try {
			DailyRollingFileAppender fileAppender = new DailyRollingFileAppender(LOGGER_LAYOUT, filename, "yyyy-MM-dd");
			fileAppender.setName("iBizFileAppender");
			fileAppender.setThreshold(logLevel);
			Logger.getRootLogger().addAppender(fileAppender);
		} catch (Exception e) {
			System.out.println("Cannot add file appender: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Call this function to shut down the logging.
	 */
	public synchronized static void dispose() {
		LogManager.shutdown();
	}
	
	/**
	 * Sets all logger options.
	 * @param optionSet set of all options (all upper case)
	 */
	public static void setOptions(Set<String> optionSet) {
		// The set is stored as given. Entries must already be upper case, because only the queried
		// name is upper-cased.
		iBizLogger.optionSet = optionSet;
	}
	
	/**
	 * @param option an option name, compared case-insensitively
	 * @return true if the option is enabled
	 */
	public static boolean isOptionEnabled(String option) {
		return optionSet.contains(option.toUpperCase());
	}
}
