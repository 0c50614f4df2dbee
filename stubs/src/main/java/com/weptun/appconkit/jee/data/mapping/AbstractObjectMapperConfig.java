/*
 * Replacement for the app connection kit's AbstractObjectMapperConfig (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.mapping;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Adds a project's own mappings to the object mappers made by ObjectMapperFactory.
 */
public abstract class AbstractObjectMapperConfig {

	public abstract void configure(ObjectMapper om);
}
