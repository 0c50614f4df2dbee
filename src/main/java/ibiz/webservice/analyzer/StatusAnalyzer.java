/*
 * Builds dom4j XML status documents rooted at an "ibiz" element. The instance buildXML reports the
 * session's state: last update time, solution uuid, login result (based on whether a
 * "headlessclient" attribute exists), username and framework version. The static overload wraps an
 * iBizStatusMessage's message and code. When the message carries an action id, it also copies the
 * matching action element from the action file that LayoutAnalyzer finds for the session's
 * language, platform and graphics quality. Any action element carried by the message itself is
 * appended after that.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.data.iBizStatusMessage;
import ibiz.webservice.iBizFrameworkVersion;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class StatusAnalyzer {

	private static Logger LOGGER = iBizLogger.getLogger(StatusAnalyzer.class);

	@SuppressWarnings("unchecked")
	public Document buildXML(HttpSession session) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element statusRootElement = root.addElement("status");

		// Any exception in this block, such as a ClassCastException when "lastupdate" holds
		// something other than a Date, is logged as fatal and only lastupdated is left out; the
		// elements below are still added.
		try {

			// A missing headless client is only logged here; the authentication element below
			// records it as "failed".
			if( session.getAttribute( "headlessclient" ) == null ) {
				LOGGER.error("Could not get solution");
			}

			Date lastUpdatedDate = new Date();
			if( session.getAttribute( "lastupdate" ) != null )
			lastUpdatedDate = (Date) session.getAttribute( "lastupdate" );

			// Output has milliseconds and a numeric zone offset such as +0100, the same pattern
			// iBizDataParser reads for "date" values.
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );

			statusRootElement.addElement("lastupdated").addText( dateFormat.format( lastUpdatedDate ) );

		} catch(Exception ex) {
			LOGGER.fatal( ex.getLocalizedMessage() );
		}

		// This cast is outside the try, so a non-String "uuid" attribute throws out of the method.
		if( session.getAttribute( "uuid" ) != null )
			statusRootElement.addElement("solutionuuid").addText((String) session.getAttribute("uuid"));

		// Both branches emit a username element with "no user" as the fallback; only the
		// authentication text differs.
		if( session.getAttribute( "headlessclient" ) != null ) {
			statusRootElement.addElement("authentication").addText( "logged in" );
			statusRootElement.addElement("username").addText( session.getAttribute("username") != null ? session.getAttribute("username").toString() : "no user" );
		} else {
			statusRootElement.addElement("authentication").addText( "failed" );
			if( session.getAttribute("username") != null ) {
				statusRootElement.addElement("username").addText( session.getAttribute("username").toString() );
			} else {
				statusRootElement.addElement("username").addText( "no user" );
			}
		}

		statusRootElement.addElement("frameworkmajorversion").addText( iBizFrameworkVersion.getMajor()+"" );
		statusRootElement.addElement("frameworkminorversion").addText( iBizFrameworkVersion.getMinor()+"" );
		return document;
	}


	/**
	 * Build the status message XML from an iBizStatusMessage
	 * 
	 * @param stat
	 * @param servlet
	 * @param session
	 * @return
	 */
	public static Document buildXML(iBizStatusMessage stat,
			iBizServlet servlet,
			HttpSession session) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element statusRootElement = root.addElement("statusmessage");

		// Write data
		statusRootElement.addElement("message").addText( stat.getMessage() );
		statusRootElement.addElement("code").addText( String.valueOf( stat.getCode() ) );
		
		if( stat.getActionID() != null ) {
			String locale = servlet.getCurrentLanguageCode( session );
			String platform = servlet.getCurrentPlatform( session);
			String graphicsQuality = servlet.getCurrentGraphicsQuality( session );
			LayoutAnalyzer layoutAnalyzer = new LayoutAnalyzer( servlet );
			File f = layoutAnalyzer.searchActionFile(	locale,
					platform,
					graphicsQuality
					);
			try{
				SAXReader reader = new SAXReader();
				// Turning off external entities keeps the reader from resolving entity references
				// to outside resources while parsing the action file.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc;
				try (FileInputStream fis = new FileInputStream(f)) {
					doc = reader.read(fis);
				}

				// Find the action element whose id matches the status message's action id
				Element actionRoot = doc.getRootElement();
				// Assumes the actions sit under the root's first child element; a root with no
				// children throws IndexOutOfBoundsException, which the catch below logs.
				Element actions = actionRoot.elements().get(0);
				Element actionForId = null;
				for( Element ele : actions.elements() ) {
					String curId = ele.attributeValue("id");
					if( curId != null && curId.equals(stat.getActionID()) ) {
						// Only the first element with a matching id is used; the copy has no
						// parent, which dom4j requires before it can be added to another document.
						actionForId = ele.createCopy();
						break;
					}
				}
				
				if( actionForId != null ) {
					statusRootElement.add( actionForId );
				} else {
					LOGGER.debug("No matching action found for id: " + stat.getActionID());
				}
			} catch (Exception ex) {
				// On any failure the status message is still returned, just without an action
				// element from the file.
				LOGGER.fatal("Error while parsing action.xml: " + ex.getMessage());
			}
		}

		// This element is added after any action copied from the file, so the output can hold
		// both.
		if( stat.getActionElement() != null) {
			statusRootElement.add( stat.getActionElement() );
		}

		return document;
	}
}
