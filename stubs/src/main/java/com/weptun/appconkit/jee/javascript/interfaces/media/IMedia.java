/*
 * Replacement for the app connection kit's IMedia (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.javascript.interfaces.media;

import java.util.Date;

/**
 * A media file (picture, document) as the scripts see it.
 */
public interface IMedia {

	byte[] data();

	Date dateCreated();

	long fileSize();

	Date lastUpdated();

	String mediaID();

	String mimeType();

	String name();

	String path();

	void saveData();

	boolean storedInDatabase();
}
