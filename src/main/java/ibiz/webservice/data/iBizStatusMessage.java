package ibiz.webservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weptun.appconkit.jee.data.entities.abstractimpl.AbstractStatusMessage;

import ibiz.webservice.actions.iBizAction;
import ibiz.webservice.analyzer.LayoutAnalyzer;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Status message class.
 */
public class iBizStatusMessage extends AbstractStatusMessage implements iBizQueryResult {

	@JsonIgnore
	protected Logger LOGGER = iBizLogger.getLogger(iBizStatusMessage.class);
	
	@JsonIgnore
	public static final int CODE_LOGOUT_CLEAR_CACHE = 995;
	
	@JsonIgnore
	public static final int CODE_LOGOUT_RESET_CREDENTIALS_SHOW_REGISTRATION_FORM = 996;
	
	@JsonIgnore
	public static final int CODE_LOGOUT_CLEAR_DATA = 997;
	
	/**
	 * Status Message Code to save credentials and show the first form.
	 */
	@JsonIgnore
	public static final int CODE_SAVE_CREDENTIALS_SHOW_FIRST_FORM = 998;

	/**
	 * Status Message Code that triggers the Client to save the credentials that
	 * are sent together with a statusmessage.
	 */
	@JsonIgnore
	public static final int CODE_SAVE_CREDENTIALS = 999;

	/**
	 * ActionID to attach.
	 */
	@JsonIgnore
	private String actionID = null;

	/**
	 * An action defined within this class.
	 */
	@JsonIgnore
	private Element actionElement = null;

	/**
	 * Default empty constructor.
	 */
	public iBizStatusMessage() {
	}
	
	/**
	 * Constructor for code, with empty message
	 * @param code The status code.
	 */
	public iBizStatusMessage(int code) {
		// The message text is empty, not null.
		super ("", code);
	}

	/**
	 * @return current attached action.
	 */
	@JsonIgnore
	public String getActionID() {
		return actionID;
	}

	/**
	 * Add an action ID to this Message.
	 * @param actionID
	 */
	@JsonIgnore
	public void setActionID(String actionID) {
		this.actionID = actionID;
	}

	/**
	 * Constructor with action.
	 * @param m String Message
	 * @param c Status Code
	 * @param actionID Action ID
	 */
	public iBizStatusMessage(String m, int c, String actionID) {
		super(m, c);
		this.actionID = actionID;
	}

	/**
	 * An action defined within this class. 
	 * @param m String Message
	 * @param c Status Code
	 * @param actionElement The action to attach.
	 */
	public iBizStatusMessage(String m, int c, Element actionElement) {
		super(m, c);
		this.actionElement = actionElement;
	}

	/**
	 * Constructor with a string message and a code.
	 * @param m String Message
	 * @param c Status Code
	 */
	public iBizStatusMessage(String m, int c) {
		super(m, c);
	}
	
	/**
	 * Constructor using iBiz Action.
	 * @param m String Message
	 * @param c Status Code
	 * @param ibizAction iBiz Action
	 */
	public iBizStatusMessage(String m, int c, iBizAction ibizAction) {
		// The iBizAction must not be null; its action element is attached as with the element
		// constructor.
		this (m, c, ibizAction.getAction());
	}
	
	/**
	 * An action defined within this class.
	 */
	@JsonIgnore
	public Element getActionElement() {
		return actionElement;
	}

	/**
	 * Set an action defined within this class.
	 * @param actionElement New action to set.
	 */
	@JsonIgnore
	public void setActionElement(Element actionElement) {
		// The element is also stored as the parent's attached object.
		setAttachedObject(actionElement);
		this.actionElement = actionElement;
	}

	/**
	 * Analyze the status message.
	 * @param servlet iBizServlet
	 * @param session Current Session
	 * @return DOM Element of this class.
	 */
	@JsonIgnore
	public Element analyze(iBizServlet servlet, HttpSession session) {
		Element statusRootElement = DocumentHelper.createElement("statusmessage");
		statusRootElement.addElement("message").addText(getMessage());
		statusRootElement.addElement("code").addText(String.valueOf(getCode()));
		
		// The action file is read only when an action ID is set.
		if (getActionID() != null) {
			String locale = servlet.getCurrentLanguageCode(session);
			String platform = servlet.getCurrentPlatform(session);
			String graphicsQuality = servlet.getCurrentGraphicsQuality(session);

			// analyze the action file and copy the action with the current id
			LayoutAnalyzer layoutAnalyzer = new LayoutAnalyzer(servlet);
			File f = layoutAnalyzer.searchActionFile(locale, platform, graphicsQuality);
			try {
				SAXReader reader = new SAXReader();
				// External entities and DTD loading are switched off, so parsing uses only the
				// local file.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc;
				try (FileInputStream fis = new FileInputStream(f)) {
					doc = reader.read(fis);
				}
				Element actionRoot = doc.getRootElement();
				// Actions are expected as children of the root's first child element. Missing ones
				// throw, and the catch block handles that.
				Element actions = actionRoot.elements().get(0);

				// find action
				Element actionForId = null;
				for (Element ele : actions.elements()) {
					String curId = ele.attributeValue("id");
					if (curId != null && curId.equals(getActionID())) {
						// The copy keeps the parsed file document unchanged and gives the element
						// no parent, so it can be added below.
						actionForId = ele.createCopy();
						break;
					}
				}

				// add Element
				if (actionForId != null) {
					statusRootElement.add(actionForId);
				} else {
					LOGGER.debug("No matching action found for id: " + getActionID());
				}

				
			} catch (Exception ex) {
				// Any failure is logged and the message is still returned, just without the
				// action.
				LOGGER.fatal("Error while parsing action.xml: " + ex.getMessage());
			}
		}

		if (getActionElement() != null) {
			// The element is copied because a dom4j element can have only one parent. This also
			// lets the message be analyzed more than once.
			statusRootElement.add(getActionElement().createCopy());
		}

		return statusRootElement;
	}
}
