package ibiz.webservice.data;

import java.text.SimpleDateFormat;

public class iBizObject {

	/**
	 * Our internal default date format.
	 */
	protected static SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	
	/**
	 * Read as an iBizUserObject
	 * 
	 * @return UserObject
	 */
	public iBizUserObject getUserObject() {
		// Returns null when the object is of another type, so callers must check before use.
		if (this instanceof iBizUserObject) {
			return (iBizUserObject) this;
		} else {
			return null;
		}
	}
	
	/**
	 * Read as a MediaObject
	 * @return MediaObject
	 */
	public iBizMedia getMediaObject() {
		if (this instanceof iBizMedia) {
			return (iBizMedia)this;
		} else {
			return null;
		}
	}
	
	/**
	 * Read as a ValueList
	 * @return ValueList
	 */
	public iBizValueList getValueList() {
		if (this instanceof iBizValueList) {
			return (iBizValueList)this;
		} else {
			return null;
		}
	}
	
}
