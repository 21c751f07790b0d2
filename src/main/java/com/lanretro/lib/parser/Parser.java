package com.lanretro.lib.parser;

import com.lanretro.lib.util.TimeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Parses an expression into a tree of Nodes.
 * <pre>
 *   expression := [ or ]
 *   or         := and { "or" and }
 *   and        := not { "and" not }
 *   not        := "not" not | "(" or ")" | field relop value | field "any" ( literal | not )
 *   relop      := "==" | "!=" | ">=" | ">" | "<=" | "<" | like | nlike | match | nmatch | in | nin
 *   value      := literal | "[" [ literal { "," literal } ] "]"
 *   literal    := number | string | true | false | null | datestamp | a.b.c.d/n
 * </pre>
 * Fields are dotted names; keywords are case-insensitive. Strings take single or double quotes and
 * backslash escapes. A datestamp is an ISO-8601 date-time with a zone, written bare. A set holds no
 * mask. "== null" and "!= null" test for a missing or null field.
 */
public final class Parser {
	private static final Token Open= new Token(21, "("), Close= new Token(22, ")");
	private static final Token OpenSet= new Token(23, "["), CloseSet= new Token(24, "]"), Comma= new Token(25, ",");
	private static final Token Any= new Token(19, "any");
	private static final Token Null= new Token(255, null, "null");

	/**
	 * Operators and keyword literals by the text that stands for them.
	 */
	private static final Map<String, Token> symbols= new HashMap<>();
	static {
		String[] relops= { "!=", "==", "like", "nlike", ">=", ">", "<=", "<", "match", "nmatch", "in", "nin" };
		for(int i= 0; i < relops.length; i++)
			symbols.put(relops[i], new Token(i, relops[i]));
		for(Token t : new Token[] { Token.And, Token.Or, Token.Not, Any, Null, new Token(35, true, "true"), new Token(35, false, "false") })
			symbols.put(t.toString(), t);
	}

	private final String exp;
	private int pos;
	private int start; // where tok begins
	private Token tok;

	private Parser(String exp) {
		this.exp= exp;
		next();
	}

	/**
	 * Null or blank text gives Node.Empty.
	 */
	public static Node parse(String exp) throws InvalidExpressionException {
		if(exp == null || exp.isBlank())
			return Node.Empty;

		Parser p= new Parser(exp);
		Node root= p.or();
		if(p.tok != Token.Eol)
			throw p.error("unexpected '" + p.tok + "'");
		return root;
	}

	/**
	 * The operator or keyword literal for text, or null.
	 */
	static Token symbol(String text) {
		return symbols.get(text.toLowerCase(Locale.ROOT));
	}

	static boolean isField(String name) {
		if(name.isEmpty() || !fieldStart(name.charAt(0)) || symbol(name) != null)
			return false;
		for(int i= 1; i < name.length(); i++)
			if(!fieldPart(name.charAt(i)))
				return false;
		return true;
	}

