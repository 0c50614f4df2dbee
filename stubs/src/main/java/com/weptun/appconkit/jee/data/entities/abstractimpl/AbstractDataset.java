/*
 * Replacement for the app connection kit's AbstractDataset (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.entities.abstractimpl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.jee.data.entities.interfaces.DataMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A foundset: the records of one datasource with their selection, paging and variables.
 */
public abstract class AbstractDataset<E extends AbstractDataElement, R extends AbstractDataRecord<E>> {

	private List<R> records = new ArrayList<R>();
	private String datasource = null;
	private DataMode dataMode = DataMode.APPEND;
	private int selectedIndex = -1;
	private String name = null;
	private boolean hasMore = false;
	private Map<String, String> datasetVariables = new LinkedHashMap<String, String>();
	private int offset = 0;

	public List<R> getRecords() {
		return records;
	}

	public void setRecords(List<R> records) {
		this.records = records != null ? records : new ArrayList<R>();
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public DataMode getDataMode() {
		return dataMode;
	}

	public void setDataMode(DataMode dataMode) {
		this.dataMode = dataMode;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public Map<String, String> getDatasetVariables() {
		return datasetVariables;
	}

	public void setDatasetVariables(Map<String, String> datasetVariables) {
		this.datasetVariables = datasetVariables;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@JsonIgnore
	public abstract R getSelectedRecord();
}
