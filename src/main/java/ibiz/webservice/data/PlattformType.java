/*
 * Kinds of client device: phone, tablet, or unknown.
 */
package ibiz.webservice.data;

public enum PlattformType {
	PHONE,
	TABLET,
	UNKNOWN
}
