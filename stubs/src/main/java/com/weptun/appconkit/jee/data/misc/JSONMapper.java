/*
 * Replacement for the app connection kit's JSONMapper (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.data.misc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONMapper {

	public static Object jsonToObject(ObjectMapper om, String json, Class<?> clazz) throws JsonProcessingException {
		return om.readValue(json, clazz);
	}

	/**
	 * @return the object as UTF-8 encoded JSON
	 */
	public static byte[] objectToJSON(Object object) throws JsonProcessingException {
		return objectToJSON(object, new ObjectMapper());
	}

	/**
	 * @return the object as UTF-8 encoded JSON
	 */
	public static byte[] objectToJSON(Object object, ObjectMapper om) throws JsonProcessingException {
		return om.writeValueAsBytes(object);
	}
}
