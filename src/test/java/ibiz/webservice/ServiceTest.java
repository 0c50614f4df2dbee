/*
 * Drives the service end to end through one server shared by all tests of the class. It covers
 * reachability with a bare GET, login and logout with the session cookie kept by the client, and
 * executeMethod over XML and JSON against the contacts actions. saveRequest builds a foundset of
 * two records with the second one selected, so the answers show which record the action got. Saved
 * contacts go through JPA and are loaded back by a later request. Tests that depend on the session
 * start a new client session first, because the cookie is otherwise shared with the other tests.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibiz.webservice.WebappServer.Answer;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the service: reachability, login, logout, actions over XML and JSON, model objects,
 * status actions, test data, JPA and compression.
 */
class ServiceTest {

	static WebappServer server;

	/**
	 * A login for user anna with locale de and device DEV-1; the same serial number is also sent
	 * as a header with each request.
	 */
	static final String LOGIN = "<ibiz><login><username>anna</username><password>pw</password><locale>de</locale>"
			+ "<serialnumber>DEV-1</serialnumber><appversion>2.3</appversion></login></ibiz>";

	/**
	 * A decoy record with key 99 and the name Other sits at index 0, and the record under test
	 * sits at index 1, which selectedindex picks; each test passes its own id and name, so saved
	 * contacts stay apart.
	 */
	static String saveRequest(String id, String name) {
		return "<ibiz id=\"5\"><method>contacts.saveContact</method><data><datasource>db:contacts</datasource>"
				+ "<selectedindex>1</selectedindex>"
				+ "<dataset id=\"1\"><uniquekey><key dataprovider=\"id\">99</key></uniquekey><field dataprovider=\"name\">Other</field></dataset>"
				+ "<dataset id=\"2\"><uniquekey><key dataprovider=\"id\">" + id + "</key></uniquekey>"
				+ "<field dataprovider=\"name\">" + name + "</field>"
				+ "<field dataprovider=\"birthday\">2000-01-02T03:04:05.000+0000</field></dataset></data></ibiz>";
	}

