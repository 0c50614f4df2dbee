/*
 * Replacement for the app connection kit's AbstractDataResponse (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.communication.response.abstractimpl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataElement;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataRecord;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataset;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractStatusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a method call: the foundsets and status messages for the client.
 */
public abstract class AbstractDataResponse<E extends AbstractDataElement, R extends AbstractDataRecord<E>, D extends AbstractDataset<E, R>, S extends AbstractStatusMessage> {

	private String version = null;
	private String id = null;
	private List<D> datasets = new ArrayList<D>();
	private List<S> statusMessages = new ArrayList<S>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@JsonProperty("id")
	public String getID() {
		return id;
	}

	@JsonProperty("id")
	public void setID(String id) {
		this.id = id;
	}

	public List<D> getDatasets() {
		return datasets;
	}

	public void setDatasets(List<D> datasets) {
		this.datasets = datasets != null ? datasets : new ArrayList<D>();
	}

	public List<S> getStatusMessages() {
		return statusMessages;
	}

	public void setStatusMessages(List<S> statusMessages) {
		this.statusMessages = statusMessages != null ? statusMessages : new ArrayList<S>();
	}

	public void addDataset(D dataset) {
		datasets.add(dataset);
	}

	public void addStatusMessage(S statusMessage) {
		statusMessages.add(statusMessage);
	}
}
