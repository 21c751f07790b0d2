package com.lanretro.lib.parser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads UTF-8 JSON values one after another from a stream. Objects come back as LinkedHashMap,
 * arrays as ArrayList, whole numbers as Integer or Long, other numbers as Double. position() is the
 * byte offset just after the last value parsed.
 */
public class JsonStreamParser implements Closeable {
	private final PositionInputStream in;
	/**
	 * A byte read past the end of a number and given back, or -1 for none.
	 */
	private int back = -1;

	public JsonStreamParser(InputStream in) {
		// The buffer sits under the counter, so its read-ahead never shows in position().
		this.in= new PositionInputStream(new BufferedInputStream(in));
	}

	/**
	 * Counts from where the stream stood when it was handed in.
	 */
	public long position() {
		return back < 0 ? in.position() : in.position() - 1;
	}

	/**
	 * Returns the next value, or null at the end of the input. A literal null also gives null.
	 */
	public Object parse() throws IOException {
		int c= skipSpace();
		if( c < 0)
			return null;
		return value(c);
	}

	/**
	 * Skips white space and tells whether the input ends there. JsonParser uses it to refuse
	 * empty documents and trailing data.
	 */
	boolean atEnd() throws IOException {
		int c= skipSpace();
		if( c < 0)
			return true;
		back= c;
		return false;
	}

