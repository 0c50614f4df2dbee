/*
 * Loads translation keys from a provider, a list or a properties file into a map from lower-cased
 * language code to key-to-value maps. Lookups try the requested language first and then fall back
 * to the default language code.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.iBizLogger;
import ibiz.webservice.layout.I18nKey;
import ibiz.webservice.layout.StringI18nKey;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class I18nAnalyzer {

	public static final Logger LOGGER = iBizLogger.getLogger(I18nAnalyzer.class);
	
	/**
	 * Matches "i18n_" followed by word characters or a literal "|"; the next pattern additionally
	 * requires surrounding double quotes.
	 */
	public static final Pattern I18N_KEY_PATTERN_FOR_CDATA = Pattern.compile("i18n_[\\w|_]*");
	public static final Pattern I18N_KEY_PATTERN_WITHOUT_CDATA = Pattern.compile("\"i18n_[\\w|_]*\"");
	/**
	 * This field is not final; createI18nMap reads it when an instance is built, and getValue
	 * reads it on every fallback lookup.
	 */
	public static String I18N_DEFAULT_LANGUAGE_CODE = "en";
	public static final String I18N_KEY_PREFIX = "i18n_";
	
	private final List<I18nKey> i18nKeys;
	private final HashMap<String, HashMap<String, String>> i18nMap = new HashMap<String, HashMap<String,String>>();
	
	public I18nAnalyzer(I18nProvider provider)
	{
		this(provider.getI18nKeys());
	}
	
	public I18nAnalyzer(List<I18nKey> i18nKeys)
	{
		this.i18nKeys = i18nKeys;
		createI18nMap();
	}
	
	/**
	 * Each property key is split at dots: "greeting.de=Hallo" gives key "greeting" and language
	 * "de", and a key with no dot gets a null language, which later maps to the default. Parts
	 * after a second dot are dropped. A read error is logged, and the keys read before it are
	 * kept.
	 */
	public I18nAnalyzer(File keyFile) throws IOException
	{
		i18nKeys = new ArrayList<I18nKey>();
		FileReader fr = null;
		try{
			Properties prop = new Properties();
			fr = new FileReader(keyFile);
			prop.load(fr);
			for(Map.Entry<Object, Object> entry: prop.entrySet())
			{
				String compoundkey = (String)entry.getKey();
				String value = (String)entry.getValue();
				String[] keySplit = compoundkey.split("\\.");
				String key = keySplit[0];
				String lang = keySplit.length > 1 ? keySplit[1] : null;
				StringI18nKey i18nkey = new StringI18nKey(lang, key, value);
				i18nKeys.add(i18nkey);
			}
		}catch(Exception e){
			LOGGER.error("Unable to read i18n keys from file: ", e);
		}finally{
			try{
				fr.close();
			}catch(Exception e){}
		}
		createI18nMap();
	}
	
	private void createI18nMap()
	{
		// A null key list leaves the map empty, so every lookup returns null.
		if(i18nKeys == null)
		{
			return;
		}
		for(I18nKey key : i18nKeys)
		{
			String curLangCode = key.getLanguageCode();
			if(curLangCode == null)
			{
				// Errornous key.
				curLangCode = I18N_DEFAULT_LANGUAGE_CODE;
			}
			curLangCode = curLangCode.toLowerCase();
			HashMap<String, String> curLangMap = i18nMap.get(curLangCode);
			if(curLangMap == null)
			{
				curLangMap = new HashMap<String, String>();
				i18nMap.put(curLangCode, curLangMap);
			}
			// If a key repeats within one language, the later value replaces the earlier one.
			curLangMap.put(key.getKey(), key.getValue());
		}
	}
	
	
	/**
	 * "i18n_title" is looked up as "title". Both arguments must be non-null. The result is null
	 * when neither the requested language nor the default language has the key.
	 */
	public String getValue(String languageCode, String key)
	{
		if(key.startsWith(I18N_KEY_PREFIX)) {
			key = key.substring(I18N_KEY_PREFIX.length());
		}
		String value = null;
		
		HashMap<String, String> curLangMap = i18nMap.get(languageCode.toLowerCase());
		if(curLangMap != null)
		{
			value = curLangMap.get(key);
		}
		
		if(value == null)
		{
			// There seems to be no i18n key available for the requested localization.
			// Now let's try the default language
			curLangMap = i18nMap.get(I18N_DEFAULT_LANGUAGE_CODE);
			if(curLangMap != null) {
				value = curLangMap.get(key);
			}
		}
		
		return value;
	}
	
	/**
	 * Returns the internal map itself, not a copy. It returns null for an unknown language, with
	 * no fallback to the default.
	 */
	public Map<String, String> getAllKeys(String languageCode)
	{
		return i18nMap.get(languageCode.toLowerCase());
	}
	
}
