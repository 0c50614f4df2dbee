/*
 * Turns a stack trace into text by delegating to iBizServlet.
 */
package ibiz.webservice.util;

import ibiz.webservice.iBizServlet;

public class iBizUtils {

	public static String stackTraceToString(StackTraceElement[] stack) {
		return iBizServlet.stackTraceToString(stack);
	}
}