	/**
	 * A failure to close the input is ignored: nothing more is read from it.
	 */
	@Override
	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// ignored
		}
	}

	private int read() throws IOException {
		if( back >= 0) {
			int c= back;
			back= -1;
			return c;
		}
		return in.read();
	}

	private int skipSpace() throws IOException {
		int c;
		do {
			c= read();
		} while( c == ' ' || c == '\n' || c == '\r' || c == '\t');
		return c;
	}

	private Object value(int c) throws IOException {
		switch (c) {
		case '{':
			return object();
		case '[':
			return array();
		case '"':
			return string();
		case 't':
			literal("true");
			return Boolean.TRUE;
		case 'f':
			literal("false");
			return Boolean.FALSE;
		case 'n':
			literal("null");
			return null;
		default:
			if( c == '-' || (c >= '0' && c <= '9'))
				return number(c);
			throw unexpected(c);
		}
	}

	private Map<String, Object> object() throws IOException {
		Map<String, Object> map= new LinkedHashMap<>();
		int c= skipSpace();
		if( c == '}')
			return map;
		for(;;) {
			if( c != '"')
				throw unexpected(c);
			String key= string();
			c= skipSpace();
			if( c != ':')
				throw unexpected(c);
			// A repeated key keeps its first place and takes the last value.
			map.put(key, value(skipSpace()));
			c= skipSpace();
			if( c == '}')
				return map;
			if( c != ',')
				throw unexpected(c);
			c= skipSpace();
		}
	}

	private List<Object> array() throws IOException {
		List<Object> list= new ArrayList<>();
		int c= skipSpace();
		if( c == ']')
			return list;
		for(;;) {
			list.add(value(c));
			c= skipSpace();
			if( c == ']')
				return list;
			if( c != ',')
				throw unexpected(c);
			c= skipSpace();
		}
	}

	/**
	 * The opening quote has been read. Bytes at or above 0x80 are decoded as UTF-8 here, so the
	 * count of bytes read stays exact.
	 */
	private String string() throws IOException {
		StringBuilder sb= new StringBuilder();
		for(;;) {
			int c= read();
			if( c == '"')
				return sb.toString();
			if( c == '\\')
				escape(sb);
			else if( c < 0x20)
				throw c < 0 ? unexpected(c) : error("Control character in string", position() - 1);
			else if( c < 0x80)
				sb.append((char) c);
			else
				utf8(sb, c);
		}
	}

	/**
	 * Each \\uXXXX gives one char, so a surrogate pair written as two escapes joins up in the
	 * string by itself.
	 */
	private void escape(StringBuilder sb) throws IOException {
		int c= read();
		switch (c) {
		case '"': sb.append('"'); break;
		case '\\': sb.append('\\'); break;
		case '/': sb.append('/'); break;
		case 'b': sb.append('\b'); break;
		case 'f': sb.append('\f'); break;
		case 'n': sb.append('\n'); break;
		case 'r': sb.append('\r'); break;
		case 't': sb.append('\t'); break;
		case 'u':
			int u= 0;
			for( int i= 0; i < 4; i++) {
				c= read();
				int d= Character.digit(c, 16);
				if( c < 0 || c > 'f' || d < 0)
					throw unexpected(c);
				u= u << 4 | d;
			}
			sb.append((char) u);
			break;
		default:
			throw c < 0 ? unexpected(c) : error("Invalid escape '\\" + (char) c + "'", position() - 2);
		}
	}

	/**
	 * Overlong forms, surrogates and code points above 0x10FFFF are refused, as are bad lead or
	 * continuation bytes.
	 */
	private void utf8(StringBuilder sb, int c) throws IOException {
		long start= position() - 1;
		int n, cp, min;
		if( c >= 0xC2 && c <= 0xDF) {
			n= 1; cp= c & 0x1F; min= 0x80;
		} else if( c >= 0xE0 && c <= 0xEF) {
			n= 2; cp= c & 0x0F; min= 0x800;
		} else if( c >= 0xF0 && c <= 0xF4) {
			n= 3; cp= c & 0x07; min= 0x10000;
		} else
			throw error("Invalid UTF-8", start);
		while( n-- > 0) {
			int b= read();
			if( b < 0)
				throw unexpected(b);
			if( (b & 0xC0) != 0x80)
				throw error("Invalid UTF-8", start);
			cp= cp << 6 | (b & 0x3F);
		}
		if( cp < min || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF))
			throw error("Invalid UTF-8", start);
		sb.appendCodePoint(cp);
	}

	/**
	 * The byte after the number is given back, so position() ends on the number's last digit.
	 */
	private Number number(int c) throws IOException {
		long start= position() - 1;
		StringBuilder sb= new StringBuilder();
		boolean whole= true;
		if( c == '-') {
			sb.append('-');
			c= read();
		}
		int first= sb.length();
		c= digits(sb, c);
		if( sb.charAt(first) == '0' && sb.length() - first > 1)
			throw error("Leading zero in number", start);
		if( c == '.') {
			whole= false;
			sb.append('.');
			c= digits(sb, read());
		}
		if( c == 'e' || c == 'E') {
			whole= false;
			sb.append('e');
			c= read();
			if( c == '+' || c == '-') {
				sb.append((char) c);
				c= read();
			}
			c= digits(sb, c);
		}
		if( c >= 0)
			back= c;

		String s= sb.toString();
		if( whole) {
			try {
				long l= Long.parseLong(s);
				if( l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
					return (int) l;
				return l;
			} catch (NumberFormatException e) {
				// too big for a long, so it falls through to a double
			}
		}
		return Double.parseDouble(s);
	}

	/**
	 * Appends one or more digits starting with c and returns the byte after them.
	 */
	private int digits(StringBuilder sb, int c) throws IOException {
		if( c < '0' || c > '9')
			throw unexpected(c);
		do {
			sb.append((char) c);
			c= read();
		} while( c >= '0' && c <= '9');
		return c;
	}

	/**
	 * The first letter has been read already.
	 */
	private void literal(String word) throws IOException {
		for( int i= 1; i < word.length(); i++) {
			int c= read();
			if( c != word.charAt(i))
				throw unexpected(c);
		}
	}

	/**
	 * c was just read and not given back, so it stands at position() - 1.
	 */
	private JsonParseException unexpected(int c) {
		if( c < 0)
			return error("Unexpected end of input", position());
		if( c >= 0x20 && c < 0x7F)
			return error("Unexpected character '" + (char) c + "'", position() - 1);
		return error(String.format("Unexpected byte 0x%02X", c), position() - 1);
	}

	private static JsonParseException error(String what, long at) {
		return new JsonParseException(what + " at byte " + at);
	}
}
