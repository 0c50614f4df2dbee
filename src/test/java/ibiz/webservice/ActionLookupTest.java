package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibiz.webservice.exceptions.iBizExceptionListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How executeMethod finds and runs an action (the actions of ibiz.testactions).
 */
class ActionLookupTest {

	static WebappServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new WebappServer("package=ibiz.testactions");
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
		assertTrue(call("whoAnswers", "<formname>notes</formname>").contains("<message>view notes</message>"));
		assertTrue(call("notes.whoAnswers", "").contains("<message>view notes</message>"));
		assertTrue(call("whoAnswers", "<formname>other</formname>").contains("<message>global</message>"));
	}

	@Test
	void anActionWhoseParametersCannotAllBeSetIsNotRun() throws Exception {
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
		});
		String answer = call("fails", "");
		assertTrue(answer.contains("<message>Execution Error null</message>"), answer);
		assertTrue(answer.contains("<code>100</code>"));
		assertEquals("broken action", caught.get(0).getCause().getMessage());
	}
}
