package ibiz.webservice.database;

import com.weptun.appconkit.fundamentals.devicemanagement.Device;
import com.weptun.appconkit.fundamentals.devicemanagement.DeviceOS;

import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;
import ibiz.webservice.util.CommonConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * The service's local database, an embedded H2 file database in the runtime directory (db/):
 * the known devices, the licence and the instance UUID.
 */
public class DatabaseManager {

	private static final Logger LOGGER = iBizLogger.getLogger(DatabaseManager.class);
	/**
	 * Shared by the INSERT and the SELECT; queryDevices reads columns 1 to 5 by position in this
	 * order.
	 */
	private static final String DEVICE_COLUMNS = "serialnumber, type, pushtoken, deviceos, osversion";

	/**
	 * Cleared by shutdown, so the next getInstance opens the database again.
	 */
	private static DatabaseManager INSTANCE = null;

	private final Connection connection;

	private DatabaseManager(File directory) throws SQLException {
		// Creates db/ on first start so H2 can create its file there; an existing directory is
		// fine.
		directory.mkdirs();
		// One connection is shared by every call, which is why the public methods are
		// synchronized.
		connection = DriverManager.getConnection("jdbc:h2:" + new File(directory, "ibiz").getAbsolutePath());
		try (Statement statement = connection.createStatement()) {
			// IF NOT EXISTS lets an existing database keep its tables and rows.
			statement.execute("CREATE TABLE IF NOT EXISTS device (serialnumber VARCHAR(255) PRIMARY KEY, type VARCHAR(255), "
					+ "pushtoken VARCHAR(4096), deviceos VARCHAR(16), osversion VARCHAR(255))");
			// license and instance each hold at most one row, with id 1.
			statement.execute("CREATE TABLE IF NOT EXISTS license (id INT PRIMARY KEY, licensekey VARCHAR(4096), devices INT)");
			statement.execute("CREATE TABLE IF NOT EXISTS instance (id INT PRIMARY KEY, uuid VARCHAR(36))");
		}
	}

	/**
	 * The one instance, opened (and created on first use) in the runtime directory of the context.
	 */
	public static synchronized DatabaseManager getInstance(ServletContext ctx) throws SQLException {
		if (INSTANCE == null) {
			// The runtime directory is concatenated as is, so it must end with a separator.
			INSTANCE = new DatabaseManager(new File(iBizServlet.getRuntimeDirectory(ctx) + "db/"));
			LOGGER.info("Local database opened.");
		}
		return INSTANCE;
	}

	public synchronized void shutdown() throws SQLException {
		// Clears the singleton only if it is this instance, so closing an older instance does not
		// drop a newer one.
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		connection.close();
	}

