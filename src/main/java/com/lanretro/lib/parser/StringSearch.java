package com.lanretro.lib.parser;

import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;

/**
 * Substring search based on collation elements of the default collator.
 * The weight selects which collation levels take part in the comparison.
 * 
 * @see java.text.RuleBasedCollator
 * @see java.text.CollationElementIterator
 */

public final class StringSearch {
	/**
	 * One collator for the default locale is shared by all instances.
	 */
	private static final RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance();

	private final int mask;
	
	public StringSearch() {
		// The default compares base letters only and ignores accent and case differences.
		this(Collator.PRIMARY);
	}
	
	public StringSearch(int weight) {
		mask = getMask(weight);
	}
	
	/**
	 * Primary weight sits in the upper 16 bits of a collation element, secondary in the next 8 and
	 * tertiary in the lowest 8. Any unknown strength keeps all bits.
	 */
	private static final int getMask(int strength) {
		switch (strength) {
		default:
		case Collator.TERTIARY:
			return 0xFFFFFFFF;

		case Collator.SECONDARY:
			return 0xFFFFFF00;

		case Collator.PRIMARY:
			return 0xFFFF0000;
		}
	}

	/**
	 * Search text for pattern
	 * 
	 * @param text
	 *            the text to be searched;
	 * @param pattern
	 *            the pattern to be searched for within the text;
	 * @return the index of the first occurrence of pattern in text, or -1
	 */
	public final int search(String text, String pattern) {
		CollationElementIterator patIter = collator.getCollationElementIterator(pattern);
		CollationElementIterator textIter = collator.getCollationElementIterator(text);
		int mask = this.mask;
		// searching a match -- worst case is a really long sequence where the
		// different elements only match up in the last check
		int length = text.length();
		// Tries every character offset in turn, so the cost can reach text length times pattern
		// length. Empty text always returns -1.
		for (int i = 0; i < length; i++) {
			textIter.setOffset(i);
			patIter.reset();
			if (match(textIter, patIter, mask)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Search text for pattern
	 * 
	 * @param text
	 *            the text to be searched;
	 * @param patIter
	 *            the collation elements of the pattern to be searched for within the text;
	 * @return the index of the first occurrence of pattern in text, or -1
	 */
	public final int search(String text, CollationElementIterator patIter) {
		CollationElementIterator textIter = collator.getCollationElementIterator(text);
		int mask = this.mask;
		// searching a match -- worst case is a really long sequence where the
		// different elements only match up in the last check
		int length = text.length();
		for (int i = 0; i < length; i++) {
			textIter.setOffset(i);
			// The caller's iterator is reset and advanced here, so it must not be shared between
			// concurrent searches.
			patIter.reset();
			if (match(textIter, patIter, mask)) {
				return i;
			}
		}
		return -1;
	}
	
	public final static CollationElementIterator getCollationElementIterator( String source ) {
		return collator.getCollationElementIterator(source);
	}
	
	// true once the whole pattern was consumed (NULLORDER masked equals the mask); elements the
	// mask turns into 0, such as accents at primary strength, are skipped on both sides
	private static final boolean match(CollationElementIterator text, CollationElementIterator pattern, int mask)
	{ int cePat;
		int ceText;
		do {
			while ((ceText = text.next() & mask) == 0);
			while ((cePat = pattern.next() & mask) == 0);
			if (cePat == mask) {
				return true;
			}
		} while (cePat == ceText);
		return false;
	}

}
