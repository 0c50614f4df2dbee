/*
 * Contract for deciding whether a user login and password pair is accepted.
 */
package ibiz.webservice.analyzer;

public interface CredentialVerifier {

	public boolean isValidUser(String userLogin, String userPassword);
	
}
