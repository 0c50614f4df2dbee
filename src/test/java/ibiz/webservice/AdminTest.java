/*
 * Starts a licence server on a free port, points the servlet's activation at it, and walks the
 * admin page through login, licence status and activation attempts.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.xmlrpc.webserver.WebServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.LicenceServer;

/**
 * The admin page: password login, licence status and an activation that the licence server refuses.
 */
class AdminTest {

	static WebappServer server;
	static WebServer licenceServer;

	@BeforeAll
	static void start() throws Exception {
		int port = WebappServer.freePort();
		licenceServer = LicenceServer.start(port);
		server = new WebappServer("activation_proxy_port=" + port);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		licenceServer.shutdown();
	}

	@Test
	void adminLogsInShowsTheLicenceAndAsksForActivation() throws Exception {
		// One request is sent first so that device DEV-1 is known and the page shows 1 out of the
		// evaluation limit of 10.
		server.post("executeMethod", "<ibiz><method>loadTestContacts</method></ibiz>", "serialnumber", "DEV-1");
		assertTrue(server.get("admin").body.contains("name=\"password\""));
		assertTrue(server.form("admin", "action=login&password=wrong").body.contains("name=\"password\""));

		String page = server.form("admin", "action=login&password=admin").body;
		assertTrue(page.contains("Status: Evaluation"), page);
		assertTrue(page.contains("Devices: 1 of 10"));

		// An empty key and a device count of 0 each get their own message before the refused key
		// is tried.
		assertTrue(server.form("admin", "action=activate&appkey=&devices=5").body.contains("Please fill out the license key"));
		assertTrue(server.form("admin", "action=activate&appkey=KEY-1&devices=0").body.contains("The minimum is 1."));
		String refused = server.form("admin", "action=activate&appkey=KEY-1&devices=50").body;
		assertTrue(refused.contains("Activation failed: the licence key 'KEY-1' was refused"), refused);
		// After the refusal the page still shows the evaluation limit.
		assertTrue(server.get("admin?page=activate").body.contains("Devices: 1 of 10"));
	}
}
