/*
 * Replacement for the app connection kit's DebugLevel (the kit is not available from any registry).
 */
package com.weptun.appconkit.fundamentals.logging;

/**
 * The remote log level of a device. Each mask holds the bits of the level and of every more
 * severe level.
 */
public enum DebugLevel {
	ERROR(1),
	WARN(3),
	INFO(7),
	DEBUG(15),
	TRACE(31);

	private final int mask;

	DebugLevel(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}

	/**
	 * @param value a level name (any case) or a level's mask number
	 * @return the level, or null for null or anything else
	 */
	public static DebugLevel parse(String value) {
		for (DebugLevel level : values()) {
			if (level.name().equalsIgnoreCase(value) || String.valueOf(level.mask).equals(value)) {
				return level;
			}
		}
		return null;
	}
}
