/*
 * Turns a Sahi step, as built by SahiFormat from a ScriptObject, into client-library code. It
 * parses the step with Rhino and rewrites the tree of function calls. The receiver name is picked
 * from the application type when the object is built, and each API name passes through method(),
 * which subclasses override to change method naming. The static helpers build steps that switch
 * domain, window or web context, through a throwaway instance with no script object.
 */
package net.sf.torlevia.script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;

/**
 * A recorded step as Java code of the client library: the Sahi form of the step (SahiFormat) is
 * turned into calls on the browser object, e.g. _click(_link("Login", _near(_span("x")))) gives
 * browser.link("Login").near(browser.span("x")).click();. An action's element becomes the
 * receiver of the action, a relation becomes a call on the element.
 */
public class JavaFormat {
	/**
	 * Names are compared without their leading underscore; a call to one of these is appended to
	 * the element as a chained call instead of being passed as an argument.
	 */
	private static final List<String> RELATIONS = Arrays.asList("near", "in", "under", "above", "aboveOrUnder", "leftOf", "rightOf", "leftOrRightOf");
	private ScriptObject scriptObject;
	/**
	 * Set from the application type by the two-argument constructor; subclasses may rewrite it
	 * after super().
	 */
	protected String receiver = "browser";

	public JavaFormat() {
	}

	public JavaFormat(ScriptObject scriptObject, ApplicationType applicationType) {
		this.scriptObject = scriptObject;
		this.receiver = receiver(applicationType);
	}

	public String getAccessorString() {
		String accessor = new SahiFormat(scriptObject).getAccessorString();
		// A null accessor (step without a type) is returned as is, without being parsed.
		return accessor == null ? null : convert(accessor);
	}

	public String format(ScriptObject scriptObject) {
		// Uses the argument, not the field; only the receiver comes from construction.
		return convert(new SahiFormat(scriptObject).format()) + ";";
	}

	/** The element's own assertions: it exists, is visible and shows value (by the element's type). */
	public String getAssertions(String accessor, String value, String type) {
		String element = convert(accessor);
		// A null type falls through to the assertText branch.
		String t = type == null ? "" : type.toLowerCase();
		String shows;
		if (t.contains("checkbox") || t.contains("radio")) {
			// Only the exact string "true" gives assertChecked; any other value, null included,
			// gives assertNotChecked.
			shows = "true".equals(value) ? "assertChecked()" : "assertNotChecked()";
		} else if (t.contains("select")) {
			shows = "assertSelectedText(" + Utils.quoted(value) + ")";
		} else if (t.contains("textbox") || t.contains("textarea") || t.contains("password") || t.contains("hidden")) {
			shows = "assertValue(" + Utils.quoted(value) + ")";
		} else {
			shows = "assertText(" + Utils.quoted(value) + ")";
		}
		return element + ".assertExists();\n" + element + ".assertVisible();\n" + element + "." + shows + ";\n";
	}

	public static String getDomainStep(String domain, ApplicationType applicationType) {
		return contextStep("_selectDomain", domain, applicationType);
	}

	public static String getPopupStep(String popup, ApplicationType applicationType) {
		return contextStep("_selectWindow", popup, applicationType);
	}

	public static String getWebcontextStep(String webcontext, ApplicationType applicationType) {
		String step = "".equals(webcontext) ? "_mStopWebContext()" : "_mStartWebContext(\"" + Utils.escapeDoubleQuotesAndBackSlashes(webcontext) + "\")";
		return new JavaFormat(null, applicationType).convert(step) + ";\n";
	}

	private static String contextStep(String api, String name, ApplicationType applicationType) {
		// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
		// again. An empty name gives an empty argument list, e.g. _selectWindow() becomes
		// browser.selectWindow().
		String step = api + "(" + ("".equals(name) ? "" : "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"") + ")";
		return new JavaFormat(null, applicationType).convert(step) + ";\n";
	}

	/**
	 * Any other type, null included, keeps the browser receiver.
	 */
	private static String receiver(ApplicationType applicationType) {
		if (applicationType == ApplicationType.ANDROID) return "android";
		if (applicationType == ApplicationType.JAVA_APPLET) return "applet";
		return "browser";
	}

	/** The method of the client library for a Sahi API name (without its underscore). */
	protected String method(String name) {
		return name;
	}

	/** The Sahi statement (one expression) as client code, without the statement end. */
	protected String convert(String sahiStatement) {
		Node statement = new Parser(new CompilerEnvirons()).parse(sahiStatement, "step", 1).getFirstChild();
		// Only the first statement is converted; anything that is not an expression statement is
		// returned unchanged.
		return statement instanceof ExpressionStatement ? convert(((ExpressionStatement) statement).getExpression()) : sahiStatement;
	}

	private String convert(AstNode node) {
		// Literals and other non-call nodes are copied as their source text.
		if (!(node instanceof FunctionCall)) return node.toSource();
		FunctionCall call = (FunctionCall) node;
		String name = call.getTarget().toSource().replaceFirst("^_", "");
		List<AstNode> args = call.getArguments();
		// A leading call argument that is not a relation is the element, so it becomes the
		// receiver, e.g. _setValue(_textbox("q"), "abc") gives
		// browser.textbox("q").setValue("abc").
		if (!args.isEmpty() && args.get(0) instanceof FunctionCall && !isRelation(args.get(0))) {
			return convert(args.get(0)) + "." + method(name) + "(" + convertAll(args.subList(1, args.size())) + ")";
		}
		List<AstNode> plain = new ArrayList<AstNode>();
		StringBuilder relations = new StringBuilder();
		for (AstNode arg : args) {
			if (isRelation(arg)) {
				FunctionCall relation = (FunctionCall) arg;
				relations.append("." + method(relation.getTarget().toSource().substring(1)) + "(" + convertAll(relation.getArguments()) + ")");
			} else {
				plain.add(arg);
			}
		}
		// Relations follow the call in argument order, e.g. _link("Login", _near(_span("x")))
		// gives browser.link("Login").near(browser.span("x")).
		return receiver + "." + method(name) + "(" + convertAll(plain) + ")" + relations;
	}

	private String convertAll(List<AstNode> nodes) {
		List<String> converted = new ArrayList<String>();
		for (AstNode node : nodes) converted.add(convert(node));
		return String.join(", ", converted);
	}

	private boolean isRelation(AstNode node) {
		return node instanceof FunctionCall && RELATIONS.contains(((FunctionCall) node).getTarget().toSource().replaceFirst("^_", ""));
	}
}
