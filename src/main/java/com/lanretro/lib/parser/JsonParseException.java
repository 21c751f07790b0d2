package com.lanretro.lib.parser;

import java.io.IOException;

/**
 * Thrown for malformed JSON. The message says what is wrong and the byte offset where it was
 * found.
 */
public class JsonParseException extends IOException {
	private static final long serialVersionUID = 1L;

	public JsonParseException(String message) {
		super(message);
	}
}
