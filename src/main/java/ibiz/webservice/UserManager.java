package ibiz.webservice;

/** Allows you to implement a customized login/logout business logic. */
public class UserManager {
	/** Is called by iBizServlet when a user tries to login to the server.
	 * 
	 * @param username  username
	 * @param password  password
	 * @param deviceID  unique identifier for the current device
	 * @return true if successfully logged in.
	 */
	public boolean performLogin(String username, String password, String deviceID) {
		// Dummy implementation of login. 
		//TODO: replace with your own custom login logic.
		return true;
	}
	
	/** Is called by iBizServlet when a user tries to logout from the server.
	 * 
	 * @param username  username
	 * @return true, if successfully logged out.
	 */
	public boolean performLogout(String username) {
		// Dummy implementation of logout. 
		//TODO: replace with your own custom logout logic.
		return true;
	}
}
