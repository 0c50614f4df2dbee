package ibiz.webservice.data;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Gives the entries of the value lists; the class is named by the setting "valuelistprovider".
 */
public interface iBizValueListProvider {

	/**
	 * Called with the requested list name and the HTTP session of the request.
	 */
	public List<iBizValueListEntry> getValueList(String name, HttpSession session);
}