	@BeforeAll
	static void start() throws Exception {
		server = new WebappServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void getAnswersThatTheServerIsReachable() throws Exception {
		assertEquals("Server is reachable!", server.get("").body);
	}

	@Test
	void loginAnswersTheStatusAndKeepsTheSession() throws Exception {
		// A fresh cookie store, so the login opens its own session rather than reusing one left by
		// another test.
		server.newClientSession();
		Answer login = server.post("login", LOGIN, "serialnumber", "DEV-1");
		assertTrue(login.body.contains("<authentication>logged in</authentication>"), login.body);
		assertTrue(login.body.contains("<username>anna</username>"));
		assertTrue(login.body.contains("<solutionuuid>5f0c6a4e-8d1b-4c47-9a3e-2b7d1e0c9f11</solutionuuid>"));
		assertTrue(login.body.contains("<lastupdated>2026-12-01T"));
		assertTrue(login.body.contains("<frameworkmajorversion>1</frameworkmajorversion>"));
		assertNotNull(login.header("Set-Cookie"));

		Answer next = server.post("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", "serialnumber", "DEV-1");
		// No Set-Cookie on the next request shows that the server recognised the cookie from the
		// login.
		assertNull(next.header("Set-Cookie"), "the session lives on");
		// A login body cut off mid-element is answered as a failed authentication.
		Answer unreadable = server.post("login", "<ibiz><login>", "serialnumber", "DEV-1");
		assertTrue(unreadable.body.contains("<authentication>failed</authentication>"), unreadable.body);

		server.newClientSession();
		// An empty password with no username still logs in, under the name "no user".
		Answer anonymous = server.post("login", "<ibiz><login><password></password></login></ibiz>", "serialnumber", "DEV-1");
		assertTrue(anonymous.body.contains("<authentication>logged in</authentication>"), anonymous.body);
		assertTrue(anonymous.body.contains("<username>no user</username>"));
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		server.newClientSession();
		server.post("login", LOGIN, "serialnumber", "DEV-1");
		// Logout answers the bare word "successful"; the next request then needs a new cookie
		// because the session is gone.
		assertEquals("successful", server.post("logout", "", "serialnumber", "DEV-1").body);
		Answer next = server.post("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", "serialnumber", "DEV-1");
		assertNotNull(next.header("Set-Cookie"), "a new session is needed");
	}

	@Test
	void executeMethodOverXmlRunsTheViewsActionAndAnswersItsResults() throws Exception {
		Answer answer = server.post("executeMethod", saveRequest("7", "Carla"), "serialnumber", "DEV-1");
		assertTrue(answer.header("Content-Type").startsWith("application/xml"));
		assertTrue(answer.body.contains("<datasource>db:contacts</datasource>"), answer.body);
		assertTrue(answer.body.contains("<message>Saved Carla</message>"));

		Answer unknown = server.post("executeMethod", "<ibiz><method>noSuchMethod</method></ibiz>", "serialnumber", "DEV-1");
		assertTrue(unknown.body.contains("Could not find function 'noSuchMethod'"), unknown.body);
		assertTrue(unknown.body.contains("<code>100</code>"));
	}

	@Test
	void theSelectedRecordArrivesAsModelObjectAndComesBackAsRecord() throws Exception {
		Answer answer = server.post("executeMethod", saveRequest("8", "Dora"), "serialnumber", "DEV-1");
		assertTrue(answer.body.contains("<key dataprovider=\"id\">8</key>"), answer.body);
		assertTrue(answer.body.contains("<field dataprovider=\"name\">Dora</field>"));
		// The birthday is expected in the form that iBizServlet.formatDate gives for the instant
		// sent in the request, since the returned record is built from the model object.
		assertTrue(answer.body.contains("<field dataprovider=\"birthday\">" + iBizServlet.formatDate(new java.util.Date(946782245000L)) + "</field>"));
		// The decoy's name must not appear, so the action got only the record at selectedindex.
		assertFalse(answer.body.contains("Other"), "only the selected record is saved");
	}

	@Test
	void aStatusMessageCarriesTheActionItNames() throws Exception {
		Answer answer = server.post("executeMethod", saveRequest("9", "Emil"), "serialnumber", "DEV-1");
		// The status message names an action, and the answer carries that action with its id and
		// the view element it is attached to.
		assertTrue(answer.body.contains("<action id=\"contactSaved\">"), answer.body);
		assertTrue(answer.body.contains("<attachedviewelement>save</attachedviewelement>"));
	}

	@Test
	void savedContactsAreLoadedThroughJpa() throws Exception {
		// Saves first and then loads in a separate request, so the name can only come from the
		// store.
		server.post("executeMethod", saveRequest("10", "Frida"), "serialnumber", "DEV-1");
		Answer answer = server.post("executeMethod", "<ibiz><method>loadContacts</method></ibiz>", "serialnumber", "DEV-1");
		assertTrue(answer.body.contains("<field dataprovider=\"name\">Frida</field>"), answer.body);
	}

	@Test
	void testDataIsReadWithPicturesAsMediaIds() throws Exception {
		Answer answer = server.post("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", "serialnumber", "DEV-1");
		assertTrue(answer.body.contains("<field dataprovider=\"name\">Anna</field>"), answer.body);
		assertTrue(answer.body.contains("<field dataprovider=\"name\">Ben</field>"));
		// A picture field holds a 32-character uppercase hex media id instead of image data;
		// fetching that id must return the portrait's bytes.
		Matcher picture = Pattern.compile("<field dataprovider=\"picture\">([0-9A-F]{32})</field>").matcher(answer.body);
		assertTrue(picture.find());
		Answer media = server.get("", "nextaction", "getMedia", "mediaid", picture.group(1));
		assertEquals("image/png", media.header("Content-Type"));
		assertArrayEquals(Files.readAllBytes(server.webapp.resolve("WEB-INF/images/portrait.png")), media.bytes);
	}

	@Test
	void executeMethodOverJson() throws Exception {
		// The JSON form of a save: keys and values are lists of dataprovider/value pairs, the form
		// name goes in params, and the id is echoed in the answer.
		String json = "{\"id\":\"9\",\"method\":\"saveContact\",\"params\":{\"formname\":\"contacts\"},\"datasets\":[{\"datasource\":\"db:contacts\","
				+ "\"selectedIndex\":0,\"records\":[{\"keys\":[{\"dataprovider\":\"id\",\"value\":\"11\"}],"
				+ "\"values\":[{\"dataprovider\":\"name\",\"value\":\"Gustav\"}]}]}]}";
		// Content-Type makes the service read JSON and Accept makes it answer JSON; the same
		// headers are reused for the malformed request.
		String[] headers = { "serialnumber", "DEV-1", "Content-Type", "application/json", "Accept", "application/json" };
		Answer answer = server.post("executeMethod", json, headers);
		assertTrue(answer.header("Content-Type").startsWith("application/json"));
		assertTrue(answer.body.contains("\"id\":\"9\""), answer.body);
		assertTrue(answer.body.contains("{\"dataprovider\":\"name\",\"value\":\"Gustav\"}"));
		assertTrue(answer.body.contains("\"statusMessages\":[{\"message\":\"Saved Gustav\",\"code\":200}]"));

		// A truncated JSON body is answered with a JSON status carrying code 300.
		Answer malformed = server.post("executeMethod", "{\"id\": ", headers);
		assertTrue(malformed.body.contains("\"code\":300"), malformed.body);
	}

	@Test
	void requestsAndAnswersAreCompressedAsTheHeaderSays() throws Exception {
		// Each encoding is sent in its header, and null sends a gzip body with no header; the
		// answer names the request's encoding in capitals and falls back to GZIP without a header,
		// which send lowercases before unpacking.
		for (String encoding : new String[] { "gzip", "deflate", "identity", null }) {
			Answer answer = server.postEncoded("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", encoding, "serialnumber", "DEV-1");
			assertEquals(encoding == null ? "GZIP" : encoding.toUpperCase(), answer.header("Content-Encoding"));
			assertTrue(answer.body.contains("<field dataprovider=\"name\">Anna</field>"), answer.body);
		}
	}
}
