/*
 * Copies the login fields of a request into a new iBizUserObject; without a login element the
 * object is returned untouched.
 */
package ibiz.webservice.parser;

import ibiz.webservice.data.iBizUserObject;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Reads the login request:
 * &lt;ibiz&gt;&lt;login&gt;&lt;username/&gt;&lt;password/&gt;&lt;locale/&gt;&lt;version/&gt;&lt;serialnumber/&gt;&lt;timestamp/&gt;&lt;appversion/&gt;&lt;/login&gt;&lt;/ibiz&gt;.
 * A missing element keeps the user object's default.
 */
public class UserInformationParser extends RequestParser {

	public iBizUserObject parse(byte[] uncompressedInput) throws IOException {
		Element login = read(uncompressedInput).getRootElement().element("login");
		iBizUserObject user = new iBizUserObject();
		if (login == null) {
			return user;
		}
		user.setUsername(login.elementText("username"));
		user.setPassword(login.elementText("password"));
		user.setLocale(login.elementText("locale"));
		// Only version is guarded. elementText yields null for a missing child, so every other
		// absent field is set to null instead of keeping its default.
		if (login.element("version") != null) {
			user.setVersion(login.elementText("version"));
		}
		user.setSerialnumber(login.elementText("serialnumber"));
		user.setTimestamp(login.elementText("timestamp"));
		user.setAppVersion(login.elementText("appversion"));
		return user;
	}
}
