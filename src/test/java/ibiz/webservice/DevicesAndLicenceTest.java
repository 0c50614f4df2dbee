/*
 * Checks, through real requests and the local database, that devices are stored per serial number
 * and that requests are refused past the licensed count. The tests run in order on one shared
 * server, so the second test starts with the device stored by the first.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weptun.appconkit.fundamentals.devicemanagement.Device;
import com.weptun.appconkit.fundamentals.devicemanagement.DeviceOS;

import ibiz.webservice.database.DatabaseManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Every request stores its device; past the licensed number of devices requests are refused.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DevicesAndLicenceTest {

	static final String LOAD = "<ibiz><method>loadTestContacts</method></ibiz>";
	static WebappServer server;
	static DatabaseManager database;

	@BeforeAll
	static void start() throws Exception {
		server = new WebappServer();
		database = DatabaseManager.getInstance(server.servlet().getServletContext());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	@Order(1)
	void everyRequestStoresItsDeviceAndKeepsWhatALaterOneLeavesOut() throws Exception {
		server.post("executeMethod", LOAD, "serialnumber", "DEV-A", "device", "Pixel 7", "pushtoken", "token-a", "ostype", "Android", "osversion", "14");
		// A later request carrying only osversion changes that field. The pushtoken, OS and type
		// from the first request stay, because null values do not overwrite stored ones.
		server.get("", "serialnumber", "DEV-A", "osversion", "15");
		Device device = database.getDevice("DEV-A");
		assertEquals("token-a", device.getPushtoken());
		assertEquals(DeviceOS.ANDROID, device.getDeviceOS());
		assertEquals("15", device.getOsVersion());
		assertEquals("Pixel 7", device.getType());

		// This request has no serial number, so nothing is stored and the count stays at 1.
		server.post("executeMethod", LOAD);
		assertEquals(1, database.getNumberOfKnownDevices(), "a device without serial number is not stored");
		assertNull(database.getDevice("unknown"));
	}

	@Test
	@Order(2)
	void pastTheLicensedNumberOfDevicesRequestsAreRefused() throws Exception {
		assertEquals(10, database.getNumberOfLicensedDevices());
		// DEV-2 to DEV-11 add ten devices to DEV-A, giving 11 known devices against the evaluation
		// limit of 10, all answered with 200.
		for (int i = 2; i <= 11; i++) {
			assertEquals(200, server.post("executeMethod", LOAD, "serialnumber", "DEV-" + i).status);
		}
		assertEquals(11, database.getNumberOfKnownDevices());
		assertEquals(500, server.post("executeMethod", LOAD, "serialnumber", "DEV-12").status);
		// Once requests are refused, even the already known DEV-A gets 500, and the refused DEV-12
		// is not stored.
		assertEquals(500, server.post("executeMethod", LOAD, "serialnumber", "DEV-A").status);
		assertEquals(11, database.getNumberOfKnownDevices());
	}
}
