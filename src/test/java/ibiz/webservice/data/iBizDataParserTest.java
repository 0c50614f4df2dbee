/*
 * Checks iBizDataParser.parse for each type name: String keeps the text, float gives a Float, date
 * gives a Date, and an unknown type gives null.
 */
package ibiz.webservice.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

class iBizDataParserTest {

	@Test
	void parsesStringsFloatsAndDates() {
		assertEquals("text", iBizDataParser.parse("String", "text"));
		assertEquals(1.5f, iBizDataParser.parse("float", "1.5"));
		// 04:04:05 at +0100 is the same instant as the +0000 string in DataModelTest, so the
		// offset is applied.
		assertEquals(new Date(946782245000L), iBizDataParser.parse("date", "2000-01-02T04:04:05.000+0100"));
		assertEquals(new Date(0), iBizDataParser.parse("date", "2000-01-02"), "an unparsable date gives the epoch");
		assertNull(iBizDataParser.parse("blob", "x"));
	}
}
