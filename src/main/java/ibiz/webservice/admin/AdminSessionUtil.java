/*
 * Keeps admin login state as a Boolean session attribute: doLogin sets it to true, and isLoggedIn
 * returns true only when it is present and true.
 */
package ibiz.webservice.admin;

import javax.servlet.http.HttpSession;

public class AdminSessionUtil {

	public static final String SESSION_LOGGED_IN = "SESSION_LOGGED_IN";

	public static boolean isLoggedIn(HttpSession session) {
		Boolean loggedInString = (Boolean)session.getAttribute(SESSION_LOGGED_IN);
		if(loggedInString != null && loggedInString) {
			return true;
		}else {
			return false;
		}
	}
	
	public static void doLogin(HttpSession session) {
		session.setAttribute(SESSION_LOGGED_IN, true);
	}
	
	
}
