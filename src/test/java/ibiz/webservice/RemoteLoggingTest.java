/*
 * Gives the service two free ports, one for devices to send log lines to and one for log viewers
 * to connect to, and checks both directions over plain sockets. A request with a loglevel header
 * gets a remotelog function in its answer, naming the level and the device port. The viewer
 * receives a JSON line for each request, holding the action with the request and answer XML, and
 * one for each line a device sends. A request without the header gets no such function.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With both ports set, log viewers see each request and answer and the lines devices send.
 */
class RemoteLoggingTest {

	static WebappServer server;
	static int devicePort;
	static int viewerPort;

	@BeforeAll
	static void start() throws Exception {
		// freePort only finds ports that are free at this moment; they are passed to the service
		// as settings, so the test knows where to connect.
		devicePort = WebappServer.freePort();
		viewerPort = WebappServer.freePort();
		server = new WebappServer("devicelogport=" + devicePort, "guilogport=" + viewerPort);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void viewersSeeRequestsAndDeviceLinesAndLoggingDevicesAreTold() throws Exception {
		try (Socket viewer = new Socket("localhost", viewerPort); Socket device = new Socket("localhost", devicePort)) {
			// Reads give up after five seconds instead of blocking forever when an expected line
			// does not come.
			viewer.setSoTimeout(5000);
			BufferedReader lines = new BufferedReader(new InputStreamReader(viewer.getInputStream(), StandardCharsets.UTF_8));
			Thread.sleep(500); // the viewer is registered by the server's own thread

			String answer = server.post("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", "serialnumber", "DEV-L", "loglevel", "debug").body;
			assertTrue(answer.contains("<function type=\"remotelog\""), answer);
			assertTrue(answer.contains("<argument name=\"remoteloglevel\">15</argument>"));
			assertTrue(answer.contains("<argument name=\"remoteloggingport\">" + devicePort + "</argument>"));
			String logged = lines.readLine();
			assertTrue(logged.contains("\"action\":\"executeMethod\""), logged);
			assertTrue(logged.contains("<method>loadTestContacts</method>"));
			// Quotes in the answer XML arrive escaped with a backslash inside the JSON line, hence
			// the triple backslashes in the Java string.
			assertTrue(logged.contains("<field dataprovider=\\\"name\\\">Anna</field>"));

			OutputStream out = device.getOutputStream();
			out.write("hello from the device\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			// Each newline-ended line a device writes is passed on to the viewer as the arguments
			// of a JSON line.
			assertTrue(lines.readLine().contains("\"arguments\":\"hello from the device\""));

			String quiet = server.post("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", "serialnumber", "DEV-Q").body;
			assertFalse(quiet.contains("remotelog"), "a device without log level gets no remote log function");
		}
	}
}
