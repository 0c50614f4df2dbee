/*
 * Holds one translation as three fixed strings given to the constructor, for example language
 * "en", key "price" and its text; nulls are stored as given.
 */
package ibiz.webservice.layout;

public class StringI18nKey implements I18nKey {

	private final String languageCode;
	private final String key;
	private final String value;

	public StringI18nKey(String languageCode, String key, String value) {
		this.languageCode = languageCode;
		this.key = key;
		this.value = value;
	}

	@Override
	public String getLanguageCode() {
		return languageCode;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}
}
