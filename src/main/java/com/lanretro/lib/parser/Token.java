package com.lanretro.lib.parser;

import com.lanretro.lib.util.Json;

/**
 * A token of an expression. The code says what it is: 0 to 13 relational operators, 16 to 19
 * and, or, not, any, 20 a field, 32 to 37 and 255 literals. toString gives the token as written,
 * with literals in JSON form: strings double-quoted, sets as arrays, datestamps and masks quoted.
 */
public final class Token {
	static final int Field = 20;

	/**
	 * The end of the input, and the op of the empty expression. These four are compared by identity.
	 */
	public static final Token Eol = new Token(31, "");
	public static final Token And = new Token(16, "and");
	public static final Token Or = new Token(17, "or");
	public static final Token Not = new Token(18, "not");

	public final int token;
	/**
	 * The literal's Java value; the name of a field, the symbol of an operator.
	 */
	public final Object value;
	private final String text;

	Token(int token, String text) {
		this(token, text, text);
	}

	Token(int token, Object value, String text) {
		this.token = token;
		this.value = value;
		this.text = text;
	}

	public Object value() {
		return value;
	}

	public boolean isRelOp() {
		return token >= 0 && token <= 13;
	}

	public boolean isValue() {
		return token >= 32;
	}

	public String fieldName() {
		return (String)value;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * s as a JSON string.
	 */
	static String quote(String s) {
		return Json.toString(s);
	}
}
