package net.sf.torlevia.refactor;

import java.util.ArrayList;
import java.util.Stack;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

/**
 * Stacks the keyword calls of a parsed step in visiting order, an outer call before the calls in
 * its arguments, so that popping gives the innermost, last call first.
 */
public class ReverseNodeVisitor implements NodeVisitor {
	private final ArrayList<String> keyWords;
	private final Stack<AstNode> reversed = new Stack<AstNode>();

	public ReverseNodeVisitor(ArrayList<String> keyWords) {
		this.keyWords = keyWords;
	}

	public boolean visit(AstNode node) {
		if (node instanceof FunctionCall && keyWords.contains(((FunctionCall) node).getTarget().toSource())) {
			reversed.push(node);
		}
		return true;
	}

	public Stack<AstNode> getReversed() {
		return reversed;
	}
}
