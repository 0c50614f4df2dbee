package ibiz.webservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.jee.data.communication.response.abstractimpl.AbstractDataResponse;
import com.weptun.appconkit.jee.data.entities.interfaces.DataMode;

import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * iBizQuery Class
 *
 */
public class iBizQuery extends AbstractDataResponse<iBizDataElement, iBizDataRecord, iBizFoundset, iBizStatusMessage> {

	protected Logger LOGGER = iBizLogger.getLogger(iBizQuery.class);

	/**
	 * The order of the response of a server request. 
	 * Needs to be remembered!
	 */
	private List<iBizQueryResult> resultList = new LinkedList<iBizQueryResult>();
	
	/**
	 * Constructor
	 */
	public iBizQuery() {
		// Every query is created as version 1.1.
		setVersion("1.1");
	}

	/**
	 * Create the XML document.
	 *
	 * @return XML Document.
	 */
	@JsonIgnore
	public Document getDocument(iBizServlet servlet, HttpSession session) {
		Document document = DocumentHelper.createDocument();
		// add root element
		Element root = document.addElement("ibiz");
		//
		// Results are added in their order, status messages go at the end.
		//
		ArrayList<iBizStatusMessage> statusMessages = new ArrayList<>();
		// Status messages are held back and written after all other results, whatever their
		// position in resultList.
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizStatusMessage) {
				statusMessages.add((iBizStatusMessage)result);
				continue;
			}
			// Foundsets, value lists and any other results are written in the order they were
			// added.
			root.add(result.analyze(servlet, session));
		}
		for (iBizStatusMessage aMessage : statusMessages) {
			root.add(aMessage.analyze(servlet, session));
		}
		return document;
	}

	/**
	 * Call {@link iBizFoundset#prepareForSerialization() prepareForSerialization()} on all datasets.
	 * Note only datasets in this instance, not on any iBizQueryResult or iBizDataset instance 
	 * attached to this instance.
	 */
	@JsonIgnore
	public void prepareForSerialization() {
		
		List<iBizFoundset> datasets = getDatasets();
		if (datasets != null) {
			for (iBizFoundset aFoundset : datasets) {
				aFoundset.prepareForSerialization();
			}
		}
	}
	
	
	//***********************************************************************************
	// Some convenience methods for adding data elements.
	// Use sparingly.
	//***********************************************************************************
	/**
	 * Add several {@link iBizFoundset}s and remember their order.
	 * @param foundsets list of {@link iBizFoundset}s
	 */
	@JsonIgnore
	public void addFoundsets(List<iBizFoundset> foundsets)  {
		for (iBizFoundset aFoundset : foundsets) {
			if (aFoundset != null) {
				addFoundset(aFoundset);
			}
		}
	}

	/**
	 * Add several {@link iBizStatusMessage}s and remember their order.
	 * @param messages list of {@link iBizStatusMessage}s
	 */
	@JsonIgnore
	public void addStatusMessages(List<iBizStatusMessage> messages) {
		for (iBizStatusMessage aMessage : messages) {
			addStatusMessage(aMessage);
		}
	}

	/**
	 * Add several {@link iBizQueryResult}s.  The sub-class will be computed.
	 * @param results list of {@link iBizQueryResult}s
	 */
	@JsonIgnore
	public void addQueryResults (List<iBizQueryResult> results) {
		for (iBizQueryResult aResult : results) {
			addQueryResult(aResult);
		}
	}
	/**
	 * Add a Status Message to list of statusMessages.
	 * 
	 * @param message
	 *            StatusMessage to add
	 */
	@Override
	public void addStatusMessage(iBizStatusMessage message) {
		super.addStatusMessage(message);
		// The message goes both into the parent's list and into resultList, which keeps the order
		// across all result types.
		resultList.add(message);
	}
	
	/**
	 * Add a {@link iBizFoundset} to list of datasets.
	 * @param foundset  
	 *            The dataset foundset to add
	 */
	@JsonIgnore
	public void addFoundset (iBizFoundset foundset) {
		if (foundset != null) {
			// Null foundsets are ignored rather than stored in either list.
			super.addDataset(foundset);
			resultList.add(foundset);
		}
	}

	/**
	 * Remember the order.
	 * @param result A {@link iBizQueryResult} to add.  The subclass will be computed.
	 */
	@JsonIgnore
	public void addQueryResult(iBizQueryResult result) {
		if (result != null) {
			if (result instanceof iBizStatusMessage) {
				super.addStatusMessage((iBizStatusMessage) result);
			} else if (result instanceof iBizFoundset) {
				// Goes through addDataset, not addFoundset, so the result is recorded in
				// resultList only once, by the line below.
				addDataset((iBizFoundset) result);
			}
			// Results that are neither messages nor foundsets are kept only in resultList.
			resultList.add(result);
		}
	}

	/**
	 * Collect all datasets followed by all status messages.
	 * @return	list of datasets and status messages.
	 */
	@JsonIgnore
	public List<iBizQueryResult> getResultList() {
		// The order here is all datasets, then all messages. It differs from the insertion order
		// in resultList and leaves out value lists.
		List<iBizQueryResult> retValue = new ArrayList<iBizQueryResult>();
		retValue.addAll(getDatasets());
		retValue.addAll(getStatusMessages());
		return retValue;
	}
	
	/**
	 * Replace the datasets and status messages with the given results.
	 * @param resultList
	 */
	public void setResultList(List<iBizQueryResult> resultList) {
		this.resultList.clear();
		setDatasets(new ArrayList<iBizFoundset>());
		setStatusMessages(new ArrayList<iBizStatusMessage>());
		addQueryResults(resultList);
	}

	/**
	 * Add a value list.
	 * @param valueList
	 */
	public void addValueList(iBizValueList valueList) {
		// Value lists live only in resultList, so they appear in the XML document but not in
		// getResultList().
		resultList.add(valueList);
	}
	
	/**
	 * Add value lists.
	 * @param valueLists
	 */
	public void addValueLists(List<iBizValueList> valueLists) {
		resultList.addAll(valueLists);
	}
	
	//*****************************************************************************
	// Convenience methods :
	// Set values on all Foundsets, read values from the first Foundset
	//*****************************************************************************
	/**
	 * @param index Selected index
	 */
	@Deprecated
	@JsonIgnore
	public void setSelectedIndex(int index) {
		//
		// TODO.  What if iBizQuery contains multiple foundsets?
		//
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				((iBizFoundset)result).setSelectedIndex(index);
			}
		}
	}

	/**
	 * @return selected index
	 */
	@Deprecated
	@JsonIgnore
	public int getSelectedIndex() {
		// Reads from the first foundset only; -1 when there is none.
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				return ((iBizFoundset)result).getSelectedIndex();
			}
		}
		return -1;
	}

	@Deprecated
	@JsonIgnore
	public String getDatasource() {
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				return ((iBizFoundset)result).getDatasource();
			}
		}
		return null;
	}

	@Deprecated
	@JsonIgnore
	public void setDatasource(String datasource) {
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				((iBizFoundset)result).setDatasource(datasource);
			}
		}
	}

	/**
	 * @param dataMode The data mode to send to the user.
	 */
	@Deprecated
	@JsonIgnore
	public void setDataMode(DataMode dataMode) {
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				((iBizFoundset)result).setDataMode(dataMode);
			}
		}
	}

	/**
	 * Add dataset to List of datasets.
	 * 
	 * @param dataset
	 *            Dataset to add
	 */
	@Deprecated
	@JsonIgnore
	public void addDatarecord(iBizDataRecord dataset) {
		boolean foundFoundset = false;
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				foundFoundset = true;
				((iBizFoundset)result).addDatarecord(dataset);
			}
		}
		// With no foundset present, a new one is created. It is added to resultList only, not to
		// the parent's datasets.
		if (!foundFoundset) {
			iBizFoundset newFoundset = new iBizFoundset();
			newFoundset.addDatarecord(dataset);
			resultList.add(newFoundset);
		}
	}

	@Deprecated
	@JsonIgnore
	public void addDatarecords(List<iBizDataRecord> datasets) {
		boolean foundFoundset = false;
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				((iBizFoundset)result).addDatarecords(datasets);
				foundFoundset = true;
			}
		}
		if (!foundFoundset) {
			iBizFoundset newFoundset = new iBizFoundset();
			newFoundset.addDatarecords(datasets);
			resultList.add(newFoundset);
		}
	}

	/**
	 * The {@link #setMessage(iBizStatusMessage) one} and only status message of this iBizQuery.
	 * @param message The message to set.
	 */
	@Deprecated
	@JsonIgnore
	public void setMessage(iBizStatusMessage message) {
		// Every status message is removed from resultList and the parent's list, and the given one
		// is appended at the end of both.
		ArrayList<iBizStatusMessage> toRemove = new ArrayList<iBizStatusMessage>();
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizStatusMessage) {
				toRemove.add((iBizStatusMessage)result);
			}
		}
		resultList.removeAll(toRemove);
		setStatusMessages(new ArrayList<iBizStatusMessage>());
		addStatusMessage(message);
	}

	/**
	 * @return The {@link #setMessage(iBizStatusMessage) one} and only status message of this iBizQuery.
	 */
	@Deprecated
	@JsonIgnore
	public iBizStatusMessage getMessage() {
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizStatusMessage) {
				return (iBizStatusMessage)result;
			}
		}
		return null;
	}
	
	/**
	 * @return Name of Foundset
	 */
	@JsonIgnore @Deprecated
	public String getFoundset() {
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				return ((iBizFoundset)result).getFoundsetName();
			}
		}
		return null;
	}

	/**
	 * Sets the foundset name on the foundsets of this request.
	 * 
	 * @param foundset The Foundset name.
	 */
	@Deprecated
	@JsonIgnore
	public void setFoundset(String foundset) {
		for (iBizQueryResult result : resultList) {
			if (result instanceof iBizFoundset) {
				((iBizFoundset)result).setFoundsetName(foundset);
			}
		}
	}
}
