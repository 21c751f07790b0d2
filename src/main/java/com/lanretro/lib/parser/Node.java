package com.lanretro.lib.parser;

/**
 * A node of an expression tree. A relational or any node has the field on the left and the value
 * or sub-expression on the right, and and/or have both sides, not only the right one. Field and
 * literal nodes are leaves.
 */
public final class Node {
	/**
	 * The empty expression, which matches everything.
	 */
	public static final Node Empty = new Node(Token.Eol);

	public final Token op;
	public final Node left;
	public final Node right;

	Node(Token op) {
		this(op, null, null);
	}

	Node(Token op, Node left, Node right) {
		this.op = op;
		this.left = left;
		this.right = right;
	}
}
