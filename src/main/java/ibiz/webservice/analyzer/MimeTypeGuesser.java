/*
 * Detects a MIME type for a byte array with Apache Tika's detector and maps it to a file extension
 * through a table read from the mimetypes.csv resource, which is resolved relative to this class's
 * package. guessMimeType falls back to application/octet-stream when detection throws.
 * getExtension chains detection and lookup and returns ".unk" for types missing from the table.
 * The parsed CSV file and the derived map are built on first use and kept in static fields for
 * every later call.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.iBizLogger;
import ibiz.webservice.util.CSVFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;

public class MimeTypeGuesser {

	public static Logger LOGGER = iBizLogger.getLogger(MimeTypeGuesser.class);

	private static CSVFile mimeFile;
	private static HashMap<String,String> mimeToExtension;

	/**
	 * Get the CSV File with mimetypes and extensions
	 * 
	 * @return
	 */
	public static CSVFile getMimeFile() {
		// If reading the resource throws IOException, the field stays null and null is returned,
		// so the next call tries again; callers must handle a null result.
		if (mimeFile==null) {
			try {
				mimeFile = new CSVFile(MimeTypeGuesser.class.getResourceAsStream("mimetypes.csv"), ",");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mimeFile;
	}

	/**
	 * Get the mapping between Mimetypes and file extensions
	 * @return
	 */
	public static synchronized HashMap<String, String> getMimeToExtension() {
		// Column 0 of each row is the MIME type key and column 1 the extension; a repeated MIME
		// type keeps the later row. If the CSV could not be loaded, an empty map is cached and
		// never refilled.
		if (mimeToExtension==null) {
			CSVFile aFile = getMimeFile();
			mimeToExtension = new HashMap<>();
			if (aFile != null) {
				for (int i=0; i<aFile.getNumberOfRows(); i++) {
					mimeToExtension.put(aFile.getRow(i)[0], aFile.getRow(i)[1]);
				}
			}
		}
		return mimeToExtension;
	}

	/**
	 * Returns the mime type of the provided byte array.
	 * 
	 * @param data
	 * @return
	 */
	public static String guessMimeType(byte[] data) {
		// A null array throws NullPointerException here, before the try, so the octet-stream
		// fallback does not apply to it.
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		String result = "application/octet-stream";
		try{
		    BufferedInputStream bis = new BufferedInputStream(bais);
	        AutoDetectParser parser = new AutoDetectParser();
	        Detector detector = parser.getDetector();
	        // Empty metadata gives the detector no filename hint, so the result depends on the
	        // bytes alone.
	        Metadata md = new Metadata();
	        MediaType mediaType = detector.detect(bis, md);
	        result = mediaType.toString();
		} catch (Exception e) {
			LOGGER.error("Unable to detect mime type: ", e);
		} finally {
			IOUtils.closeQuietly(bais);
		}
		return result;
	}

	/**
	 * Get the correct file extension of the provided byte array. 
	 * 
	 * @param data
	 * @return
	 */
	public static String getExtension(byte[] data) {
		String mimeType = MimeTypeGuesser.guessMimeType(data);
		// The extension is returned exactly as stored in column 1 of the CSV, while the fallback
		// ".unk" carries a leading dot.
		String extension = MimeTypeGuesser.getMimeToExtension().get(mimeType);
		if (extension == null) {
			return ".unk";
		} else {
			return extension;
		}
	}

}
