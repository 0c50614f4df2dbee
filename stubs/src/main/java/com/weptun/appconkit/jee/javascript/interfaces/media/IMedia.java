/*
 * Replacement for the app connection kit's IMedia (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.javascript.interfaces.media;

/**
 * A media file (picture, document) as the scripts see it.
 */
public interface IMedia {
}
