/*
 * Replacement for the app connection kit's DeviceController (the kit is not available from any registry).
 */
package com.weptun.appconkit.fundamentals.devicemanagement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices seen by this server, by serial number, in memory.
 */
public class DeviceController {

	private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

	/**
	 * Stores or replaces the device; null or a device without serial number is ignored.
	 */
	public void putDevice(Device device) {
		if (device != null && device.getSerialnumber() != null) {
			devices.put(device.getSerialnumber(), device);
		}
	}

	/**
	 * @return the device, or null for null or an unknown serial number
	 */
	public Device getDevice(String serialnumber) {
		return serialnumber == null ? null : devices.get(serialnumber);
	}
}
