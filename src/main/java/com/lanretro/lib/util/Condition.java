/*
 * Renders a parsed condition tree as JSON-like text by recursing down from the root node.
 */
package com.lanretro.lib.util;

import com.lanretro.lib.parser.Node;
import com.lanretro.lib.parser.Parser;
import com.lanretro.lib.parser.Token;

public final class Condition {
    private Condition() {
    }

    public final static String toJson(String exp) {
        return toJson(Parser.parse(exp));
    }    

    public static String toJson(Node root) {
        // An empty tree renders as "{}".
        if (root == Node.Empty)
            return "{}";

        StringBuilder sb = new StringBuilder(256);
        traverse(root, sb);
        return sb.toString();
    }

    private static void traverse(Node n, StringBuilder sb) {
        // Relational nodes become a flat triple: the left operand and the operator are quoted and
        // the right operand is not. Any other node becomes {"op": [left, right]}, and the left
        // part is omitted when absent.
        if (n.op.isRelOp()) {
            sb.append('[');
            quoted(sb, n.left.op).append(',');
            quoted(sb, n.op).append(',');
            value(sb, n.right.op);
            sb.append(']');
        } else {
            sb.append('{');
            quoted(sb, n.op).append(": [");
            if (n.left != null) {
                traverse(n.left, sb);
                sb.append(',');
            }
            traverse(n.right, sb);
            sb.append("]}");
        }
    }

    private static StringBuilder value(StringBuilder sb, Token value) {
        return sb.append(value);
    }

    private static StringBuilder quoted(StringBuilder sb, Object obj) {
        return sb.append('\"').append(obj).append('\"');
    }
}
