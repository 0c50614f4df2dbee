/*
 * Turns a foundset of data records into a dom4j "data" element for the XML response. It also adds
 * records, returns the selected record and converts records to typed objects. analyze writes
 * header children such as rows, datasource, datamode, selectedindex, foundsetname and hasmore,
 * then appends one dataset element per record from createDatasetElements. The sendNullValues flag
 * controls whether keys and fields with null values are written, both here and in
 * prepareForSerialization.
 */
package ibiz.webservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractDataset;
import com.weptun.appconkit.jee.data.entities.interfaces.DataMode;

import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections15.list.SetUniqueList;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Foundset Object.
 *
 */
public class iBizFoundset extends AbstractDataset<iBizDataElement, iBizDataRecord> implements iBizQueryResult {

	@JsonIgnore
	protected Logger LOGGER = iBizLogger.getLogger(iBizFoundset.class);
	
	/**
	 * Defaults to true, so keys and fields with null values are written as empty elements unless a
	 * caller turns this off.
	 */
	@JsonIgnore
	private boolean sendNullValues = true; 
	
	public Element analyze(iBizServlet servlet, HttpSession session) {
		Element dataElement = DocumentHelper.createElement("data");
		// rows counts the dataset elements that pass the null filter, so it can be smaller than
		// getRecords().size() when sendNullValues is false.
		List<Element> datasetElements = createDatasetElements(dataElement);
		
		dataElement.addElement("rows").addText(Integer.valueOf(datasetElements.size()).toString());
		
		if (getDatasource() != null) {
			dataElement.addElement("datasource").addText(getDatasource());
		} else {
			LOGGER.warn("iBizQuery has no Datasource");
		}

		// Only REPLACE is written, in lower case; any other mode leaves out the datamode element.
		if (getDataMode() == DataMode.REPLACE) {
			dataElement.addElement("datamode").addText(getDataMode().toString().toLowerCase());
		}

		// -1 means nothing is selected, so the element is left out.
		if (getSelectedIndex() != -1) {
			dataElement.addElement("selectedindex").addText(getSelectedIndex()+"");
		}

		if (getName() != null) {
			dataElement.addElement("foundsetname").addText(getName());
		}
		// hasmore is written only when true, so its text is always "true".
		if (isHasMore()) {
			dataElement.addElement("hasmore").addText(String.valueOf(isHasMore()));
		}

		// Appends the dataset elements after the header children, in record order.
		for (Element datasetEle : createDatasetElements(dataElement)) {
			dataElement.add(datasetEle);
		}

		return dataElement;
	}

	/**
	 * Builds one "dataset" element per record, holding a uniquekey element with its keys and then
	 * its fields.
	 */
	private List<Element> createDatasetElements(Element dataElement) {
		List<Element> datasetElements = new LinkedList<Element>();
		int i = 1;
		for (iBizDataRecord dataset : getRecords()) {
			boolean hasRecords = false;
			Element datasetElement = DocumentHelper.createElement("dataset");
			// The id is the record's 1-based position in getRecords(), counted before filtering,
			// so dropped records leave gaps: if record 2 is dropped, the ids are 1 and 3.
			datasetElement.addAttribute("id", Integer.valueOf(i).toString());
			// savetodb is written only when it is false.
			if (!dataset.isSaveToDataBase()) {
				datasetElement.addAttribute("savetodb", String.valueOf(dataset.isSaveToDataBase()));
			}

			Element uniquekey = datasetElement.addElement("uniquekey");
			for (iBizDataElement key : dataset.getKeys()) {
				// With sendNullValues true, a null key is written with empty text; with false, it
				// is skipped.
				if (isSendNullValues() || key.getValue() != null) { // Do not send keys that have null values!
					Element keyElement = uniquekey.addElement("key").addAttribute("dataprovider", key.getDataprovider());
					if (key.getValue() != null) {
						keyElement.addText(key.getValue());
					} else {
						keyElement.addText("");
					}
					hasRecords = true;
				}
			}

			for (iBizDataElement field : dataset.getValues()) {
				if (isSendNullValues() || field.getValue() != null) {
					Element fieldElement = datasetElement.addElement("field").addAttribute("dataprovider", field.getDataprovider());
					if (field.getValue() != null) {
						fieldElement.addText(field.getValue());
					} else {
						fieldElement.addText("");
					}
					hasRecords = true;
				}
			}
			// A record is dropped only when sendNullValues is false and none of its keys or fields
			// had a non-null value.
			if (hasRecords || (!hasRecords && isSendNullValues())) {
				datasetElements.add(datasetElement);
			}
			i++;
		}
		return datasetElements;
	}

	/**
	 * Prepares all records for serialization, passing on whether null values are to be left out.
	 */
	public void prepareForSerialization() {

		List<iBizDataRecord> allRecords = getRecords();
		if (allRecords != null) {

			for (iBizDataRecord aRecord : allRecords) {
				// The negated flag tells each record whether nulls are to be left out.
				aRecord.prepareForSerialization(!sendNullValues);
			}
		}
	}

	/**
	 * Add dataset to List of datasets.
	 * 
	 * @param dataset Dataset to add.
	 */
	public void addDatarecord(iBizDataRecord dataset) {
		getRecords().add(dataset);
	}

	/**
	 * Add datasets to List of datasets.
	 * 
	 * @param datasets Datasets to add.
	 */
	public void addDatarecords(List<iBizDataRecord> datasets) {
		getRecords().addAll(datasets);
	}

	@Override
	public iBizDataRecord getSelectedRecord() {
		// Any out-of-range index, including -1, returns null instead of throwing.
		if (getSelectedIndex() >= 0 && getSelectedIndex() < getRecords().size()) {
			return getRecords().get(getSelectedIndex());
		}
		return null;
	}

	public boolean isSendNullValues() {
		return sendNullValues;
	}
	
	public void setSendNullValues(boolean sendNullValues) {
		this.sendNullValues = sendNullValues;
	}

	@Deprecated
	@JsonIgnore
	public String getFoundsetName() {
		return getName();
	}
	@Deprecated
	@JsonIgnore
	public void setFoundsetName(String foundsetName) {
		setName(foundsetName);
	}
	
	@JsonIgnore @Deprecated
	public List<String> getAlldataproviders() {
		// SetUniqueList ignores repeated adds and keeps first-seen order, so a dataprovider shared
		// by several records is listed once.
		List<String> retValue = SetUniqueList.decorate(new ArrayList<String>());
		for (iBizDataRecord record : getRecords()) {
			retValue.addAll(record.getDataprovider());
		}
		return retValue;
	}

	@JsonIgnore @Deprecated
	public List<String> getDataprovider() {
		return getAlldataproviders();
	}
	/**
	 * Do nothing! for JSON Deserialization
	 * @param newDataprovider
	 */
	public void setDataprovider(List<String> newDataprovider) {
	}
	
	/**
	 * Create a typed list.
	 * @param clazz The class type to create.
	 * @return returns a new list with the typed data records.
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public <T> List<T> getAsTypedList(Class<T> clazz) throws InstantiationException, IllegalAccessException {
		List<T> ret = new ArrayList<T>();
		for (iBizDataRecord record : getRecords()) {
			// Records are converted in order; an instantiation or access exception from any record
			// aborts the whole conversion.
			ret.add(record.getAsType(clazz));
		}
		return ret;
	}
}
