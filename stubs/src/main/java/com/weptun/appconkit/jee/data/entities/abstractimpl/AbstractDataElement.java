/*
 * Replacement for the app connection kit's AbstractDataElement (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.entities.abstractimpl;

/**
 * Base of a single value of a record.
 */
public abstract class AbstractDataElement {
}
