package ibiz.webservice.data;

import ibiz.webservice.iBizServlet;

import javax.servlet.http.HttpSession;

import org.dom4j.Element;

/**
 * Query result object.  
 * <p>Each iBizQueryResult must be an analyzable WebService response.
 */
public interface iBizQueryResult {
	/**
	 * Each iBizQueryResult must be an analyzable WebService response.
	 * <p>
	 * Analyze the response of the webservice with the current analyzer.
	 *
	 * @param ibizServlet Servlet of this session
	 * @param session Current Session context.
	 * @return DOM-Element of the Object analyzed.
	 */
	Element analyze(iBizServlet ibizServlet, HttpSession session);
}
