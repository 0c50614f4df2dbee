/*
 * Sends text push messages to Android devices through GCM and to iOS devices through APNs, reading
 * the credentials from the servlet's iBiz configuration. The list and device-id methods resolve
 * their targets (device ids through the database manager) and pass each one to
 * sendPushMessageToToken, which checks the OS and token and then calls the platform sender. Single
 * sends report failure as false, while list sends return the entries that failed. A single
 * instance is built on the first getInstance call and keeps that call's ServletContext.
 */
package ibiz.webservice.push;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.weptun.appconkit.fundamentals.devicemanagement.Device;
import com.weptun.appconkit.fundamentals.devicemanagement.DeviceOS;

import ibiz.webservice.database.DatabaseManager;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class PushManager {
	private static final Logger LOGGER = iBizLogger.getLogger(PushManager.class);
	
	private static PushManager INSTANCE = null;
	private DatabaseManager databaseManager;
	private ServletContext ctx;
	
	private static final String ANDROID_API_KEY = "android_api_key";
	private static final String ANDROID_PAYLOAD_KEY = "ACK_MESSAGE";
	private static final String IOS_CERT_FILE = "ios_cert_file";
	private static final String IOS_CERT_PASSWORD = "ios_cert_password";

	private PushManager(ServletContext ctx) throws Exception {
		this.ctx = ctx;
		databaseManager = DatabaseManager.getInstance(ctx);
	}
	
	/**
	 * Later calls ignore their ctx argument and return the instance created first.
	 */
	public static PushManager getInstance(ServletContext ctx) throws Exception {
		if(INSTANCE == null) {
			INSTANCE = new PushManager(ctx);
		}
		
		return INSTANCE;
	}
	
	private String getAndroidAPIKey() {
		return iBizServlet.getIBizConfigValue(ANDROID_API_KEY, ctx);
	}
	
	private String getIOSCertFile() {
		return iBizServlet.getIBizConfigValue(IOS_CERT_FILE, ctx);
	}
	
	private String getIOSCertPassword() {
		return iBizServlet.getIBizConfigValue(IOS_CERT_PASSWORD, ctx);
	}
	
	/**
	 * Every device is tried even after a failure; the &= makes the result false if any send
	 * failed, and true when no devices are stored.
	 */
	public boolean sendPushMessageToAllKnownDevices(String message) throws IOException {
		boolean ret = true;
		
		for(Device device : databaseManager.getAllKnownDevices()) {
			ret &= sendPushMessageToDevice(device, message);
		}
		
		return ret;
	}
	
	/**
	 * Returns false without sending when the id has no stored device.
	 */
	public boolean sendPushMessageToDeviceId(String deviceId, String message) throws IOException {

		Device device = databaseManager.getDevice(deviceId);
		
		if(device == null) {
			LOGGER.error("Device is unknown: " + deviceId);
			return false;
		}

		return sendPushMessageToDevice(device, message);
	}
	
	/**
	 * Returns, in input order, the ids that were unknown or whose send was rejected; an empty list
	 * means every send returned true.
	 */
	public List<String> sendPushMessageToDeviceIds(List<String> deviceIds, String message) throws IOException {
		List<String> failedDeviceIds = new ArrayList<String>();
		
		for(String deviceId : deviceIds) {
			if(!sendPushMessageToDeviceId(deviceId, message)) {
				failedDeviceIds.add(deviceId);
			}
		}
		
		return failedDeviceIds;
	}
	
	public boolean sendPushMessageToDevice(Device device, String message) throws IOException {

		return sendPushMessageToToken(device.getDeviceOS(), device.getPushtoken(), message);
	}
	
	public List<Device> sendPushMessageToDevices(List<Device> devices, String message) throws IOException {
		List<Device> failedDevices = new ArrayList<Device>();
		
		for(Device device : devices) {
			if(!sendPushMessageToDevice(device, message)) {
				failedDevices.add(device);
			}
		}
		
		return failedDevices;
	}

	/**
	 * Checks run in order: the OS must be set and not UNKNOWN, then the token must be non-empty;
	 * only ANDROID and IOS are dispatched, and any other OS value ends in false.
	 */
	public boolean sendPushMessageToToken(DeviceOS deviceOS, String token, String message) throws IOException {
		if(deviceOS == null || deviceOS == DeviceOS.UNKNOWN) {
			LOGGER.error("Cannot send push message because of unknown device os: " + message);
			return false;
		}
		
		if(token == null || token.isEmpty()) {
			LOGGER.error("Cannot send push because token is empty.");
			return false;
		}
		
		if(deviceOS == DeviceOS.ANDROID) {
			return sendAndroidPush(token, message);
		}
		
		if(deviceOS == DeviceOS.IOS) {
			return sendIOSPush(token, message);
		}
		
		return false;
	}
	
	/**
	 * Builds a new APNs service aimed at the production gateway on every call; a missing password
	 * is only logged, and true is returned once push returns without throwing.
	 */
	private boolean sendIOSPush(String token, String message) {
		
		String cert_file = getIOSCertFile();
		String cert_password = getIOSCertPassword();
		
		if(cert_file == null || cert_file.isEmpty()) {
			LOGGER.error("Cannot send push, iOS cert file is not configured.");
			return false;
		}
		
		if(cert_password == null || cert_password.isEmpty()) {
			LOGGER.info("The password for the iOS push certificate is empty - sending the push might fail.");
		}
		
		// The configured path is taken as relative to the web application and mapped to a
		// file-system path.
		String cert_file_abs = ctx.getRealPath(cert_file);

		ApnsService service = APNS.newService()
				  .withCert(cert_file_abs, cert_password)
				  .withProductionDestination()
				  .build();

		String payload = APNS.newPayload().alertBody(message).build();
		
		service.push(token, payload);
		
		return true;
	}
	
	/**
	 * Only a null key stops the send; an empty key is passed to the Sender as is.
	 */
	private boolean sendAndroidPush(String token, String message) throws IOException {
		String apiKey = getAndroidAPIKey();
		
		if(apiKey == null) {
			LOGGER.error("Unable to send push message, Android API key is not configured.");
			return false;
	    }
	    
	    Sender sender = new Sender(apiKey);
		Message gcmMessage = new Message.Builder()
				.addData(ANDROID_PAYLOAD_KEY, message)
				.build();
	    // Five is passed as the retry count, and true is returned whenever send returns without
	    // throwing.
	    sender.send(gcmMessage, token, 5);
	    return true;
	}

	/**
	 * All tokens share the one given OS; the failed tokens come back in input order.
	 */
	public List<String> sendPushMessageToTokens(DeviceOS deviceOS, List<String> tokens,
			String message) throws IOException {
		List<String> failedTokens = new ArrayList<String>();
		
		for(String token : tokens) {
			if(!sendPushMessageToToken(deviceOS, token, message)) {
				failedTokens.add(token);
			}
		}
		
		return failedTokens;
	}
}
