/*
 * Converts a string value to a Java object by a case-insensitive type name: "string" returns it
 * unchanged, "float" gives a Float and "date" gives a Date; any other name yields null.
 */
package ibiz.webservice.data;

import ibiz.webservice.iBizLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class iBizDataParser {
	protected static Logger LOGGER = iBizLogger.getLogger(iBizDataParser.class);
	
	public static Object parse(String type, String value) {
		// A null type throws NullPointerException.
		if(type.equalsIgnoreCase("string")) {
			return value;
		}
		if(type.equalsIgnoreCase("float")) {
			// Bad or null input throws NumberFormatException or NullPointerException here, with no
			// fallback like the date branch has.
			return Float.parseFloat(value);
		}
		if(type.equalsIgnoreCase("date")) {
			// Expected format: yyyy-MM-dd'T'HH:mm:ss.SSSZ; unparsable values fall back to the epoch
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Date returnDate = new Date(0);
			
			try {
				returnDate = dateFormat.parse( value );
			} catch (ParseException e) {
				LOGGER.error("Error parsing Date " + value);
			}
			return returnDate;
		}
		return null;
	}
}
