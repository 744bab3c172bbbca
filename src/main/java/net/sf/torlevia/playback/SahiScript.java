package net.sf.torlevia.playback;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.record.AccessorRepository;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.MetadataObject;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.IfStatement;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Loop;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.RegExpLiteral;
import org.mozilla.javascript.ast.StringLiteral;

/**
 * A Sahi script (.sah: JavaScript calling the "_" APIs), loaded by a subclass and rewritten so
 * that it runs on the server in a ScriptRunner, whose bridge the script sees as _sahi.
 * <p>
 * Each statement goes through SahiScriptParsingNodeVisitor, which hands it to modify2 (conditions
 * to modifyCondition). There an API call such as _click(_link($name)) becomes a browser step,
 * _sahi.schedule("_sahi._click(_sahi._link(" + _sahi_arg($name) + "))", "file&amp;n=line"): API
 * calls nested in its arguments stay part of the step text, other arguments are evaluated on the
 * server and written into it. An accessor call (loadARKeyWords) whose value is kept, as in
 * var $l = _link("x"), becomes a step stub that a later step writes in place of $l.
 * _include, _includeOnce and _includeAR are replaced by the rewritten included script, resolved
 * relative to the including one: a file already among the includers (parents) is skipped, and
 * _includeOnce skips a file already included anywhere in the run (includedPaths).
 * _importJava runs on the server (RhinoScriptRunner.importJava).
 * &lt;browser&gt;...&lt;/browser&gt; blocks become code that the page receives
 * (_sahi.setBrowserJS).
 */
public abstract class SahiScript {
	protected static final Logger logger = Logger.getLogger(SahiScript.class.getName());
	/**
	 * Helpers the rewritten script uses: the step stub, and an argument written into a step (a
	 * caught error as its message, as _logExceptionAsFailure(e) needs).
	 */
	private static final String PRELUDE = "function _sahi_stub(step) {this.step = step;} "
			+ "_sahi_stub.prototype.toString = function () {return this.step;}; "
			+ "function _sahi_arg(value) {return (value instanceof _sahi_stub) ? value.step : JSON.stringify(value instanceof Error ? value.message : value);} ";
	/** "_" and a letter: the APIs; names beginning with _sahi are the runner's own. */
	private static final Pattern API_NAME = Pattern.compile("_(?!sahi)[a-zA-Z]\\w*");
	private static final Pattern API_CALL_IN_TEXT = Pattern.compile("(?<![\\w$.])(_(?!sahi)[a-zA-Z]\\w*)(\\s*\\()");
	private static final Pattern BROWSER_BLOCK = Pattern.compile("<browser>(.*?)</browser>", Pattern.DOTALL);
	private static ArrayList<String> keyWords;
	private static ArrayList<String> actionKeyWords;

	protected String path;
	protected ArrayList<String> parents;
	private final String scriptName;
	private final HashSet<String> includedPaths;
	final String pathRelativeToScriptDir;
	private final boolean isSahiCodeCoverageEnabled;
	private String original;
	private String modifiedScript;
	private String hash;
	private final StringBuilder metadata = new StringBuilder();
	/** Functions the script and its includes declare: calls to them stay on the server. */
	private final Set<String> declaredFunctions = new HashSet<String>();
	private List<String> accessorKeyWords;

	public SahiScript(String fileName, ArrayList<String> parents, String scriptName, HashSet<String> includedPaths) {
		this(fileName, parents, scriptName, includedPaths, null, false);
	}

	public SahiScript(String fileName, ArrayList<String> parents, String scriptName, HashSet<String> includedPaths,
			String pathRelativeToScriptDir, boolean isSahiCodeCoverageEnabled) {
		this.path = fileName;
		this.parents = parents;
		this.scriptName = scriptName;
		this.includedPaths = includedPaths;
		this.pathRelativeToScriptDir = pathRelativeToScriptDir;
		this.isSahiCodeCoverageEnabled = isSahiCodeCoverageEnabled;
		if (fileName != null) {
			includedPaths.add(fileName);
			loadScript(fileName);
		}
	}

