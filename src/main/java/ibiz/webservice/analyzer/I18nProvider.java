/*
 * Supplies the translation keys that I18nAnalyzer turns into its per-language lookup map.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.layout.I18nKey;

import java.util.List;

public interface I18nProvider {

	public List<I18nKey> getI18nKeys();
	
}
