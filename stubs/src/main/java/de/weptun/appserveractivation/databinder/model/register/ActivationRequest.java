/*
 * Replacement for the activation service's ActivationRequest (the activation service's model is not
 * available from any registry).
 */
package de.weptun.appserveractivation.databinder.model.register;

import de.weptun.appserveractivation.databinder.model.MachineInfo;

import java.io.Serializable;

/**
 * Asks for a licence key for a number of devices.
 */
public class ActivationRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private int devices;
	private String app_key;
	private String instance_uuid;
	private String app_identifier;
	private MachineInfo machine;

	public int getDevices() {
		return devices;
	}

	public void setDevices(int devices) {
		this.devices = devices;
	}

	public String getApp_key() {
		return app_key;
	}

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	public void setInstance_uuid(String instance_uuid) {
		this.instance_uuid = instance_uuid;
	}

	public String getApp_identifier() {
		return app_identifier;
	}

	public void setApp_identifier(String app_identifier) {
		this.app_identifier = app_identifier;
	}

	public void setMachine(MachineInfo machine) {
		this.machine = machine;
	}
}
