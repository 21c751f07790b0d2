/*
 * Implements the comparison operators of filter expressions, each applied to a field value and a
 * parsed value token. evaluate uses the operator number as an index into the operations table, so
 * the table order must match the operator tokens used by callers, from 0 Ne to 13 NotNull. Most
 * operators reduce to compare, which ranks the field against the token according to the token's
 * kind, converting strings, numbers and dates as needed.
 */
package com.lanretro.lib.parser;

import com.lanretro.lib.util.TimeUtils;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class Operators {
	private Operators() {}
	
	public static final boolean evaluate(int op, Object field, Token value) {
		return operations[op].evaluate(field, value);
	}
	
	/**
	 * Entry order defines the operator numbers; inserting or reordering an entry changes what
	 * every later number means.
	 */
	private static final Operator[] operations= {
		/// Ne
		(field, value) -> Operators.compare(field, value) != 0
		///	Eq
		, (field, value) -> Operators.compare(field, value) == 0
		// Like
		, new Operator() { private final StringSearch strSearch= new StringSearch();
			public final boolean evaluate(Object field, Token value) {
				// A null field matches Like only when the token itself is null, and Nlike is its
				// exact inverse.
				if( field == null )
					return value.token == 255;
				
				// Substring search with StringSearch at primary strength, so case and accent
				// differences are ignored; e.g. "cafe" is found in "Le Café".
				return value.token != 255
					&& (strSearch.search(field.toString(), StringSearch.getCollationElementIterator(value.value().toString())) > -1);
			}}
		// Nlike
		, new Operator() { private final StringSearch strSearch= new StringSearch();
			public final boolean evaluate(Object field, Token value) {
				if( field == null )
					return value.token != 255;
				
				return value.token == 255 
						|| (strSearch.search(field.toString(), StringSearch.getCollationElementIterator(value.value().toString())) == -1);
			}}
		// Ge
		, (field, value) -> Operators.compare(field, value) >= 0
		// Gt
		, (field, value) -> Operators.compare(field, value) > 0
		// Le
		, (field, value) -> Operators.compare(field, value) <= 0
		// Lt
		, (field, value) -> Operators.compare(field, value) < 0
		// Match
		, (field, value) -> {
			if(field == null)
				return value.token == 255;
			
			// Only a string token is treated as a regular expression, found anywhere in the field
			// text ignoring case, e.g. err.*timeout matches "Error: Timeout"; an invalid pattern
			// gives false here and true in NMatch, and other token kinds fall back to equality.
			if(value.token == 33) {
				try {
					Pattern p= Pattern.compile((String)value.value(), Pattern.CASE_INSENSITIVE |Pattern.UNICODE_CASE);
					return p.matcher(field.toString()).find();
				} catch(PatternSyntaxException ignore) {}
				
				return false;
			}
			
			return Operators.compare(field, value) == 0;
		}
		// NMatch
		, (field, value) -> {
			if(field == null)
				return value.token != 255;
			
			
			if(value.token == 33) {
				try {
					Pattern p= Pattern.compile((String)value.value(), Pattern.CASE_INSENSITIVE |Pattern.UNICODE_CASE);
					return !p.matcher(field.toString()).find();
				} catch(PatternSyntaxException ignore) {}
				
				return true;
			}
			
			return Operators.compare(field, value) != 0;
		}
		// In
		, (field, value) -> {
			// Set membership uses the field's exact value, so unlike Eq there is no case folding
			// or number conversion; an ip mask accepts String, Integer or Long fields, and
			// anything else falls back to equality.
			switch(value.token ) {
			case 36: // set
				@SuppressWarnings("unchecked")
				Set<Object> set= (Set<Object>)value.value();
				return set.contains(field);
						
			case 37: // ip mask
				Network mask= (Network)value.value();
				if(field instanceof String)
					return mask.hasMember((String)field);
				if(field instanceof Integer)
					return mask.hasMember((Integer)field);				
				if(field instanceof Long)
					return mask.hasMember((Long)field);				
				break;
			}
			
			return Operators.compare(field, value) == 0;
		}
		// NIn
		, (field, value) -> {
			switch(value.token ) {
			case 36: // set
				@SuppressWarnings("unchecked")
				Set<Object> set= (Set<Object>)value.value();
				return !set.contains(field);
				
			case 37: // ip mask
				Network mask= (Network)value.value();
				if(field instanceof String)
					return !mask.hasMember((String)field);
				if(field instanceof Integer)
					return !mask.hasMember((Integer)field);
				if(field instanceof Long)
					return !mask.hasMember((Long)field);
				break;
			}
			
			return Operators.compare(field, value) != 0;
		}
		// IsNull
		, (field, value) -> field == null
		// NotNull
		, (field, value) -> field != null
	};

	/**
	 * Returns negative, zero or positive like compareTo; a null field equals only a null token and
	 * ranks below anything else, and a non-null field ranks above a null token.
	 */
	private static final int compare(Object field, Token value) {
		if( field == null )
			return value.token == 255 ? 0 : -1;
		
		switch(value.token ) {
		case 255: return 1; // null
		
		case 35: // boolean
			Boolean b= (Boolean)value.value();
			if( field instanceof Boolean )
				return ((Boolean)field).compareTo(b);
			// Non-boolean fields compare by their text, so only "true" in any letter case reads as
			// true.
			return Boolean.valueOf(field.toString()).compareTo(b);
			
		case 33: // string
			// String tokens compare ignoring case, so "Abc" equals "abc".
			return field.toString().compareToIgnoreCase((String)value.value());
				
		case 32: // number
			Number num= (Number)value.value();
			// The field type chooses the arithmetic: an Integer field 7 against a number token 7.9
			// uses intValue 7 and counts as equal.
			if( field instanceof Integer)
				return Integer.compare((Integer)field, num.intValue());
				
			if( field instanceof Long)
				return Long.compare((Long)field, num.longValue());
			
			if( field instanceof Double)
				return Double.compare((Double)field, num.doubleValue());
		
			if( field instanceof Date) {
				// An Integer token is compared with the date reduced by TimeUtils.seconds, a Long
				// token directly with its millisecond time.
				if(num instanceof Integer)
					return TimeUtils.compare( TimeUtils.seconds(((Date)field).getTime()), num.intValue());
				if(num instanceof Long)
					return Long.compare(((Date)field).getTime(), num.longValue());
			}
			
			// A numeric string is parsed to the token's number type; a parse failure or an
			// unhandled type leaves the switch for the generic comparisons below.
			if( field instanceof String)
				try {
					if( num instanceof Integer)
						return Integer.compare(Integer.parseInt((String)field), (Integer)num);
					
					if( num instanceof Long)
						return Long.compare(Long.parseLong((String)field), (Long)num);
						
					if( num instanceof Double)
						return Double.compare(Double.parseDouble((String)field), (Double)num);

				}catch(NumberFormatException e) {}
			break;
			
		case 34: // datestamp
			Long time= (Long)value.value();
			if( field instanceof String) {
				try{
					return Long.compare( TimeUtils.parse((String)field), time );
				}
				catch(Exception e) {
					// An unparsable date string ranks below the token.
					return -1;
				}
			}
			if( field instanceof Long)
				return Long.compare((Long)field, time);
			// An Integer field is compared with the token time reduced by TimeUtils.seconds, while
			// Long and Date fields are compared with it directly.
			if(field instanceof Integer)
				return TimeUtils.compare((Integer)field, TimeUtils.seconds(time));
			if(field instanceof Date)
				return Long.compare(((Date)field).getTime(), time);
		}
		
		// Fallback: a Comparable of the token's own class uses compareTo, otherwise the two texts
		// are compared ignoring case.
		if (field.getClass() == value.getClass() && field instanceof Comparable<?>) {
			@SuppressWarnings("unchecked")
			Comparable<Token> other= (Comparable<Token>)field;
			return other.compareTo(value);
		}
		
		return field.toString().compareToIgnoreCase(value.toString());
	}
	
	private interface Operator {
		boolean evaluate(Object field, Token value);
	}
}
