/*
 * Replacement for the app connection kit's DeviceOS (the kit is not available from any registry).
 */
package com.weptun.appconkit.fundamentals.devicemanagement;

public enum DeviceOS {
	ANDROID,
	IOS,
	UNKNOWN;

	/**
	 * @return the OS of the name, ignoring case; UNKNOWN for null or any other name
	 */
	public static DeviceOS parse(String name) {
		for (DeviceOS os : values()) {
			if (os.name().equalsIgnoreCase(name)) {
				return os;
			}
		}
		return UNKNOWN;
	}
}