	/**
	 * Stores a new device or updates the known one with the values the device carries; a null
	 * value (or an unknown OS) keeps the stored one. A device without serial number is not stored.
	 * 
	 * @return the device as stored, or null when it was not stored
	 */
	public synchronized Device addDevice(Device device) {
		String serial = device.getSerialnumber();
		// The serial number is the primary key; without one the device cannot be matched, so it is
		// skipped.
		if (serial == null || serial.isEmpty()) {
			return null;
		}
		// UNKNOWN counts as no value, so a request without OS information keeps the stored OS.
		String os = device.getDeviceOS() == null || device.getDeviceOS() == DeviceOS.UNKNOWN ? null : device.getDeviceOS().name();
		// COALESCE keeps the stored column wherever the incoming value is null. Example: with
		// osversion 14 stored and a request carrying osversion 15 and no pushtoken, osversion
		// becomes 15 and pushtoken stays.
		try (PreparedStatement update = connection.prepareStatement("UPDATE device SET type = COALESCE(?, type), "
				+ "pushtoken = COALESCE(?, pushtoken), deviceos = COALESCE(?, deviceos), osversion = COALESCE(?, osversion) "
				+ "WHERE serialnumber = ?")) {
			update.setString(1, device.getType());
			update.setString(2, device.getPushtoken());
			update.setString(3, os);
			update.setString(4, device.getOsVersion());
			update.setString(5, serial);
			// Zero updated rows means the serial number is new. Within this process,
			// update-then-insert cannot race, because the method is synchronized.
			if (update.executeUpdate() == 0) {
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO device (" + DEVICE_COLUMNS
						+ ") VALUES (?, ?, ?, ?, ?)")) {
					insert.setString(1, serial);
					insert.setString(2, device.getType());
					insert.setString(3, device.getPushtoken());
					insert.setString(4, os);
					insert.setString(5, device.getOsVersion());
					insert.executeUpdate();
				}
			}
		} catch (SQLException e) {
			// Wrapped unchecked, so callers need not handle SQLException.
			throw new IllegalStateException("Unable to store device " + serial, e);
		}
		// Read back, so the caller gets the merged row rather than only the incoming values.
		return getDevice(serial);
	}

	/**
	 * @return the stored device, or null when it is unknown
	 */
	public synchronized Device getDevice(String serialnumber) {
		// The serial number is the primary key, so there is at most one row.
		List<Device> devices = queryDevices("WHERE serialnumber = ?", serialnumber);
		return devices.isEmpty() ? null : devices.get(0);
	}

	public synchronized List<Device> getAllKnownDevices() {
		return queryDevices("ORDER BY serialnumber");
	}

	private List<Device> queryDevices(String condition, String... values) {
		List<Device> devices = new ArrayList<Device>();
		// The condition is appended to the SQL as is and only the values are bound, so callers
		// must pass fixed text.
		try (PreparedStatement select = connection.prepareStatement("SELECT " + DEVICE_COLUMNS + " FROM device " + condition)) {
			for (int i = 0; i < values.length; i++) {
				select.setString(i + 1, values[i]);
			}
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					// Columns are read by position, in DEVICE_COLUMNS order.
					Device device = new Device(rs.getString(1), rs.getString(2), null);
					device.setPushtoken(rs.getString(3));
					device.setDeviceOS(DeviceOS.parse(rs.getString(4)));
					device.setOsVersion(rs.getString(5));
					devices.add(device);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to read devices", e);
		}
		return devices;
	}

	public synchronized int getNumberOfKnownDevices() {
		return queryInt("SELECT COUNT(*) FROM device", 0);
	}

	/**
	 * @return the device count of the saved licence, or the evaluation limit while none is saved
	 */
	public synchronized int getNumberOfLicensedDevices() {
		// With no licence row yet, the evaluation limit applies; the tests expect 10.
		return queryInt("SELECT devices FROM license WHERE id = 1", CommonConstants.EVALUATION_MAX_DEVICES);
	}

	private int queryInt(String sql, int defaultValue) {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			// Only the first row's first column is read. No row gives defaultValue, and an SQL
			// NULL reads as 0 through getInt.
			return rs.next() ? rs.getInt(1) : defaultValue;
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to read the local database", e);
		}
	}

	/**
	 * Saves the licence granted by the activation service.
	 */
	public synchronized void saveLicense(String licenseKey, int devices) throws SQLException {
		// MERGE with KEY (id) inserts row 1 or replaces it, so a new activation overwrites the
		// previous licence.
		try (PreparedStatement merge = connection.prepareStatement("MERGE INTO license (id, licensekey, devices) KEY (id) VALUES (1, ?, ?)")) {
			merge.setString(1, licenseKey);
			merge.setInt(2, devices);
			merge.executeUpdate();
		}
	}

	/**
	 * @return the UUID of this installation, created on first use
	 */
	public synchronized String getInstanceUUID() throws SQLException {
		// Read first and create only when missing; synchronized keeps two callers in this process
		// from both inserting.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT uuid FROM instance WHERE id = 1")) {
			if (rs.next()) {
				return rs.getString(1);
			}
		}
		// 36 characters, the width of the uuid column.
		String uuid = UUID.randomUUID().toString();
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO instance (id, uuid) VALUES (1, ?)")) {
			insert.setString(1, uuid);
			insert.executeUpdate();
		}
		return uuid;
	}
}
