/*
 * Replacement for the app connection kit's AbstractStatusMessage (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.entities.abstractimpl;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A message with a status code for the client, optionally carrying an object for the server side.
 */
public abstract class AbstractStatusMessage {

	private String message = null;
	private int code = 0;
	@JsonIgnore
	private Object attachedObject = null;

	public AbstractStatusMessage() {
	}

	public AbstractStatusMessage(String message, int code) {
		this.message = message;
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@JsonIgnore
	public void setAttachedObject(Object attachedObject) {
		this.attachedObject = attachedObject;
	}
}
