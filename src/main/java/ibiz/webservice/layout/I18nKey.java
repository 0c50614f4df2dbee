package ibiz.webservice.layout;

/**
 * A translated text: its language, its key (without the i18n_ prefix) and its value.
 */
public interface I18nKey {

	public String getLanguageCode();

	/**
	 * Without the i18n_ prefix: the text i18n_price matches the key "price".
	 */
	public String getKey();

	public String getValue();
}
