/*
 * Replacement for the app connection kit's ICALLPROTOCOL (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.javascript.interfaces.constants;

public interface ICALLPROTOCOL {

	/** How a method call is encoded: the XML protocol or JSON. */
	enum CALLPROTOCOL {
		WEPXML,
		JSONRPC
	}
}
