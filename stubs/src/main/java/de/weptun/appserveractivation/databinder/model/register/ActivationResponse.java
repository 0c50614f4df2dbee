/*
 * Replacement for the activation service's ActivationResponse (the activation service's model is not
 * available from any registry).
 */
package de.weptun.appserveractivation.databinder.model.register;

import java.io.Serializable;

/**
 * The answer to an activation: whether it was granted, why not, and the licence.
 */
public class ActivationResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean activated = false;
	private String message;
	private String license_key;
	private int devices;

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLicense_key() {
		return license_key;
	}

	public int getDevices() {
		return devices;
	}
}
