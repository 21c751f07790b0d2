/*
 * Renders a parsed filter tree as the text of a SQL-style condition. generate returns "true" for
 * the empty tree and otherwise walks it depth-first into one buffer. Each relational node becomes
 * a parenthesized comparison, and each logical node becomes its left operand, keyword and right
 * operand.
 */
package com.lanretro.lib.parser;

public final class SqlSource {
	public static String generate( Node root) {
		if(root != Node.Empty ){
			StringBuilder sb= new StringBuilder(1024);
		
			traverse(root, sb);
			
			return sb.toString();
		}
		
		return "true";
	}
	
	private static void traverse(Node n, StringBuilder sb) {
		if( n.op.isRelOp() ) {
			sb.append('(');
			sb.append(n.left.op);
			// append value
			switch(n.op.token) {			
			case 1: // expr :Eq: value
				sb.append(" = ");
				sb.append(n.right.op);
				break;
							
			// nlike and nmatch write " not" and then fall through into the shared like/match
			// rendering.
			case 3: // nlike
			case 9: // nmatch
				sb.append(" not");
			case 2: // like
			// Like and match both become a case-insensitive regex over the value's text with its
			// enclosing quotes stripped; nlike and nmatch negate it.
			case 8: // match
				sb.append(" matches ");
				sb.append("'(?iu)");
				sb.append(removeQuotes(n.right.op.toString()));
				sb.append("'");;
				break;

			case 11: // nin
				sb.append(" not in ");
				sb.append(n.right.op);
				break;

			case 10: // in
				sb.append(" in ");
				sb.append(n.right.op);
				break;
				
			default:
				switch(n.op.token) {
				case 0: // ne
					sb.append(" <> ");
					break;
				case 4: // ge
					sb.append(" >= ");
					break;
						
				case 5: // gt
					sb.append(" > ");
					break;

				case 6: // le
					sb.append(" <= ");
					break;

				case 7: // lt
					sb.append(" < ");
					break;
				default:
				}				
					
				sb.append(n.right.op);
				break;				
			}
			
			sb.append(')');
			
		}
		else {			
			if( n.left != null) {
				if( enclose(n, n.left) ) {
					sb.append('(');
					traverse(n.left, sb);
					sb.append(')');
				}
				else
					traverse(n.left, sb);
			}
			
			// A not node has no left child, so it renders as " not " followed by its operand.
			sb.append(' ');
			switch( n.op.token ) {
			case 16:
				sb.append("and");
				break;
			case 17:
				sb.append("or");
				break;		
			case 18:
				sb.append("not");
				break;
			default:
			}
			sb.append(' ');
		
			if( enclose(n, n.right) ) {
				sb.append('(');
				traverse(n.right, sb);
				sb.append(')');
			}
			else
				traverse(n.right, sb);
		}
	}
	
	/**
	 * Drops the first and last characters, e.g. 'abc' becomes abc; text of two characters or fewer
	 * yields an empty pattern.
	 */
	private static String removeQuotes(String s) {
		int len= s.length();
		return len > 2 ? s.substring(1, len-1) : "";
	}
	
	/**
	 * Relational children already carry their own parentheses; under not every logical child is
	 * wrapped, elsewhere only and/or children, e.g. a = 1 and (b = 2 or c = 3) becomes (a = 1) and
	 * ((b = 2) or (c = 3)).
	 */
	private static boolean enclose(Node parent, Node child) {
		if(child.op.isRelOp())
			return false;
		
		if( parent.op == Token.Not )
			return true;
		
		return ( child.op == Token.And || child.op == Token.Or );
	}
	
	private SqlSource() {}
}
