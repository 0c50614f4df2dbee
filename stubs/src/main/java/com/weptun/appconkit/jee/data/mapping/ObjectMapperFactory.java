/*
 * Replacement for the app connection kit's ObjectMapperFactory (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.mapping;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperFactory {

	/**
	 * A new mapper that ignores unknown properties, configured by the given config.
	 */
	public static ObjectMapper createObjectMapper(AbstractObjectMapperConfig config) {
		ObjectMapper om = new ObjectMapper();
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		config.configure(om);
		return om;
	}
}
