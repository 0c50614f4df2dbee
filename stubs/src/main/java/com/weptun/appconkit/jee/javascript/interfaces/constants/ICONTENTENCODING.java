/*
 * Replacement for the app connection kit's ICONTENTENCODING (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.javascript.interfaces.constants;

public interface ICONTENTENCODING {

	/** The compression of a request or response body. */
	enum CONTENTENCODING {
		GZIP,
		DEFLATE,
		IDENTITY
	}
}
