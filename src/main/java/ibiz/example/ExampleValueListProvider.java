/*
 * Answers value list requests with a fixed list of three countries for "countries" and an empty
 * list for any other name; the session is not consulted.
 */
package ibiz.example;

import ibiz.webservice.data.iBizValueListEntry;
import ibiz.webservice.data.iBizValueListProvider;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * The example's value lists: "countries".
 */
public class ExampleValueListProvider implements iBizValueListProvider {

	@Override
	public List<iBizValueListEntry> getValueList(String name, HttpSession session) {
		// A new list is made per call, so callers may change it; entries keep the order they are
		// added in.
		List<iBizValueListEntry> entries = new ArrayList<iBizValueListEntry>();
		if ("countries".equals(name)) {
			entries.add(new iBizValueListEntry("Germany", "DE"));
			entries.add(new iBizValueListEntry("Austria", "AT"));
			entries.add(new iBizValueListEntry("Switzerland", "CH"));
		}
		return entries;
	}
}
