/*
 * Replacement for the app connection kit's ILoggedDevice (the kit is not available from any registry).
 */
package com.weptun.appconkit.fundamentals.logging;

/**
 * A device that may log remotely.
 */
public interface ILoggedDevice {

	DebugLevel getDebugLevel();
}
