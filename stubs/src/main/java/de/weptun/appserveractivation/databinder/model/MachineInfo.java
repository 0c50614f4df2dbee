/*
 * Replacement for the activation service's MachineInfo (the activation service's model is not available
 * from any registry).
 */
package de.weptun.appserveractivation.databinder.model;

import java.io.Serializable;

/**
 * Where the server asking for a licence runs.
 */
public class MachineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ip;
	private int port;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
