package ibiz.webservice.parser;

import ibiz.webservice.data.iBizMedia;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Reads a media request, &lt;ibiz&gt;&lt;media id="..."/&gt;&lt;/ibiz&gt;; the media's name is the requested id.
 */
public class MediaRequestParser extends RequestParser {

	public iBizMedia parse(byte[] uncompressedInput) throws IOException {
		Element media = read(uncompressedInput).getRootElement().element("media");
		iBizMedia ret = new iBizMedia();
		// Without a <media> element the media has no name; this is not an error.
		if (media != null) {
			ret.setName(media.attributeValue("id"));
		}
		return ret;
	}
}
