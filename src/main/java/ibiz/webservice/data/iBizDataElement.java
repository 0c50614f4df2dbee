/*
 * Holds a field value together with the name of its dataprovider, both as strings. Format and type
 * are reachable only through deprecated members and carry @JsonIgnore, so Jackson leaves them out
 * of serialized output and ignores them on input. toString reports only dataprovider and value.
 */
package ibiz.webservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataElement;

/**
 * This is the representation of a Value of a Field 
 * 
 */
public class iBizDataElement extends AbstractDataElement {
	private String dataprovider = null;
	private String value = null;
	@JsonIgnore
	private String format = null;
	@JsonIgnore
	private String type = null;


	public iBizDataElement() {
	}

	public iBizDataElement(String value, String dataprovider) {
		this.value = value;
		this.dataprovider = dataprovider;
	}

	/**
	 * @return the dataprovider
	 */
	public String getDataprovider() {
		return dataprovider;
	}

	/**
	 * @param dataprovider the dataprovider to set
	 */
	public void setDataprovider(String dataprovider) {
		this.dataprovider = dataprovider;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "iBizDataElement [dataprovider=" + dataprovider + ", value="
				+ value + "]";
	}
	
	@Deprecated
	public iBizDataElement(String value, String dataprovider, String type) {
		this.value = value;
		this.dataprovider = dataprovider;
		this.type = type;
	}

	@Deprecated
	@JsonIgnore
	public String getFormat() {
		return format;
	}

	@Deprecated
	@JsonIgnore
	public void setFormat(String format) {
		this.format = format;
	}

	@Deprecated
	@JsonIgnore
	public void setType(String type) {
		this.type = type;
	}

	@Deprecated
	@JsonIgnore
	public String getType() {
		return type;
	}


}
