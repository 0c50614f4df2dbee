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
		if (login.element("username") != null) {
			user.setUsername(login.elementText("username"));
		}
		if (login.element("password") != null) {
			user.setPassword(login.elementText("password"));
		}
		if (login.element("locale") != null) {
			user.setLocale(login.elementText("locale"));
		}
		if (login.element("version") != null) {
			user.setVersion(login.elementText("version"));
		}
		if (login.element("serialnumber") != null) {
			user.setSerialnumber(login.elementText("serialnumber"));
		}
		if (login.element("timestamp") != null) {
			user.setTimestamp(login.elementText("timestamp"));
		}
		if (login.element("appversion") != null) {
			user.setAppVersion(login.elementText("appversion"));
		}
		return user;
	}
}
