package ibiz.webservice.exceptions;

/**
 * No callable action could be run for a request.
 */
public class NoMatchingMethodException extends Exception {

	/**
	 * Carries no message; the type alone signals that no action matched.
	 */
	private static final long serialVersionUID = 1L;
}
