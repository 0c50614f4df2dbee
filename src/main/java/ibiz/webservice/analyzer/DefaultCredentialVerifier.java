/*
 * Accepts every login and password pair by always returning true.
 */
package ibiz.webservice.analyzer;

public class DefaultCredentialVerifier implements CredentialVerifier {

	@Override
	public boolean isValidUser(String userLogin, String userPassword) {
		return true;
	}
	
}
