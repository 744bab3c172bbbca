package net.sf.torlevia.rhino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;

/**
 * Reads Sahi steps out as English for the reports: each API call becomes its name in words
 * followed by its arguments, an element accessor becomes its type and identifiers, e.g.
 * _click(_link("Login", _near(_span("User")))); gives: Click link "Login" near span "User".
 * Text that is not script comes back as it is.
 */
public class SahiToEnglishTranslator {
	private static final Logger logger = Logger.getLogger(SahiToEnglishTranslator.class.getName());
	private static final List<String> RELATIONS = Arrays.asList("near", "in", "under", "above", "aboveOrUnder", "leftOf", "rightOf", "leftOrRightOf");

	public String translate(String sahiStr) {
		if (sahiStr == null) return null;
		try {
			List<String> lines = new ArrayList<String>();
			for (Node statement : new Parser(new CompilerEnvirons()).parse(sahiStr, "step", 1)) {
				AstNode expression = statement instanceof ExpressionStatement ? ((ExpressionStatement) statement).getExpression() : null;
				if (expression instanceof FunctionCall) {
					String line = toEnglish(expression);
					lines.add(line.substring(0, 1).toUpperCase() + line.substring(1));
				} else {
					lines.add(((AstNode) statement).toSource().trim());
				}
			}
			return String.join("\n", lines);
		} catch (EvaluatorException e) {
			logger.fine("Not a script: " + sahiStr);
			return sahiStr;
		}
	}

	private String toEnglish(AstNode node) {
		if (!(node instanceof FunctionCall)) return node.toSource();
		FunctionCall call = (FunctionCall) node;
		List<String> args = new ArrayList<String>();
		StringBuilder relations = new StringBuilder();
		for (AstNode arg : call.getArguments()) {
			if (arg instanceof FunctionCall && RELATIONS.contains(name((FunctionCall) arg))) {
				relations.append(" ").append(toEnglish(arg));
			} else {
				args.add(toEnglish(arg));
			}
		}
		return words(name(call)) + (args.isEmpty() ? "" : " " + String.join(", ", args)) + relations;
	}

	private String name(FunctionCall call) {
		return call.getTarget().toSource().replace("_sahi.", "").replaceFirst("^_", "");
	}

	/** "setValue" gives "set value". */
	private String words(String name) {
		return name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
	}
}
