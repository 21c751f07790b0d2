package com.lanretro.lib.parser;

/**
 * Thrown for text that is not a valid expression. Unchecked, so callers of Parser.parse need not
 * declare it.
 */
public class InvalidExpressionException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public InvalidExpressionException(String message) {
		super(message);
	}

	public InvalidExpressionException(String message, Throwable cause) {
		super(message, cause);
	}
}
