package com.lanretro.lib.parser;

import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.F;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageEvaluator's rules, with each field's value taken from a function of the field name.
 * Inside any, the sub-expression is evaluated by MessageEvaluator against each map of the list.
 */
public final class Evaluator {
	private static final Logger logger = LoggerFactory.getLogger(Evaluator.class);

	private Evaluator() {}

	public static boolean evaluate(Node node, F<Object, Object> fields) {
		if (node.op == Token.Eol)
			return true;

		if (node.op.isRelOp()) {
			try {
				return node.right != null && Operators.evaluate(node.op.token, fields.apply(node.left.op.fieldName()), node.right.op);
			} catch (ClassCastException e) {
				if (logger.isDebugEnabled())
					logger.debug("Error getting value from key {}: {}", node.left.op.value, Exceptions.details(e));
				return false;
			}
		}

		switch (node.op.token) {
		case 16: // and
			return evaluate(node.left, fields) && evaluate(node.right, fields);

		case 17: // or
			return evaluate(node.left, fields) || evaluate(node.right, fields);

		case 18: // not
			return !evaluate(node.right, fields);

		case 19: // any
			return MessageEvaluator.contains(node.right, fields.apply(node.left.op.fieldName()));

		default:
		}

		return false;
	}
}
