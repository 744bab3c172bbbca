/*
 * Replaces qualifying calls in a script's text with generated "$" keys and collects a "var KEY =
 * call;" line for each key. AstRoot.visitAll drives visit over a parse of the same text that
 * script holds. A keyword call is rewritten when its arguments are only literals or nested
 * relation or keyword calls. Before that, visitARNode re-parses the call's text and pulls nested
 * calls out into keys of their own. arKeyValueMap is seeded from the AccessorRepository and shared
 * by all of this, so equal call text reuses one key; read getScript and getARKeyValue only after
 * the walk.
 */
package net.sf.torlevia.refactor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.record.AccessorRepository;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.StringLiteral;

public class ARNodeVisitor implements NodeVisitor {
	private static final Logger logger = Logger
			.getLogger("net.sf.torlevia.refactor.ARNodeVisitor");

	/**
	 * Edited in place; AST offsets refer to the unedited text, so each replacement is shifted by
	 * delta.
	 */
	private StringBuilder script;

	private ArrayList<String> keyWords;

	/**
	 * Key to call text in insertion order, so getARKeyByValue finds the earliest key for a
	 * repeated value.
	 */
	private LinkedHashMap<String, String> arKeyValueMap = new LinkedHashMap<String, String>();

	private ArrayList<String> arKeyValue = new ArrayList<String>();

	private ArrayList<String> relationApis = new ArrayList<String>();

	private AccessorRepository repo = null;

	/**
	 * Net length change from earlier replacements: a 15-character call replaced by an 8-character
	 * key leaves -7 for the next call's offsets.
	 */
	int delta = 0;

	public ARNodeVisitor(StringBuilder sb, ArrayList<String> keyWords,
			AccessorRepository repo) {
		this.script = sb;
		this.keyWords = keyWords;
		this.repo = repo;
		initRelationApisList();
		createArKeyValueMap();
	}

	private void initRelationApisList() {
		relationApis.add("_near");
		relationApis.add("_in");
		relationApis.add("_rightOf");
		relationApis.add("_leftOf");
		relationApis.add("_leftOrRightOf");
		relationApis.add("_under");
		relationApis.add("_above");
		relationApis.add("_aboveOrUnder");
		relationApis.add("_parentNode");
		relationApis.add("_parentCell");
		relationApis.add("_parentRow");
		relationApis.add("_parentTable");
	}

