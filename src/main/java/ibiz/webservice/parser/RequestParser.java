package ibiz.webservice.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads the XML of a request; external entities are switched off.
 */
abstract class RequestParser {

	/**
	 * @throws IOException when the request is not well-formed XML
	 */
	protected Document read(byte[] uncompressedInput) throws IOException {
		try {
			SAXReader reader = new SAXReader();
			// These three features stop the parser from fetching external entities or DTDs named
			// in a request.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return reader.read(new ByteArrayInputStream(uncompressedInput));
		} catch (DocumentException | SAXException e) {
			// Parse errors and feature errors both surface as IOException, so callers handle one
			// type.
			throw new IOException("Malformed request: " + e.getMessage(), e);
		}
	}
}
