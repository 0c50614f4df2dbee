package ibiz.testactions;

import ibiz.webservice.annotations.Dataprovider;
import ibiz.webservice.annotations.ModelObject;

/** A model of the actions used to test the action lookup. */
@ModelObject(datasource = "db:notes")
public class Note {

	/**
	 * The datasource db:notes that the test requests send is matched to this model.
	 */
	@Dataprovider(isKey = true)
	private int id;

	@Dataprovider
	private String text;

	public String getText() {
		return text;
	}
}
