/*
 * Replacement for the app connection kit's IDATEFORMATPATTERNS (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.javascript.interfaces.constants;

public interface IDATEFORMATPATTERNS {

	/** Date patterns of the transmission format; toString() gives the pattern. */
	enum DATEFORMATPATTERNS {
		DEFAULT_PATTERN("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		private final String pattern;

		DATEFORMATPATTERNS(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public String toString() {
			return pattern;
		}
	}
}