	/** Reads the script and hands its text to setScript. */
	protected abstract void loadScript(String fileName);

	/** The full name of a script that this one includes by the given (relative) name. */
	public abstract String getFQN(String scriptName);

	/** The script included by the given name, loaded with these includers and included paths. */
	abstract SahiScript getNewInstance(String scriptName, ArrayList<String> parents, HashSet<String> includedPaths);

	/**
	 * Parses and rewrites the script text. A syntax error throws EvaluatorException; see
	 * loadContents for the form that turns it into a failing script.
	 */
	protected void setScript(String script) {
		Matcher matcher = BROWSER_BLOCK.matcher(script);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// The line breaks of the block are kept, so the lines after it keep their numbers.
			String lineBreaks = matcher.group(1).replaceAll("[^\n]", "");
			matcher.appendReplacement(sb, Matcher.quoteReplacement("_sahi.setBrowserJS(" + Utils.quoted(matcher.group(1)) + ");" + lineBreaks));
		}
		matcher.appendTail(sb);
		original = sb.toString();
		hash = null;
		metadata.setLength(0);
		AstRoot root = parse(original, false, scriptName);
		root.visitAll(new NodeVisitor() {
			public boolean visit(AstNode node) {
				if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
					declaredFunctions.add(((FunctionNode) node).getName());
				}
				return true;
			}
		});
		root.visitAll(new SahiScriptParsingNodeVisitor(this));
		modifiedScript = root.toSource();
		if (isSahiCodeCoverageEnabled) {
			writeCodeCoverageMetadata();
		}
	}

	/**
	 * setScript, for loadScript: a script that does not parse becomes one that throws its error,
	 * with the debug markers that split it into message and debug info; another failure becomes
	 * a thrown "Error in script".
	 */
	protected void loadContents(String contents) {
		try {
			setScript(contents);
		} catch (EvaluatorException e) {
			String messageWithStackTrace = e.getMessage() + "::>DEBUGINFO:" + getDebugInfo(e) + "::>FAILUREMESSAGE:::>IGNORE:";
			setScript("throw \"" + Utils.escapeDoubleQuotesAndBackSlashes(messageWithStackTrace) + "\"");
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			setScript("throw \"Error in script: " + Utils.escapeDoubleQuotesAndBackSlashes("" + e.getMessage()) + "\"\n");
		}
	}

	/** "file&amp;n=line" of the error, in the form of a step's debug info. */
	protected String getDebugInfo(EvaluatorException e) {
		return getDebugInfo(e.lineNumber());
	}

	private String getDebugInfo(int lineNo) {
		return (path == null ? "" : path) + "&n=" + lineNo;
	}

	/** The rewritten script, with the helpers it needs, for ScriptRunner to run. */
	public String getModifiedScript() {
		return PRELUDE + modifiedScript;
	}

	/** The script text as loaded (browser blocks already turned into code). */
	String getOriginal() {
		return original;
	}

	public String getFilePath() {
		return path;
	}

	public boolean isSahiCodeCoverageEnabled() {
		return isSahiCodeCoverageEnabled;
	}

	/**
	 * Identifies this script's code in code coverage data: the MD5 of its name (the path relative
	 * to the script root when known, so that every node gives the same hash) and its text.
	 */
	public String getHash() {
		if (hash == null) {
			try {
				hash = MD5Hash.getMD5Hex(getCoverageName() + original);
			} catch (NoSuchAlgorithmException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return hash;
	}

	private String getCoverageName() {
		return pathRelativeToScriptDir != null ? pathRelativeToScriptDir : path;
	}

	/** A "position length type" line of this script's code coverage metadata. */
	public void appendMetadata(String line) {
		metadata.append(line);
	}

	/**
	 * Writes original.js and metadata.txt (its name, then the metadata lines) into
	 * metadata/&lt;hash&gt; of the script code coverage folder, once per hash.
	 */
	private void writeCodeCoverageMetadata() {
		String dirPath = Utils.concatPaths(Configuration.getCodeCoverageDir(true), "metadata/" + getHash());
		if (new File(dirPath).exists()) return;
		Utils.createDirectory(dirPath);
		Utils.writeFile(original, new File(dirPath, "original.js").getAbsolutePath(), true);
		Utils.writeFile(getCoverageName() + "\n" + metadata, new File(dirPath, "metadata.txt").getAbsolutePath(), true);
	}

	public void logException(Exception e, String lineCode, AstNode node) {
		logger.warning("Could not rewrite " + getDebugInfo(node.getLineno()) + ": " + lineCode + "\n" + Utils.getStackTraceString(e));
	}

	/**
	 * The rewritten statement: an include gives the included script, _importJava a call of the
	 * runner, API calls give steps.
	 */
	public String modify2(String code, int lineNo) {
		AstRoot root = parse(code, true);
		if (root.getFirstChild() == root.getLastChild() && root.getFirstChild() instanceof ExpressionStatement) {
			AstNode expression = ((ExpressionStatement) root.getFirstChild()).getExpression();
			if (expression instanceof FunctionCall && ((FunctionCall) expression).getTarget() instanceof Name) {
				String name = ((Name) ((FunctionCall) expression).getTarget()).getIdentifier();
				if ("_include".equals(name) || "_includeOnce".equals(name) || "_includeAR".equals(name)) {
					return include(name, ((FunctionCall) expression).getArguments(), lineNo);
				}
				if ("_importJava".equals(name)) {
					return "_sahi.importJava(" + ((FunctionCall) expression).getArguments().get(0).toSource() + ");";
				}
			}
		}
		return rewrite(code, root, lineNo);
	}

	/** The rewritten condition of an if, while or for. */
	public String modifyCondition(String code, int lineNo) {
		return rewrite(code, parse(code, true), lineNo);
	}

	private String include(String api, List<AstNode> args, int lineNo) {
		for (AstNode arg : args) {
			if (!(arg instanceof StringLiteral)) {
				return "throw " + Utils.quoted(api + " takes string literals: " + getDebugInfo(lineNo)) + ";";
			}
		}
		String name = ((StringLiteral) args.get(0)).getValue();
		String fqn = getFQN(name);
		if ("_includeAR".equals(api)) {
			String version = args.size() > 1 ? ((StringLiteral) args.get(1)).getValue() : null;
			return rewriteIncluded(new JSScript(new AccessorRepository(fqn, version).getContent()));
		}
		if (fqn.equals(path) || parents.contains(fqn)) {
			logger.warning("Skipped " + name + ", which includes itself: " + getDebugInfo(lineNo));
			return "";
		}
		if ("_includeOnce".equals(api) && includedPaths.contains(fqn)) {
			return "";
		}
		ArrayList<String> includers = new ArrayList<String>(parents);
		if (path != null) includers.add(path);
		return rewriteIncluded(getNewInstance(name, includers, includedPaths));
	}

	private String rewriteIncluded(SahiScript script) {
		declaredFunctions.addAll(script.declaredFunctions);
		return script.modifiedScript;
	}

	/** Replaces each outermost API call of the parsed code by its step or step stub. */
	private String rewrite(String code, AstRoot root, final int lineNo) {
		final List<FunctionCall> calls = new ArrayList<FunctionCall>();
		root.visitAll(new NodeVisitor() {
			public boolean visit(AstNode node) {
				if (node instanceof FunctionCall && isAPICall((FunctionCall) node)) {
					calls.add((FunctionCall) node);
					return false;
				}
				return true;
			}
		});
		StringBuilder sb = new StringBuilder(code);
		for (int i = calls.size() - 1; i >= 0; i--) {
			FunctionCall call = calls.get(i);
			int start = call.getAbsolutePosition();
			int line = lineNo + call.getLineno() - 1;
			String step = new StepBuilder(line).append(call).toJS();
			String replacement = isAccessor(call) ? "new _sahi_stub(" + step + ")" : "_sahi.schedule(" + step + ", " + Utils.quoted(getDebugInfo(line)) + ")";
			sb.replace(start, start + call.getLength(), replacement);
		}
		return sb.toString();
	}

	/** _api(...), or a chain on one such as _popup("win")._click(...). */
	private boolean isAPICall(FunctionCall call) {
		AstNode target = call.getTarget();
		if (target instanceof Name) {
			String name = ((Name) target).getIdentifier();
			return API_NAME.matcher(name).matches() && !declaredFunctions.contains(name);
		}
		return target instanceof PropertyGet && API_NAME.matcher(((PropertyGet) target).getProperty().getIdentifier()).matches()
				&& ((PropertyGet) target).getTarget() instanceof FunctionCall && isAPICall((FunctionCall) ((PropertyGet) target).getTarget());
	}

	private boolean isAccessor(FunctionCall call) {
		if (accessorKeyWords == null) accessorKeyWords = loadARKeyWords();
		AstNode target = call.getTarget();
		String name = target instanceof Name ? ((Name) target).getIdentifier() : ((PropertyGet) target).getProperty().getIdentifier();
		return accessorKeyWords.contains(name);
	}

	/** The JavaScript expression that builds the text of a step. */
	private class StepBuilder {
		private final int lineNo;
		private final List<String> parts = new ArrayList<String>();
		private final StringBuilder text = new StringBuilder();

		StepBuilder(int lineNo) {
			this.lineNo = lineNo;
		}

		StepBuilder append(FunctionCall call) {
			AstNode target = call.getTarget();
			if (target instanceof PropertyGet) {
				append((FunctionCall) ((PropertyGet) target).getTarget());
				text.append(".").append(((PropertyGet) target).getProperty().getIdentifier());
			} else {
				text.append("_sahi.").append(((Name) target).getIdentifier());
			}
			text.append("(");
			appendAll(call.getArguments());
			text.append(")");
			return this;
		}

		private void appendAll(List<AstNode> args) {
			for (int i = 0; i < args.size(); i++) {
				if (i > 0) text.append(", ");
				appendArgument(args.get(i));
			}
		}

		private void appendArgument(AstNode arg) {
			if (arg instanceof StringLiteral || arg instanceof NumberLiteral || arg instanceof RegExpLiteral || arg instanceof FunctionNode
					|| (arg instanceof KeywordLiteral && arg.getType() != Token.THIS)) {
				text.append(arg.toSource());
			} else if (arg instanceof FunctionCall && isAPICall((FunctionCall) arg)) {
				append((FunctionCall) arg);
			} else if (arg instanceof ArrayLiteral) {
				text.append("[");
				appendAll(((ArrayLiteral) arg).getElements());
				text.append("]");
			} else {
				// Evaluated on the server; the parentheses keep an object literal an expression.
				String code = "(" + arg.toSource() + ")";
				addText();
				parts.add("_sahi_arg" + rewrite(code, parse(code, true), lineNo));
			}
		}

		private void addText() {
			if (text.length() > 0) parts.add(Utils.quoted(text.toString()));
			text.setLength(0);
		}

		String toJS() {
			addText();
			StringBuilder sb = new StringBuilder();
			for (String part : parts) {
				if (sb.length() > 0) sb.append(" + ");
				sb.append(part);
			}
			return sb.length() == 0 ? "\"\"" : sb.toString();
		}
	}

	public static AstRoot parse(String source, boolean tolerant) {
		return parse(source, tolerant, 1, null);
	}

	/** With tolerant, syntax errors are collected instead of thrown, as an editor needs. */
	public static AstRoot parse(String source, boolean tolerant, String sourceName) {
		return parse(source, tolerant, 1, sourceName);
	}

	public static AstRoot parse(String source, boolean tolerant, int lineNo) {
		return parse(source, tolerant, lineNo, null);
	}

	private static AstRoot parse(String source, boolean tolerant, int lineNo, String sourceName) {
		CompilerEnvirons env = new CompilerEnvirons();
		env.setLanguageVersion(Context.VERSION_ES6);
		env.setRecordingComments(true);
		if (tolerant) {
			env.setRecoverFromErrors(true);
			env.setIdeMode(true);
			env.setErrorReporter(new ErrorCollector());
		}
		return new Parser(env).parse(source, sourceName, lineNo);
	}

	/**
	 * The block of an if, else, loop or function body; a single statement there is first wrapped
	 * in a block that takes its place.
	 */
	public static AstNode ensureBlockExists(AstNode node) {
		if (node.getType() == Token.BLOCK) return node;
		AstNode parent = node.getParent();
		Block block = new Block();
		if (parent instanceof IfStatement && ((IfStatement) parent).getThenPart() == node) {
			((IfStatement) parent).setThenPart(block);
		} else if (parent instanceof IfStatement) {
			((IfStatement) parent).setElsePart(block);
		} else if (parent instanceof Loop) {
			((Loop) parent).setBody(block);
		} else if (parent instanceof FunctionNode) {
			((FunctionNode) parent).setBody(block);
		} else if (parent != null) {
			parent.replaceChild(node, block);
		}
		block.addStatement(node);
		return block;
	}

	/** Adds "_sahi." before each API call of the code, for the code to run in the page. */
	public static String modifyFunctionNames(String code) {
		if (code == null) return null;
		final List<Name> names = new ArrayList<Name>();
		parse(code, true).visitAll(new NodeVisitor() {
			public boolean visit(AstNode node) {
				if (node instanceof FunctionCall && ((FunctionCall) node).getTarget() instanceof Name) {
					Name name = (Name) ((FunctionCall) node).getTarget();
					if (API_NAME.matcher(name.getIdentifier()).matches()) names.add(name);
				}
				return true;
			}
		});
		StringBuilder sb = new StringBuilder(code);
		for (int i = names.size() - 1; i >= 0; i--) {
			sb.insert(names.get(i).getAbsolutePosition(), "_sahi.");
		}
		return sb.toString();
	}

	/** modifyFunctionNames for text, such as JSON, that holds code inside its strings. */
	public static String modifyFunctionNamesInJSON(String json) {
		return json == null ? null : API_CALL_IN_TEXT.matcher(json).replaceAll("_sahi.$1$2");
	}

	/** For reports and documents: "_sahi._click(_sahi._link(...))" gives "_click(_link(...))". */
	public static String stripSahiFromFunctionNames(String s) {
		return s == null ? null : s.replaceAll("_sahi\\.(?=_[a-zA-Z])", "");
	}

	public static String getPopupNameFromStep(String step) {
		return getContextFromStep(step, "_popup");
	}

	public static String getDomainFromStep(String step) {
		return getContextFromStep(step, "_domain");
	}

	public static String getWebContextFromStep(String step) {
		return getContextFromStep(step, "_webcontext");
	}

	private static final Pattern STEP_CONTEXT = Pattern
			.compile("^\\s*(?:_sahi\\.)?(_popup|_domain|_webcontext)\\(\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')\\s*\\)\\s*\\.");

	/**
	 * The value of a context call leading the step, such as "win" for
	 * _sahi._popup("win")._click(...); "" when the step has none.
	 */
	private static String getContextFromStep(String step, String api) {
		String rest = step == null ? "" : step;
		Matcher matcher = STEP_CONTEXT.matcher(rest);
		while (matcher.find()) {
			if (matcher.group(1).equals(api)) {
				return ((StringLiteral) ((ExpressionStatement) parse(matcher.group(2), true).getFirstChild()).getExpression()).getValue();
			}
			rest = rest.substring(matcher.end());
			matcher = STEP_CONTEXT.matcher(rest);
		}
		return "";
	}

	public static String convertStepToJSON(String step) {
		return convertStepToJSON(step, "");
	}

	/**
	 * The step as JSON, for the native agents that cannot run script: a call is
	 * {"fn":name,"args":[...]} (with "on" for the call it is chained on), a variable {"var":name},
	 * a regular expression {"regExp":source}, other code {"code":source}. The context (such as
	 * _popup("win")) is put before the step. Several statements give an array.
	 */
	public static String convertStepToJSON(String step, String context) {
		if (!Utils.isBlankOrNull(context)) {
			step = context + "." + step;
		}
		List<String> statements = new ArrayList<String>();
		for (Node node : parse(step, true)) {
			if (node instanceof ExpressionStatement) {
				statements.add(toJSON(((ExpressionStatement) node).getExpression()));
			} else if (node instanceof AstNode && node.getType() != Token.COMMENT) {
				statements.add(toJSON((AstNode) node));
			}
		}
		if (statements.size() == 1) return statements.get(0);
		StringBuilder sb = new StringBuilder("[");
		for (String statement : statements) {
			sb.append(sb.length() > 1 ? "," : "").append(statement);
		}
		return sb.append("]").toString();
	}

	private static String toJSON(AstNode node) {
		if (node instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) node;
			AstNode target = call.getTarget();
			StringBuilder sb = new StringBuilder("{\"fn\":");
			if (target instanceof PropertyGet) {
				PropertyGet get = (PropertyGet) target;
				sb.append(Utils.quoted(get.getProperty().getIdentifier()));
				if (!"_sahi".equals(get.getTarget().toSource())) sb.append(",\"on\":").append(toJSON(get.getTarget()));
			} else {
				sb.append(Utils.quoted(target.toSource()));
			}
			return sb.append(",\"args\":").append(toJSON(call.getArguments())).append("}").toString();
		} else if (node instanceof StringLiteral) {
			return Utils.quoted(((StringLiteral) node).getValue());
		} else if (node instanceof NumberLiteral || (node instanceof KeywordLiteral && node.getType() != Token.THIS)) {
			return node.toSource();
		} else if (node instanceof ArrayLiteral) {
			return toJSON(((ArrayLiteral) node).getElements());
		} else if (node instanceof ObjectLiteral) {
			StringBuilder sb = new StringBuilder("{");
			for (ObjectProperty property : ((ObjectLiteral) node).getElements()) {
				if (sb.length() > 1) sb.append(",");
				AstNode key = property.getLeft();
				sb.append(Utils.quoted(key instanceof StringLiteral ? ((StringLiteral) key).getValue() : key.toSource()));
				sb.append(":").append(toJSON(property.getRight()));
			}
			return sb.append("}").toString();
		} else if (node instanceof Name) {
			return "{\"var\":" + Utils.quoted(((Name) node).getIdentifier()) + "}";
		} else if (node instanceof RegExpLiteral) {
			return "{\"regExp\":" + Utils.quoted(node.toSource()) + "}";
		}
		return "{\"code\":" + Utils.quoted(node.toSource()) + "}";
	}

	private static String toJSON(List<AstNode> nodes) {
		StringBuilder sb = new StringBuilder("[");
		for (AstNode node : nodes) {
			if (sb.length() > 1) sb.append(",");
			sb.append(toJSON(node));
		}
		return sb.append("]").toString();
	}

	/** The steps whose JSON convertStepToJSON gives: one statement a line, each ending in ";". */
	public static String convertJSONToStep(String json) {
		Object parsed = RhinoJS.parseJSON(json);
		List<?> statements = parsed instanceof List ? (List<?>) parsed : Arrays.asList(parsed);
		StringBuilder sb = new StringBuilder();
		for (Object statement : statements) {
			sb.append(sb.length() > 0 ? "\n" : "").append(fromJSON(statement)).append(";");
		}
		return sb.toString();
	}

	private static String fromJSON(Object value) {
		if (value instanceof String) return Utils.quoted((String) value);
		if (value instanceof List) return "[" + fromJSON((List<?>) value) + "]";
		if (!(value instanceof Map)) return String.valueOf(value);
		Map<?, ?> map = (Map<?, ?>) value;
		if (map.containsKey("fn")) {
			String on = map.containsKey("on") ? fromJSON(map.get("on")) + "." : "";
			return on + map.get("fn") + "(" + fromJSON((List<?>) map.get("args")) + ")";
		}
		for (String key : new String[] {"var", "regExp", "code"}) {
			if (map.containsKey(key)) return (String) map.get(key);
		}
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append(Utils.quoted(String.valueOf(entry.getKey()))).append(":").append(fromJSON(entry.getValue()));
		}
		return sb.append("}").toString();
	}

	private static String fromJSON(List<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			sb.append(sb.length() > 0 ? ", " : "").append(fromJSON(value));
		}
		return sb.toString();
	}

	/** "var $key = value;" gives {"key": "$key", "value": "value;"}. */
	public static HashMap<String, String> getARVariableAndValue(String line) {
		HashMap<String, String> keyValue = new HashMap<String, String>();
		int index = line.indexOf("=");
		keyValue.put("key", line.substring(0, index).trim().replaceFirst("^var\\s+", ""));
		keyValue.put("value", line.substring(index + 1).trim());
		return keyValue;
	}

	/**
	 * {script root, path relative to it} of a file in a script root; {folder, file name}
	 * otherwise. Separators are "/".
	 */
	public static String[] breakIntoScriptRootAndRelativePath(String filePath) {
		String path = Utils.makePathOSIndependent(filePath);
		for (String root : Configuration.getScriptRoots(true)) {
			if (path.startsWith(root)) {
				return new String[] { root, path.substring(root.length()) };
			}
		}
		int index = path.lastIndexOf("/");
		return new String[] { path.substring(0, index + 1), path.substring(index + 1) };
	}

	/** The accessor APIs (such as _link), named in the accessor metadata files. */
	public static ArrayList<String> loadARKeyWords() {
		ArrayList<String> arKeyWords = new ArrayList<String>();
		File[] files = new File(Configuration.getAbsolutePath("config/accessor_metadata")).listFiles();
		if (files == null) return arKeyWords;
		Arrays.sort(files);
		for (File file : files) {
			if (!file.getName().endsWith(".json")) continue;
			for (MetadataObject metadataObject : new RhinoJS().loadMetadata(Utils.readFileAsString(file), null)) {
				if (Utils.isBlankOrNull(metadataObject.getName())) continue;
				for (String name : metadataObject.getName().split(",")) {
					if (!arKeyWords.contains(name.trim())) arKeyWords.add(name.trim());
				}
			}
		}
		return arKeyWords;
	}

	/** Every API: the accessors, then the functions of the normal, scheduler and misc lists. */
	public static synchronized ArrayList<String> getKeyWords() {
		if (keyWords == null) {
			ArrayList<String> list = loadARKeyWords();
			list.addAll(loadFunctionList("normal_functions.txt"));
			list.addAll(getActionKeyWords());
			list.addAll(loadFunctionList("misc_functions.txt"));
			keyWords = list;
		}
		return keyWords;
	}

	/** The actions: the APIs that are scheduled as steps (config/scheduler_functions.txt). */
	public static synchronized ArrayList<String> getActionKeyWords() {
		if (actionKeyWords == null) {
			actionKeyWords = loadFunctionList("scheduler_functions.txt");
		}
		return actionKeyWords;
	}

	/** One function name a line, a trailing comma allowed; a missing file gives none. */
	private static ArrayList<String> loadFunctionList(String fileName) {
		ArrayList<String> names = new ArrayList<String>();
		String contents = Utils.getfileDataIfExists(new File(Configuration.getAbsolutePath("config/" + fileName)));
		for (String line : contents.split("\r\n|\r|\n")) {
			String name = line.replace(",", "").trim();
			if (name.length() > 0) names.add(name);
		}
		return names;
	}
}
