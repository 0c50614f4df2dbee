/*
 * Replacement for the app connection kit's Zipper (the kit is not available from any registry).
 */
package com.weptun.appconkit.jee.utilities;

import com.weptun.appconkit.jee.javascript.interfaces.constants.ICONTENTENCODING.CONTENTENCODING;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Compresses and uncompresses bodies with gzip, deflate (zlib) or not at all (identity).
 * An empty input gives an empty output.
 */
public class Zipper {

	public static byte[] compressByteArray(byte[] input, CONTENTENCODING encoding) throws IOException {
		if (input.length == 0 || encoding == CONTENTENCODING.IDENTITY) {
			return input;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream out = encoding == CONTENTENCODING.GZIP ? new GZIPOutputStream(baos) : new DeflaterOutputStream(baos);
		out.write(input);
		out.close();
		return baos.toByteArray();
	}

	public static byte[] uncompressBytes(byte[] input, CONTENTENCODING encoding) throws IOException {
		if (input.length == 0 || encoding == CONTENTENCODING.IDENTITY) {
			return input;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		InputStream in = encoding == CONTENTENCODING.GZIP ? new GZIPInputStream(bais) : new InflaterInputStream(bais);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
