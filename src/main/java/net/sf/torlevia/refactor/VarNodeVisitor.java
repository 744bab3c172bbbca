package net.sf.torlevia.refactor;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.Scope;

/**
 * Renames variables whose prefix does not match where they are declared: a variable declared
 * inside a function with the global prefix ("$g_") gets the fakeGlobal prefix ("$fg_"), and a
 * variable declared at top level with the local prefix ("$l_") gets the fakeLocal prefix
 * ("$fl_"). Every use that resolves to the renamed declaration is renamed with it.
 */
public class VarNodeVisitor implements NodeVisitor {
	private StringBuilder script;

	private String global;

	private String fakeGlobal;

	private String local;

	private String fakeLocal;

	/**
	 * Offset between parse-time positions and the edited script, as in ARNodeVisitor.
	 */
	int delta = 0;

	public VarNodeVisitor(StringBuilder sb, String global, String fakeGlobal,
			String local, String fakeLocal) {
		this.script = sb;
		this.global = global;
		this.fakeGlobal = fakeGlobal;
		this.local = local;
		this.fakeLocal = fakeLocal;
	}

	public boolean visit(AstNode node) {
		if (node instanceof Name && ParamNodeVisitor.isVariable((Name) node)) {
			Name name = (Name) node;
			String id = name.getIdentifier();
			// The parser's scopes decide which declaration a name refers to; undeclared names,
			// parameters and functions are left alone.
			Scope scope = name.getDefiningScope();
			if (scope != null && isDeclaredVariable(scope.getSymbol(id).getDeclType())) {
				boolean inFunction = scope instanceof FunctionNode
						|| scope.getEnclosingFunction() != null;
				if (inFunction && id.startsWith(global)) {
					rename(name, global, fakeGlobal);
				} else if (!inFunction && id.startsWith(local)) {
					rename(name, local, fakeLocal);
				}
			}
		}
		return true;
	}

	private boolean isDeclaredVariable(int declType) {
		return declType == Token.VAR || declType == Token.LET
				|| declType == Token.CONST;
	}

	private void rename(Name name, String prefix, String fakePrefix) {
		int start = delta + name.getAbsolutePosition();
		script.replace(start, start + prefix.length(), fakePrefix);
		delta += fakePrefix.length() - prefix.length();
	}

	public String getScript() {
		return script.toString();
	}
}
