package net.sf.torlevia.script;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

/**
 * A recorded step (ScriptObject) as Sahi script: the accessor, e.g. _link("Login", _near(_span("x"))),
 * and the step, e.g. _click(_link("Login")); or _setValue(_textbox("q"), "abc");. Also the
 * assertions that fit an element.
 */
public class SahiFormat {
	private ScriptObject scriptObject;

	public SahiFormat() {
	}

	public SahiFormat(ScriptObject scriptObject) {
		this.scriptObject = scriptObject;
	}

	/** The element's accessor, with the relation and anchor as further arguments; null without a type. */
	public String getAccessorString() {
		String type = scriptObject.getType();
		if (Utils.isBlankOrNull(type)) return null;
		List<String> args = new ArrayList<String>();
		Object shortHand = scriptObject.getShortHand();
		if (shortHand instanceof Object[]) {
			for (Object o : (Object[]) shortHand) args.add(literal(o));
		} else if (shortHand != null) {
			args.add(literal(shortHand));
		}
		if (!Utils.isBlankOrNull(scriptObject.getRelationStr())) args.add(scriptObject.getRelationStr());
		if (!Utils.isBlankOrNull(scriptObject.getAnchorString())) args.add(scriptObject.getAnchorString());
		return apiName(type) + "(" + String.join(", ", args) + ")";
	}

	public ArrayList<String> getAccessors() {
		ArrayList<String> accessors = new ArrayList<String>();
		String accessor = getAccessorString();
		if (accessor != null) accessors.add(accessor);
		return accessors;
	}

	/** The step: the event applied to the accessor, then the value, the key code and the event type. */
	public String format() {
		List<String> args = new ArrayList<String>();
		String accessor = getAccessorString();
		if (accessor != null) args.add(accessor);
		if (scriptObject.getValue() != null) args.add(literal(scriptObject.getValue()));
		if (!Utils.isBlankOrNull(scriptObject.getKeyCode())) args.add(scriptObject.getKeyCode());
		if (!Utils.isBlankOrNull(scriptObject.getEventType())) args.add(Utils.quoted(scriptObject.getEventType()));
		return apiName(scriptObject.getEvent()) + "(" + String.join(", ", args) + ");";
	}

	/**
	 * Assertions for the element, one a line: it exists, is visible and shows value (as its value,
	 * checked state, selected text or text, by the element's type).
	 */
	public String getAssertions(String accessor, String value, String type) {
		String t = type == null ? "" : type.toLowerCase();
		StringBuilder sb = new StringBuilder();
		sb.append("_assertExists(" + accessor + ");\n");
		sb.append("_assertVisible(" + accessor + ");\n");
		if (t.contains("checkbox") || t.contains("radio")) {
			sb.append(("true".equals(value) ? "_assert(" : "_assertNotTrue(") + accessor + ".checked);\n");
		} else if (t.contains("select")) {
			sb.append("_assertEqual(" + Utils.quoted(value) + ", _getSelectedText(" + accessor + "));\n");
		} else if (t.contains("textbox") || t.contains("textarea") || t.contains("password") || t.contains("hidden")) {
			sb.append("_assertEqual(" + Utils.quoted(value) + ", _getValue(" + accessor + "));\n");
		} else {
			sb.append("_assertEqual(" + Utils.quoted(value) + ", _getText(" + accessor + "));\n");
			sb.append("_assertContainsText(" + Utils.quoted(value) + ", " + accessor + ");\n");
		}
		return sb.toString();
	}

	private static String apiName(String name) {
		return name.startsWith("_") ? name : "_" + name;
	}

	/** Strings quoted, whole numbers without a fraction, arrays as [a, b]. */
	private static String literal(Object o) {
		if (o instanceof Object[]) {
			List<String> items = new ArrayList<String>();
			for (Object item : (Object[]) o) items.add(literal(item));
			return "[" + String.join(", ", items) + "]";
		}
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			return d == Math.rint(d) ? "" + (long) d : "" + d;
		}
		if (o instanceof Boolean || o == null) return "" + o;
		return Utils.quoted(o.toString());
	}
}
