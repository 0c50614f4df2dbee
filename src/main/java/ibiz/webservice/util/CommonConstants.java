/*
 * Shared path separator, transmission timestamp pattern, and evaluation device limit.
 */
package ibiz.webservice.util;

public class CommonConstants {
	public static final String FILE_SEPARATOR = "/";
	public static final String TRANSMISSION_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	public static final int EVALUATION_MAX_DEVICES = 10;
}
