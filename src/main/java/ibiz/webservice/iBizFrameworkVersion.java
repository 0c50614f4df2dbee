/*
 * Reads the framework major and minor version numbers from a version.properties resource on the
 * classpath. The resource is loaded lazily on the first getter call and cached in a static field
 * shared by both getters, and either getter returns 0 when the file or its value cannot be read or
 * parsed.
 */
package ibiz.webservice;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class iBizFrameworkVersion {
	public static final String MAJOR_KEY = "frameworkmajorversion";
	public static final String MINOR_KEY = "frameworkminorversion";
	public static final Logger LOGGER = iBizLogger.getLogger(iBizFrameworkVersion.class);

	private static Properties prop = null;

	/** Initialize the configuration properties. */
	private static synchronized void readVersion() {
		if (prop != null) {
			return; // already initialized
		}

		String sConfigFile = "version.properties";
		try (InputStream in = iBizFrameworkVersion.class.getClassLoader().getResourceAsStream(sConfigFile)) {
			prop = new Properties();
			prop.load(in);
		} catch (Exception e) {
			LOGGER.error("Unable to read framework version from properties file: ", e);
			// Resetting to null after a failed load makes the next call retry the read; the getter
			// then fails on the null properties and returns 0.
			prop = null;
		}
	}

	public static int getMajor() {
		readVersion();
		try {
			return Integer.parseInt(prop.getProperty(MAJOR_KEY));
		} catch (Exception e) {
			LOGGER.error("Unable to parse framework major version: ",e);
			return 0;
		}
	}

	public static int getMinor() {
		readVersion();
		try {
			return Integer.parseInt(prop.getProperty(MINOR_KEY));
		} catch (Exception e) {
			LOGGER.error("Unable to parse framework minor version: ",e);
			return 0;
		}
	}
}