	/**
	 * Returning false after a rewrite keeps visitAll out of the replaced call, whose inner offsets
	 * no longer exist in the buffer; every other node returns true so the walk continues.
	 */
	public boolean visit(AstNode node) {
		int nodeType = node.getType();
		if (nodeType == Token.CALL) {// method call
			FunctionCall functionCall = (FunctionCall) node;
			AstNode fn = functionCall.getTarget();
			String fnName = fn.toSource();
			if (keyWords.contains(fnName)) {
				List<AstNode> args = functionCall.getArguments();
				String line = getProcessedFunctionLine(functionCall);
				if (isValidArgument(args)) {
					int start = node.getAbsolutePosition();
					int end = start + node.getLength();
					String arKey = getARKey(line);
					StringBuilder sb = new StringBuilder(line);
					visitARNode(sb);
					// Once nested calls have become keys, the final text may already be stored,
					// and then its existing key is used instead of the generated one.
					if (arKeyValueMap.values().contains(sb.toString())) {
						arKey = getARKeyByValue(arKeyValueMap, sb.toString());
					} else {
						arKeyValueMap.put(arKey, sb.toString());
					}
					addARKeyValue(arKey, sb.toString());
					script.replace(delta + start, delta + end, arKey);
					delta += arKey.length() - (end - start);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Accepts only numbers, strings, regexes, or calls to relation or keyword functions whose own
	 * arguments pass the same test; an empty list passes.
	 */
	private boolean isValidArgument(List<AstNode> arguments) {
		for (int i = 0; i < arguments.size(); i++) {
			AstNode node = arguments.get(i);
			int nodeType = node.getType();
			if (nodeType == Token.NUMBER || nodeType == Token.STRING
					|| nodeType == Token.REGEXP) {
				continue;
			} else if (nodeType == Token.CALL) {
				FunctionCall functionCall = (FunctionCall) node;
				AstNode fn = functionCall.getTarget();
				String fnName = fn.toSource();
				if (!relationApis.contains(fnName)
						&& !keyWords.contains(fnName)) {
					return false;
				}
				List<AstNode> args = functionCall.getArguments();
				if (isValidArgument(args)) {
					continue;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	// Recursively call for all sub FunctionCall nodes.
	private void visitARNode(StringBuilder sb) {
		AstRoot root = SahiScript.parse(sb.toString(), true, "");
		ReverseNodeVisitor reverser = new ReverseNodeVisitor(keyWords);
		root.visitAll(reverser);
		Stack<AstNode> reversed = reverser.getReversed();
		// Recursion stops when the stack holds at most one node; each round replaces one call with
		// its key in sb and re-parses, so offsets always match the current text.
		if (reversed.size() > 1) {
			AstNode node = reversed.pop();
			FunctionCall functionCall = (FunctionCall) node;
			String line = getProcessedFunctionLine(functionCall);
			int start = node.getAbsolutePosition();
			int end = start + node.getLength();
			String arKey = getARKey(line);
			sb.replace(start, end, arKey);
			arKeyValueMap.put(arKey, line);
			addARKeyValue(arKey, line);
			visitARNode(sb);
		}
	}

	/**
	 * Recurses into call arguments and re-quotes string literals in double quotes, so _link('a"b')
	 * becomes _link("a\"b"); other arguments keep their source text.
	 */
	private String getProcessedFunctionLine(FunctionCall functionCall) {
		List<AstNode> args = functionCall.getArguments();
		AstNode fn = functionCall.getTarget();
		String fnName = fn.toSource();
		StringBuilder sb = new StringBuilder();
		sb.append(fnName + "(");
		for (int i = 0; i < args.size(); i++) {
			AstNode arg = args.get(i);
			if (i != 0) {
				sb.append(", ");
			}
			if (arg instanceof FunctionCall) {
				sb.append(getProcessedFunctionLine((FunctionCall) arg));
			} else if (arg instanceof StringLiteral) {
				StringLiteral sl = (StringLiteral) arg;
				String value = sl.getValue(false);
				value = value.replace("\\", "\\\\");
				value = value.replace("\"", "\\\"");
				value = "\"" + value + "\"";
				sb.append(value);
			} else {
				sb.append(arg.toSource());
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Upper-cases the text, drops all but letters, digits, "(" and "_", and turns "(" or "(_" into
	 * "_": _link("Save") gives $_LINK_SAVE; a value already mapped returns its existing key.
	 */
	public String getARKey(String value) {
		String tempKey = "$"
				+ value.toUpperCase().replaceAll("[^a-zA-Z0-9(_]", "")
						.replaceAll("\\(\\_|\\(", "_");
		if (arKeyValueMap != null && arKeyValueMap.values().contains(value)) {
			String modifiedARKey = getARKeyByValue(arKeyValueMap, value);
			if (modifiedARKey != null) {
				return modifiedARKey;
			}
		}

		String val = value.replaceAll("[a-zA-Z0-9()_,$\"]", "").trim();
		if (arKeyValueMap != null) {
			Set<String> keySet = arKeyValueMap.keySet();
			int counter = -1;
			// with only plain characters, compare just up to the first argument
			if (val.length() == 0 && value.indexOf(",") != -1) {
				value = value.substring(0, value.indexOf(","));
			}
			for (String arKey : keySet) {
				String arValue = arKeyValueMap.get(arKey);
				// Counts keys with the same stem, bare or with a numeric suffix, whose value
				// doesn't start with the compared text: if $_LINK_SAVE holds _link("save"), then
				// _link("Save") gets $_LINK_SAVE_0.
				if (arKey.matches("^\\" + tempKey + "(_\\d*)?")) {
					if (!arValue.startsWith(value)) {
						counter++;
					}
				}
			}
			tempKey += (counter > -1) ? "_" + counter : "";
			return tempKey;
		}
		return tempKey;
	}

	// Puts the existing AR key values from the imported AR file
	public void createArKeyValueMap() {
		// Runs from the constructor, so repo must be non-null; a null map leaves arKeyValueMap
		// empty.
		LinkedHashMap<String, String> arKeyValMap = repo.getArKeyValMap();
		if (arKeyValMap != null) {
			arKeyValueMap.putAll(arKeyValMap);
		}

	}

	public String getARKeyByValue(LinkedHashMap<String, String> map,
			String value) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	private void addARKeyValue(String key, String value) {
		String s = "var " + key + " = " + value + ";";
		if (!arKeyValue.contains(s))
			arKeyValue.add(s);
	}

	public String getScript() {
		return script.toString();
	}

	public ArrayList<String> getARKeyValue() {
		return arKeyValue;
	}
}
