/*
 * Registers three devices by sending requests with their serial number, OS type and push token
 * headers, then has one of them run pushMessage and checks what a local push gateway received. The
 * device without a token makes the action answer that not every device got the message, while the
 * two devices with tokens reach the gateway's GCM and APNs sides. Delivery can finish after the
 * answer arrives, so the test polls the gateway's RECEIVED list.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PushGateway;
import standin.PushGateway.Push;

/**
 * An action pushes a message to the known Android (GCM) and iOS (APNs) devices.
 */
class PushTest {

	static WebappServer server;
	static PushGateway gateway;

	@BeforeAll
	static void start() throws Exception {
		// Started before the service, so it is already listening when a push is sent.
		gateway = PushGateway.start(PushGateway.KEYSTORE);
		server = new WebappServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		// Stopped after the server, the reverse of the order of start.
		gateway.stop();
	}

	@Test
	void aPushReachesEveryDeviceWithATokenAndFailsForTheOthers() throws Exception {
		String load = "<ibiz><method>loadTestContacts</method></ibiz>";
		server.post("executeMethod", load, "serialnumber", "ANDROID-1", "ostype", "android", "pushtoken", "gcm-token-1");
		server.post("executeMethod", load, "serialnumber", "IOS-1", "ostype", "ios", "pushtoken", "0a1b2c3d");
		server.post("executeMethod", load, "serialnumber", "NO-TOKEN", "ostype", "android");

		String answer = server.post("executeMethod", "<ibiz><method>pushMessage</method><message>Hello all</message></ibiz>",
				"serialnumber", "ANDROID-1").body;
		assertTrue(answer.contains("<message>Message not sent to every device</message>"), answer);

		// Up to 50 waits of 100 ms, about five seconds, ending early once both pushes have
		// arrived.
		for (int i = 0; i < 50 && PushGateway.RECEIVED.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, PushGateway.RECEIVED.size());
		Push gcm = PushGateway.RECEIVED.stream().filter(p -> p.gateway.equals("GCM")).findFirst().get();
		assertEquals("gcm-token-1", gcm.token);
		assertEquals("Hello all", gcm.message);
		assertEquals("example-api-key", gcm.apiKey);
		Push apns = PushGateway.RECEIVED.stream().filter(p -> p.gateway.equals("APNs")).findFirst().get();
		assertEquals("0a1b2c3d", apns.token);
		// The APNs message is JSON with the text under alert, whereas the GCM push carries the
		// bare text.
		assertTrue(apns.message.contains("\"alert\":\"Hello all\""), apns.message);
	}
}
