/*
 * Encodes bytes as standard Base64 text with the JDK encoder, without line breaks.
 */
package ibiz.webservice.util;

public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
