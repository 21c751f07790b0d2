/*
 * Wraps a filter expression as a message predicate; the expression is parsed again on every test.
 */
package com.lanretro.lib.parser;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Predicate;

public final class PredicateBuilder {
	public static Predicate<Message> create(String exp) throws InvalidExpressionException {
		return msg -> MessageEvaluator.evaluate(Parser.parse(exp), msg);
	}

	private PredicateBuilder() {}

}