	/**
	 * The number, datestamp or mask text stands for when written bare, or null.
	 */
	static Token literal(String text) {
		for(int i= 0; i < text.length(); i++)
			if(!bare(text.charAt(i)))
				return null;

		if(text.indexOf('/') >= 0) {
			Network mask= Network.of(text);
			return mask != null ? new Token(37, mask, Token.quote(text)) : null;
		}

		if(text.length() > 10 && text.charAt(10) == 'T') {
			try {
				return new Token(34, TimeUtils.parse(text), Token.quote(text));
			} catch(RuntimeException e) {
				// a date-time without a zone is no instant
				return null;
			}
		}

		if(!text.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
			return null;

		Number num;
		try {
			num= Integer.valueOf(text);
		} catch(NumberFormatException e) {
			try {
				num= Long.valueOf(text);
			} catch(NumberFormatException ignore) {
				num= Double.valueOf(text);
				if(((Double)num).isInfinite())
					return null;
			}
		}
		return new Token(32, num, num.toString());
	}

	private Node or() {
		Node n= and();
		while(tok == Token.Or) {
			next();
			n= new Node(Token.Or, n, and());
		}
		return n;
	}

	private Node and() {
		Node n= not();
		while(tok == Token.And) {
			next();
			n= new Node(Token.And, n, not());
		}
		return n;
	}

	private Node not() {
		if(tok == Token.Not) {
			next();
			return new Node(Token.Not, null, not());
		}

		if(tok == Open) {
			next();
			Node n= or();
			expect(Close);
			return n;
		}

		if(tok.token != Token.Field)
			throw error("field expected");
		Node field= new Node(tok);
		Token op= next();

		if(op == Any) {
			next();
			return new Node(op, field, tok.isValue() ? value() : not());
		}

		if(!op.isRelOp())
			throw error("operator expected");
		next();
		return new Node(op, field, value());
	}

	private Node value() {
		if(tok == OpenSet) {
			Set<Object> set= new LinkedHashSet<>();
			StringJoiner text= new StringJoiner(",", "[", "]");
			next();
			for(boolean first= true; tok != CloseSet; first= false) {
				if(!first)
					expect(Comma);
				// sets hold plain values only
				if(!tok.isValue() || tok.token == 37)
					throw error("value expected");
				set.add(tok.value);
				text.add(tok.toString());
				next();
			}
			tok= new Token(36, Collections.unmodifiableSet(set), text.toString());
		}
		else if(!tok.isValue())
			throw error("value expected");

		Node n= new Node(tok);
		next();
		return n;
	}

	private void expect(Token t) {
		if(tok != t)
			throw error("'" + t + "' expected");
		next();
	}

	private Token next() {
		int len= exp.length();
		while(pos < len && Character.isWhitespace(exp.charAt(pos)))
			pos++;
		start= pos;
		if(pos == len)
			return tok= Token.Eol;

		char c= exp.charAt(pos);
		int end= pos + 1;
		if(c == '\'' || c == '"')
			return tok= string(c);

		if(Character.isDigit(c) || (c == '-' && end < len && Character.isDigit(exp.charAt(end)))) {
			while(end < len && bare(exp.charAt(end)))
				end++;
			tok= literal(exp.substring(pos, end));
			if(tok == null)
				throw error("invalid literal '" + exp.substring(pos, end) + "'");
		}
		else if(fieldStart(c)) {
			while(end < len && fieldPart(exp.charAt(end)))
				end++;
			String word= exp.substring(pos, end);
			tok= symbol(word);
			if(tok == null)
				tok= new Token(Token.Field, word);
		}
		else if("=!<>".indexOf(c) >= 0) {
			while(end < len && "=!<>".indexOf(exp.charAt(end)) >= 0)
				end++;
			tok= symbols.get(exp.substring(pos, end));
			if(tok == null)
				throw error("unknown operator '" + exp.substring(pos, end) + "'");
		}
		else {
			int i= "()[],".indexOf(c);
			if(i < 0)
				throw error("unexpected character '" + c + "'");
			tok= new Token[] { Open, Close, OpenSet, CloseSet, Comma }[i];
		}

		pos= end;
		return tok;
	}

	// The escapes Token.quote writes (quotes, backslash, n, r, t and u with four hex digits) are
	// decoded; any other backslash is kept for regular expressions, so '\d+' stays \d+
	private Token string(char quote) {
		StringBuilder sb= new StringBuilder();
		int len= exp.length();
		for(pos++; pos < len; pos++) {
			char c= exp.charAt(pos);
			if(c == quote) {
				pos++;
				return new Token(33, sb.toString(), Token.quote(sb.toString()));
			}

			if(c == '\\' && pos + 1 < len) {
				c= exp.charAt(++pos);
				switch(c) {
				case 'n': c= '\n'; break;
				case 'r': c= '\r'; break;
				case 't': c= '\t'; break;
				case 'u':
					try {
						c= (char)Integer.parseInt(exp.substring(pos + 1, pos + 5), 16);
						pos+= 4;
					} catch(RuntimeException e) {
						throw error("invalid \\u escape");
					}
					break;
				case '"':
				case '\'':
				case '\\': break;
				default:
					sb.append('\\');
				}
			}
			sb.append(c);
		}
		throw error("unterminated string");
	}

	private InvalidExpressionException error(String message) {
		return new InvalidExpressionException(message + " at " + start + " in: " + exp);
	}

	private static boolean fieldStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '@' || c == '$';
	}

	private static boolean fieldPart(char c) {
		return fieldStart(c) || Character.isDigit(c) || c == '.' || c == '-';
	}

	// the characters of a bare number, datestamp or mask
	private static boolean bare(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == ':' || c == '+' || c == '-' || c == '/';
	}
}
