/*
 * Decides whether a message's field map satisfies a parsed filter tree. Logical nodes recurse into
 * their children with short-circuit and/or. Relational nodes look up the left node's field name,
 * possibly nested, and hand that value with the right node's token to Operators. An any node
 * searches a collection field through contains.
 */
package com.lanretro.lib.parser;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Maps;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageEvaluator {
	private static final Logger logger = LoggerFactory.getLogger(MessageEvaluator.class);	
	
	private MessageEvaluator() {}

	public static boolean evaluate(Node node, Message data) {
		return evaluate(node, data.toMap());
	}

	public static boolean evaluate(Node node, Map<String, Object> data) {
		// An Eol root is an empty expression, which matches every message.
		if (node.op == Token.Eol)
			return true;

		// for a relational operator the left node holds the field name and the right node the value
		if (node.op.isRelOp()) {
			try {
				if( node.right == null)
					return false;
				
				// The operator's token number is its index into the Operators table; a
				// ClassCastException while fetching or comparing counts as a non-match rather than
				// an error.
				return Operators.evaluate(node.op.token, Maps.getNestedLenient(data, node.left.op.fieldName()), node.right.op);
			} catch (ClassCastException e) {
				if (logger.isDebugEnabled())
					logger.debug("Error getting value from key {}: {}", node.left.op.value, Exceptions.details(e));
				return false;
			}
		}

		switch (node.op.token) {
		case 16: // and
			return evaluate(node.left, data) && evaluate(node.right, data);

		case 17: // or
			return evaluate(node.left, data) || evaluate(node.right, data);

		case 18: // not
			// not keeps its operand in the right child only.
			return !evaluate(node.right, data);

		case 19: // any
			// parent == key, child == value
			return contains(node.right, Maps.getNestedLenient(data, node.left.op.fieldName()));

		default:
		}

		return false;
	}

	/**
	 * With a value node, matches if any collection element equals it, e.g. tags ["a","b"] with
	 * value b; with an expression node, matches if any map element of a collection, or a single
	 * map, satisfies it. Any other data gives false.
	 */
	@SuppressWarnings("unchecked")
	static boolean contains(Node node, Object data) {

		if (node.op.isValue()) {
			// a plain value is compared for equality with each element of the collection
			if (data instanceof Collection) {
				for (Object datum : (Collection<Object>) data) {
					if (Operators.evaluate(1, datum, node.op))
						return true;
				}
			}
		} else {
			if( data instanceof Collection ) {
				for(Object datum : (Collection<Object>)data) {
					if(datum instanceof Map && evaluate(node, (Map<String,Object>)datum))
						return true;
				}
			}
			else if(data instanceof Map)
				return evaluate(node, (Map<String,Object>)data);
		}

		return false;
	}
}
