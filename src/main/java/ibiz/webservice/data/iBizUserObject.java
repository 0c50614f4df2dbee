package ibiz.webservice.data;

import java.text.ParseException;
import java.util.Date;

/**
 * UserObject, representation login credentials etc.
 *
 */
public class iBizUserObject extends iBizObject {

	/**
	 * Username of the iBizUserObject
	 */
	private String username = null;
	
	/**
	 * Password of the iBizUserObject
	 */
	private String password = null;
	
	/**
	 * Locale of the iBizUserObject
	 */
	private String locale = null;
	
	/**
	 * Version of the iBizUserObject
	 */
	private String version = "1.0";
	
	/**
	 * Serial number of the iBizUserObject
	 */
	private String serialnumber = null;
	
	/**
	 * Timestamp of the iBizUserObject
	 */
	private String timestamp = null;

	/**
	 * Used to send the current app version to the server
	 */
	private String appVersion = null;

	/**
	 * Every field stays null except version, which defaults to "1.0".
	 */
	public iBizUserObject() {
	}
	
	/**
	 * Constructor
	 * @param username The username of the user
	 * @param password The password of the user
	 * @param locale The locale of the user
	 */
	public iBizUserObject(String username,String password,String locale) {
		this.username = username;
		this.password = password;
		this.locale = locale;
	}

	/**
	 * Constructor
	 * @param username The username of the user
	 * @param password The password of the user
	 * @param locale The locale of the user
	 * @param version The version of the request (1.0 or 1.1)
	 */
	public iBizUserObject(String username,String password,String locale,String version) {
		this.username = username;
		this.password = password;
		this.locale = locale;
		// Only this constructor overrides the default version "1.0".
		this.version = version;
	}

	/**
	 * Gets the version of the request
	 * @return The version of the request (1.0 or 1.1)
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Gets the version of the request for scripting
	 * @return The version of the request
	 */
	public String js_getVersion() {
		// The js_ methods only delegate to their plain counterparts, for use from scripts.
		return getVersion();
	}
	
	/**
	 * Sets the version of the request
	 * @param version The version of the request (version 1.0 or 1.1)
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Sets the version of the request for scripting
	 * @param version The version of the request (version 1.0 or 1.1)
	 */
	public void js_setVersion(String version) {
		setVersion(version);
	}
	
	/**
	 * Gets the username of the user
	 * @return The username of the user
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Gets the username of the user for scripting
	 * @return The username of the user
	 */
	public String js_getUsername() {
		return getUsername();
	}

	/**
	 * Sets the username of the user
	 * @param username The username of the user
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sets the username of the user for scripting
	 */
	public void js_setUsername(String username) {
		setUsername(username);
	}
		
	/**
	 * Gets the password of the current user
	 * @return The password of the user
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Sets the password of the current user
	 * @param password The password of the user
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Gets the locale of the current session
	 * @return The locale of the current session
	 */
	public String getLocale() {
		return locale;
	}
	
	/**
	 * Gets the locale of the current session for scripting
	 * @return The locale of the current session
	 */
	public String js_getLocale() {
		return getLocale();
	}

	/**
	 * Sets the locale of the current session
	 * @param locale The locale of the current session
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Sets the locale of the current session for scripting
	 */
	public void js_setLocale(String locale) {
		setLocale(locale);
	}

	/**
	 * Gets the serialnumber of the current user
	 * @return The serialnumber of the user
	 */
	public String getSerialnumber() {
		return serialnumber;
	}

	/**
	 * Gets the serialnumber of the current user for scripting
	 * @return The serialnumber of the user
	 */
	public String js_getSerialnumber() {
		return getSerialnumber();
	}
	
	/**
	 * Sets the serialnumber of the current user
	 * @param serialnumber The serialnumber of the user
	 */
	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}
	
	/**
	 * Sets the serialnumber of the current user for scripting
	 */
	public void js_setSerialnumber(String serialnumber) {
		setSerialnumber(serialnumber);
	}

	/**
	 * Gets the timestamp of the current request as a String in standard date format
	 * @return The timestamp of the current request
	 */
	public String getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Gets the timestamp of the current request as a String in standard date format for scripting
	 * @return The timestamp of the current request
	 */
	public String js_getTimestamp() {
		return getTimestamp();
	}
	
	/**
	 * Sets the timestamp of the current request as a String in standard date format
	 * @param timestamp The timestamp of the current request
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Sets the timestamp of the current request as a String in standard date format for scripting
	 */
	public void js_setTimestamp(String timestamp) {
		setTimestamp(timestamp);
	}

	/**
	 * Gets the timestamp of this request as Date object
	 * @return The timestamp of this request
	 */
	public Date getTimestampObject() {
		try {
			// The string must match defaultFormat: date, 'T', time with milliseconds and a numeric
			// zone offset. Anything else is logged and null is returned.
			return defaultFormat.parse(getTimestamp());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gets the timestamp of this request as Date object
	 * for scripting
	 * @return The timestamp of this request
	 */
	public Date js_getTimestampObject() {
		return getTimestampObject();
	}
	
	/**
	 * Sets the timestamp of this request as Date
	 * @param date The date to set
	 */
	public void setTimestamp(Date date) {
		// Stores the Date as text in defaultFormat, the same form getTimestampObject parses back.
		timestamp = defaultFormat.format(date);
	}
	
	/**
	 * Sets the timestamp of this request as Date
	 * for scripting
	 * @param date The date to set
	 */
	public void js_setTimestamp(Date date) {
		setTimestamp(date);
	}

	/**
	 * Sets the appVersion of this request
	 * @param appVersion
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	/**
	 * Gets the appVersion of this request
	 */
	public String getAppVersion() {
		return appVersion;
	}
	
}
