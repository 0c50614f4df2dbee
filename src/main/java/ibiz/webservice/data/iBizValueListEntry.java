package ibiz.webservice.data;

/**
 * One entry of a value list: the caption the user sees and the value the app stores.
 */
public class iBizValueListEntry {

	/**
	 * Set once in the constructor; neither caption nor value is checked for null.
	 */
	private final String caption;
	private final String value;

	public iBizValueListEntry(String caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	public String getCaption() {
		return caption;
	}

	public String getValue() {
		return value;
	}
}
