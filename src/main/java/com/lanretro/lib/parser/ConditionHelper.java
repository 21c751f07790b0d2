package com.lanretro.lib.parser;

import com.lanretro.lib.util.Condition;

import java.util.List;
import java.util.Map;

/**
 * Converts a condition between an expression and the JSON form of util.Condition:
 * ["field", "op", value], {"and": [a, b]}, {"or": [a, b]}, {"not": [a]}, and {} for the empty
 * expression.
 */
public final class ConditionHelper {
	private ConditionHelper() {}

	public static String toJson(String expression) throws InvalidExpressionException {
		return Condition.toJson(expression);
	}

	/**
	 * JSON that is no condition throws InvalidExpressionException.
	 */
	public static String fromJson(String json) throws JsonParseException {
		Object root= JsonParser.parse(json);
		if(root instanceof Map && ((Map<?, ?>)root).isEmpty())
			return "";

		StringBuilder sb= new StringBuilder(json.length());
		condition(sb, root);
		return sb.toString();
	}

	/**
	 * A where or filter clause as an expression: JSON goes through fromJson, an expression is
	 * returned as it is, and null or blank gives null.
	 */
	public static String expression(String whereOrFilter) throws JsonParseException {
		if(whereOrFilter == null || whereOrFilter.isBlank())
			return null;

		char c= whereOrFilter.strip().charAt(0);
		return c == '[' || c == '{' ? fromJson(whereOrFilter) : whereOrFilter;
	}

	private static void condition(StringBuilder sb, Object json) {
		if(json instanceof List && ((List<?>)json).size() == 3) {
			List<?> l= (List<?>)json;
			Token op= l.get(1) instanceof String ? Parser.symbol((String)l.get(1)) : null;
			if(l.get(0) instanceof String && Parser.isField((String)l.get(0)) && op != null && op.isRelOp()) {
				sb.append(l.get(0)).append(' ').append(op).append(' ');
				value(sb, op.token, l.get(2));
				return;
			}
		}
		else if(json instanceof Map && ((Map<?, ?>)json).size() == 1) {
			Map.Entry<?, ?> e= ((Map<?, ?>)json).entrySet().iterator().next();
			Token op= e.getKey() instanceof String ? Parser.symbol((String)e.getKey()) : null;
			List<?> l= e.getValue() instanceof List ? (List<?>)e.getValue() : List.of();
			if((op == Token.Not && l.size() == 1) || ((op == Token.And || op == Token.Or) && l.size() > 1)) {
				String sep= op == Token.Not ? "not " : "";
				for(Object operand : l) {
					sb.append(sep);
					// a nested and, or or not is enclosed
					if(operand instanceof Map) {
						sb.append('(');
						condition(sb, operand);
						sb.append(')');
					}
					else
						condition(sb, operand);
					sep= " " + op + " ";
				}
				return;
			}
		}
		throw new InvalidExpressionException("Invalid JSON condition: " + json);
	}

	private static void value(StringBuilder sb, int op, Object value) {
		if(value instanceof List) {
			String sep= "";
			sb.append('[');
			for(Object v : (List<?>)value) {
				sb.append(sep);
				scalar(sb, v);
				sep= ", ";
			}
			sb.append(']');
		}
		else if(value instanceof String && bare(op, (String)value))
			sb.append(value);
		else
			scalar(sb, value);
	}

	/**
	 * Condition.toJson quotes datestamps and masks, so a string that reads as a datestamp is written
	 * bare except after like, nlike, match and nmatch, and one that reads as a mask after in and nin.
	 */
	private static boolean bare(int op, String value) {
		Token t= Parser.literal(value);
		if(t == null)
			return false;
		if(t.token == 37)
			return op == 10 || op == 11;
		return t.token == 34 && op != 2 && op != 3 && op != 8 && op != 9;
	}

	private static void scalar(StringBuilder sb, Object value) {
		if(value instanceof String)
			sb.append(Token.quote((String)value));
		else if(value == null || value instanceof Boolean || value instanceof Number)
			sb.append(value);
		else
			throw new InvalidExpressionException("Invalid value in JSON condition: " + value);
	}
}
