/*
 * Runs the servlet with the test actions, and with Plugins as credential verifier and translation
 * provider, then posts requests and checks the XML answers. call wraps a method name and extra
 * elements in an executeMethod request from device DEV-1. All tests share one server, and one test
 * replaces its exception listener.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibiz.webservice.WebappServer.Answer;
import ibiz.webservice.exceptions.iBizExceptionListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How executeMethod finds and runs an action (the actions of ibiz.testactions), and the credential
 * verifier and translations that settings plug in.
 */
class ActionLookupTest {

	static WebappServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new WebappServer("package=ibiz.testactions", "credentialverifier=ibiz.testactions.Plugins",
				"i18nprovider=ibiz.testactions.Plugins");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static String call(String method, String more) throws Exception {
		return server.post("executeMethod", "<ibiz><method>" + method + "</method>" + more + "</ibiz>", "serialnumber", "DEV-1").body;
	}

	@Test
	void theViewsActionComesBeforeTheGlobalOne() throws Exception {
		// The view can come from a formname parameter or from a prefix before the method name;
		// another form falls back to the action without a view.
		assertTrue(call("whoAnswers", "<formname>notes</formname>").contains("<message>view notes</message>"));
		assertTrue(call("notes.whoAnswers", "").contains("<message>view notes</message>"));
		assertTrue(call("whoAnswers", "<formname>other</formname>").contains("<message>global</message>"));
	}

	@Test
	void anActionWhoseParametersCannotAllBeSetIsNotRun() throws Exception {
		// Without data no Note can be built, so the lookup reports that there is no matching
		// function.
		assertTrue(call("takesNote", "").contains("Could not find function 'takesNote'"));
		String note = "<data><datasource>db:notes</datasource><selectedindex>0</selectedindex>"
				+ "<dataset id=\"1\"><field dataprovider=\"text\">remember</field></dataset></data>";
		assertTrue(call("takesNote", note).contains("<message>note remember</message>"));
	}

	@Test
	void aFailingActionIsReportedToTheExceptionListener() throws Exception {
		List<Exception> caught = new ArrayList<Exception>();
		server.servlet().setExceptionListener(new iBizExceptionListener() {
			@Override
			public void catchException(Exception e) {
				caught.add(e);
			}

			@Override
			public boolean shouldRepeatCall(Exception e) {
				// The call is repeated while fewer than two exceptions were caught. The first
				// failure asks for a repeat and the second stops it, leaving exactly two.
				return caught.size() < 2;
			}
		});
		String answer = call("fails", "");
		// The reply carries code 100 and ends in null, while the action's own message sits in the
		// cause of what the listener received.
		assertTrue(answer.contains("<message>Execution Error null</message>"), answer);
		assertTrue(answer.contains("<code>100</code>"));
		assertEquals("broken action", caught.get(0).getCause().getMessage());
		assertEquals(2, caught.size(), "the listener asked for one repetition");
	}

	@Test
	void loginAsksTheConfiguredCredentialVerifier() throws Exception {
		assertTrue(server.post("login", "<ibiz><login><username>anna</username><password>pw</password></login></ibiz>").body
				.contains("<authentication>logged in</authentication>"));
		// A login element with no children and a wrong user and password pair are both refused
		// with error code 4000.
		for (String refused : new String[] { "<login/>", "<login><username>nouser</username><password>nopassword</password></login>" }) {
			Answer answer = server.post("login", "<ibiz>" + refused + "</ibiz>");
			assertTrue(answer.body.contains("<errorcode>4000</errorcode>"), answer.body);
		}
	}

	@Test
	void translationsAreInsertedLiterally() throws Exception {
		String note = "<data><datasource>db:notes</datasource><selectedindex>0</selectedindex>"
				+ "<dataset id=\"1\"><field dataprovider=\"text\">i18n_price</field></dataset></data>";
		String answer = call("takesNote", note);
		// i18n_price in the field is replaced by the provider's text and placed in CDATA, with the
		// dollar sign and backslash unchanged.
		assertTrue(answer.contains("<message>note <![CDATA[costs $1 \\ piece]]></message>"), answer);
	}
}
