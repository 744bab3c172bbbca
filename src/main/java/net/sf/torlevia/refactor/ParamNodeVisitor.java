package net.sf.torlevia.refactor;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.Symbol;

/**
 * Renames function parameters that start with the global prefix param ("$g_") to start with
 * fakeParam ("$fgp_") instead, so they no longer look like globals: $g_user becomes $fgp_user in
 * the parameter list and in every use that resolves to that parameter.
 */
public class ParamNodeVisitor implements NodeVisitor {
	private StringBuilder script;

	private String param;

	private String fakeParam;

	/**
	 * Offset between parse-time positions and the edited script, as in ARNodeVisitor.
	 */
	int delta = 0;

	public ParamNodeVisitor(StringBuilder sb, String param, String fakeParam) {
		this.script = sb;
		this.param = param;
		this.fakeParam = fakeParam;
	}

	public boolean visit(AstNode node) {
		if (node instanceof Name && isVariable((Name) node)) {
			Name name = (Name) node;
			String id = name.getIdentifier();
			// The parser's scopes decide which declaration a name refers to, so a parameter
			// shadowed in an inner function is left alone.
			Scope scope = name.getDefiningScope();
			if (id.startsWith(param) && scope instanceof FunctionNode) {
				Symbol symbol = scope.getSymbol(id);
				if (symbol.getDeclType() == Token.LP) {
					int start = delta + name.getAbsolutePosition();
					script.replace(start, start + param.length(), fakeParam);
					delta += fakeParam.length() - param.length();
				}
			}
		}
		return true;
	}

	/**
	 * Names after a dot, object literal keys and function names are not variables.
	 */
	/** Names after a dot, object literal keys and function names are not variables. */
	static boolean isVariable(Name name) {
		AstNode parent = name.getParent();
		return !(parent instanceof PropertyGet && ((PropertyGet) parent).getProperty() == name)
				&& !(parent instanceof ObjectProperty && ((ObjectProperty) parent).getLeft() == name)
				&& !(parent instanceof FunctionNode && ((FunctionNode) parent).getFunctionName() == name);
	}

	public String getScript() {
		return script.toString();
	}
}
