/*
 * Replacement for the app connection kit's ExtendedDateFormat (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.utilities;

import java.text.SimpleDateFormat;

public class ExtendedDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public ExtendedDateFormat(String pattern) {
		super(pattern);
	}
}
