/*
 * Turns the XML body of an executeMethod request into an iBizMethodParameter. read parses the
 * bytes and parse walks the root's children. parseFoundset builds one foundset per data element,
 * and parseRecord builds one record per dataset inside it. Known flags and numbers are trimmed and
 * converted, while unknown elements go into the params untrimmed.
 */
package ibiz.webservice.parser;

import com.weptun.appconkit.jee.data.entities.interfaces.DataMode;

import ibiz.webservice.data.iBizDataElement;
import ibiz.webservice.data.iBizDataRecord;
import ibiz.webservice.data.iBizFoundset;
import ibiz.webservice.data.iBizMethodParameter;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Reads an executeMethod request: &lt;ibiz id="..."&gt; with &lt;method&gt;, any number of parameters and
 * &lt;data&gt; foundsets in the form iBizFoundset writes them. Parameters with a typed setter in
 * iBizMethodParameter go through it, every other one is kept in the params as text.
 */
public class DataRequestParser extends RequestParser {

	public iBizMethodParameter parse(byte[] uncompressedInput) throws IOException {
		Element root = read(uncompressedInput).getRootElement();
		iBizMethodParameter parameter = new iBizMethodParameter();
		parameter.setID(root.attributeValue("id"));
		// Children are taken in document order. A repeated element calls its setter again, so the
		// last one wins, while each data element adds another foundset.
		for (Element child : root.elements()) {
			String text = child.getTextTrim();
			switch (child.getName()) {
			case "method":
				parameter.setMethod(text);
				break;
			case "data":
				parameter.getDatasets().add(parseFoundset(child));
				break;
			case "multirecords":
				// parseBoolean gives true only for "true" in any case; empty or other text gives
				// false.
				parameter.setMultiRecords(Boolean.parseBoolean(text));
				break;
			case "inbackground":
				parameter.setInBackground(Boolean.parseBoolean(text));
				break;
			case "neverrefreshs":
				parameter.setNeverRefreshs(Boolean.parseBoolean(text));
				break;
			case "candopaging":
				parameter.setCanDoPaging(Boolean.parseBoolean(text));
				break;
			case "alwaysrefresh":
				parameter.setAlwaysRefresh(Boolean.parseBoolean(text));
				break;
			case "usepreviousfoundsetName":
				parameter.setUsePreviousFoundsetName(Boolean.parseBoolean(text));
				break;
			case "longitude":
				// Non-numeric text throws NumberFormatException, which leaves this method.
				parameter.setLongitude(Double.parseDouble(text));
				break;
			case "latitude":
				parameter.setLatitude(Double.parseDouble(text));
				break;
			case "lastupdate":
				parameter.setLastupdate(text);
				break;
			default:
				// getText rather than getTextTrim keeps the surrounding whitespace of free
				// parameters such as formname.
				parameter.getParams().put(child.getName(), child.getText());
			}
		}
		return parameter;
	}

	private iBizFoundset parseFoundset(Element data) {
		iBizFoundset foundset = new iBizFoundset();
		for (Element child : data.elements()) {
			String text = child.getTextTrim();
			switch (child.getName()) {
			case "datasource":
				foundset.setDatasource(text);
				break;
			case "foundsetname":
				foundset.setName(text);
				break;
			case "selectedindex":
				// Integer.parseInt throws on empty or non-numeric text.
				foundset.setSelectedIndex(Integer.parseInt(text));
				break;
			case "datamode":
				// Any text other than "replace", ignoring case, gives APPEND.
				foundset.setDataMode("replace".equalsIgnoreCase(text) ? DataMode.REPLACE : DataMode.APPEND);
				break;
			case "variable":
				foundset.getDatasetVariables().put(child.attributeValue("name"), child.getText());
				break;
			case "dataset":
				foundset.addDatarecord(parseRecord(child));
				break;
			default:
				// rows and other derived elements are not read
			}
		}
		return foundset;
	}

	/**
	 * Example: a dataset holding one field with dataprovider text and content remember gives a
	 * record with no primary key and one value, remember, for text. The dataset's id attribute is
	 * not read.
	 */
	private iBizDataRecord parseRecord(Element dataset) {
		iBizDataRecord record = new iBizDataRecord();
		Element uniquekey = dataset.element("uniquekey");
		if (uniquekey != null) {
			for (Element key : uniquekey.elements("key")) {
				record.addPrimaryKey(new iBizDataElement(key.getText(), key.attributeValue("dataprovider")));
			}
		}
		for (Element field : dataset.elements("field")) {
			record.addValue(new iBizDataElement(field.getText(), field.attributeValue("dataprovider")));
		}
		return record;
	}
}
