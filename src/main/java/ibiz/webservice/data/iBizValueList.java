/*
 * Carries the name and id of a requested value list, collects its entries and renders them as XML.
 * Entries are added through the list that getEntries returns, and analyze writes whatever that
 * list holds when it is called.
 */
package ibiz.webservice.data;

import ibiz.webservice.iBizServlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A value list by name and id, with its entries.
 */
public class iBizValueList extends iBizObject implements iBizQueryResult {

	private String valuelistName = null;
	private String valueListID = null;
	private final List<iBizValueListEntry> entries = new ArrayList<iBizValueListEntry>();

	public String getValuelistName() {
		return valuelistName;
	}

	public void setValuelistName(String valuelistName) {
		this.valuelistName = valuelistName;
	}

	public String getValueListID() {
		return valueListID;
	}

	public void setValueListID(String valueListID) {
		this.valueListID = valueListID;
	}

	public List<iBizValueListEntry> getEntries() {
		return entries;
	}

	@Override
	public Element analyze(iBizServlet ibizServlet, HttpSession session) {
		// For example, entries Germany/DE and Austria/AT give two entry children: the first has
		// caption Germany and text DE, the second caption Austria and text AT. The type attribute
		// is always "database".
		Element valuelist = DocumentHelper.createElement("valuelist");
		valuelist.addAttribute("name", valuelistName);
		valuelist.addAttribute("id", valueListID);
		valuelist.addAttribute("type", "database");
		for (iBizValueListEntry entry : entries) {
			valuelist.addElement("entry").addAttribute("caption", entry.getCaption()).addText(entry.getValue());
		}
		return valuelist;
	}
}
