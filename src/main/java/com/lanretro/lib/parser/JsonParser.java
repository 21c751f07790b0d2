package com.lanretro.lib.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads one whole JSON document with JsonStreamParser. Empty input, or anything but white space
 * after the value, is a JsonParseException.
 */
public final class JsonParser {
	private JsonParser() {}

	public static Object parse(String json) throws JsonParseException {
		// Error offsets count UTF-8 bytes, not chars of json.
		return parse(json.getBytes(StandardCharsets.UTF_8));
	}

	public static Object parse(byte[] json) throws JsonParseException {
		return parse(new ByteArrayInputStream(json));
	}

	/**
	 * The same as parse(String), cast to whatever type the caller assigns. A mismatch surfaces
	 * there as a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T to(String json) throws JsonParseException {
		return (T) parse(json);
	}

	private static Object parse(InputStream in) throws JsonParseException {
		try (JsonStreamParser parser= new JsonStreamParser(in)) {
			if( parser.atEnd())
				throw new JsonParseException("Empty JSON document");
			Object value= parser.parse();
			if( !parser.atEnd())
				throw new JsonParseException("Unexpected data after the JSON value at byte " + parser.position());
			return value;
		} catch (JsonParseException e) {
			throw e;
		} catch (IOException e) {
			// a byte array cannot fail to read
			throw new UncheckedIOException(e);
		}
	}
}
