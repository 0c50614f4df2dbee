/*
 * Replacement for the app connection kit's AbstractDataRecord (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.entities.abstractimpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A record: its key elements and its value elements. Neither list is ever null.
 */
public abstract class AbstractDataRecord<E extends AbstractDataElement> {

	private List<E> keys = new ArrayList<E>();
	private List<E> values = new ArrayList<E>();

	public List<E> getKeys() {
		return keys;
	}

	public void setKeys(List<E> keys) {
		this.keys = keys != null ? keys : new ArrayList<E>();
	}

	public List<E> getValues() {
		return values;
	}

	public void setValues(List<E> values) {
		this.values = values != null ? values : new ArrayList<E>();
	}

	public abstract void addValue(E valueElement);
}
