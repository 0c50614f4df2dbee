/*
 * Replacement for the app connection kit's AbstractDataRequest (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.communication.requests.abstractimpl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataElement;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataRecord;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataset;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractStatusMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A method call of the client: the method, its parameters and the foundsets it sends along.
 */
public abstract class AbstractDataRequest<E extends AbstractDataElement, R extends AbstractDataRecord<E>, D extends AbstractDataset<E, R>, S extends AbstractStatusMessage> {

	private String id = null;
	private String method = null;
	private Map<String, Object> params = new HashMap<String, Object>();
	private List<D> datasets = new ArrayList<D>();

	@JsonProperty("id")
	public String getID() {
		return id;
	}

	@JsonProperty("id")
	public void setID(String id) {
		this.id = id;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params != null ? params : new HashMap<String, Object>();
	}

	public List<D> getDatasets() {
		return datasets;
	}

	public void setDatasets(List<D> datasets) {
		this.datasets = datasets != null ? datasets : new ArrayList<D>();
	}
}
