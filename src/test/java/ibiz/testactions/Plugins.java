package ibiz.testactions;

import ibiz.webservice.analyzer.CredentialVerifier;
import ibiz.webservice.analyzer.I18nProvider;
import ibiz.webservice.layout.I18nKey;
import ibiz.webservice.layout.StringI18nKey;

import java.util.Arrays;
import java.util.List;

/** The credential verifier and the translations that the settings of the action lookup test name. */
public class Plugins implements CredentialVerifier, I18nProvider {

	@Override
	public boolean isValidUser(String userLogin, String userPassword) {
		// Only the one fixed login and password pass; anything else, including a missing value, is
		// refused.
		return "anna".equals(userLogin) && "pw".equals(userPassword);
	}

	@Override
	public List<I18nKey> getI18nKeys() {
		// The value holds $ and a backslash, so the test can check that it is inserted literally.
		return Arrays.<I18nKey>asList(new StringI18nKey("en", "price", "costs $1 \\ piece"));
	}
}
