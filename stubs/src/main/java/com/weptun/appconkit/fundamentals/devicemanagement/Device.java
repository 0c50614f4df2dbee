/*
 * Replacement for the app connection kit's Device (the kit is not available from any registry).
 */
package com.weptun.appconkit.fundamentals.devicemanagement;

import com.weptun.appconkit.fundamentals.logging.DebugLevel;
import com.weptun.appconkit.fundamentals.logging.ILoggedDevice;

/**
 * A client device, known by its serial number.
 */
public class Device implements ILoggedDevice {

	private String serialnumber;
	private String type;
	private DebugLevel debugLevel;
	private String pushtoken = null;
	private DeviceOS deviceOS = DeviceOS.UNKNOWN;
	private String osVersion = null;

	public Device(String serialnumber, String type, DebugLevel debugLevel) {
		this.serialnumber = serialnumber;
		this.type = type;
		this.debugLevel = debugLevel;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public DebugLevel getDebugLevel() {
		return debugLevel;
	}

	public void setDebugLevel(DebugLevel debugLevel) {
		this.debugLevel = debugLevel;
	}

	public String getPushtoken() {
		return pushtoken;
	}

	public void setPushtoken(String pushtoken) {
		this.pushtoken = pushtoken;
	}

	public DeviceOS getDeviceOS() {
		return deviceOS;
	}

	public void setDeviceOS(DeviceOS deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
