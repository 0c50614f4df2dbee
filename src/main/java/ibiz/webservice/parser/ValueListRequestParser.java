/*
 * Reads the name and id of the requested value list into a new iBizValueList with no entries.
 * Without a valuelist element both stay null, and a missing attribute also gives null.
 */
package ibiz.webservice.parser;

import ibiz.webservice.data.iBizValueList;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Reads a value list request, &lt;ibiz&gt;&lt;valuelist name="..." id="..."/&gt;&lt;/ibiz&gt;.
 */
public class ValueListRequestParser extends RequestParser {

	public iBizValueList parse(byte[] uncompressedInput) throws IOException {
		Element valuelist = read(uncompressedInput).getRootElement().element("valuelist");
		iBizValueList ret = new iBizValueList();
		if (valuelist != null) {
			ret.setValuelistName(valuelist.attributeValue("name"));
			ret.setValueListID(valuelist.attributeValue("id"));
		}
		return ret;
	}
}
