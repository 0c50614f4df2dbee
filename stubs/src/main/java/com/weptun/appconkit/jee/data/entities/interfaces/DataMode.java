/*
 * Replacement for the app connection kit's DataMode (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.entities.interfaces;

/**
 * How the client merges a foundset into its local data.
 */
public enum DataMode {
	APPEND,
	REPLACE
}
