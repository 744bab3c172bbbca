package net.sf.torlevia.playback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;

/**
 * A script read from a file. A script played on its own (no includers) first includes, once,
 * the global include file of the script root that holds it, as the editor's metadata assumes.
 */
public class FileScript extends SahiScript {

	public FileScript(String fileName) {
		this(fileName, new ArrayList<String>(), new HashSet<String>(), null, false);
	}

	public FileScript(String fileName, ArrayList<String> parents, HashSet<String> includedPaths, String pathRelativeToScriptDir,
			boolean isSahiCodeCoverageEnabled) {
		super(Utils.makePathOSIndependent(Utils.getAbsolutePath(fileName)), parents, fileName, includedPaths, pathRelativeToScriptDir,
				isSahiCodeCoverageEnabled);
	}

	@Override
	protected void loadScript(String fileName) {
		String contents = Utils.readFileAsString(fileName);
		if (contents == null) {
			setScript("throw " + Utils.quoted("Error in script: cannot read " + fileName) + ";");
			return;
		}
		String globalInclude = parents.isEmpty() ? getGlobalInclude() : null;
		// Put before the first line, so the script's lines keep their numbers.
		loadContents(globalInclude == null ? contents : "_includeOnce(" + Utils.quoted(globalInclude) + "); " + contents);
	}

	private String getGlobalInclude() {
		for (String root : Configuration.getScriptRoots(true)) {
			if (path.startsWith(root)) {
				String globalInclude = Utils.concatPaths(root, Configuration.getGlobalncludeFile());
				return new File(globalInclude).isFile() && !globalInclude.equals(path) ? globalInclude : null;
			}
		}
		return null;
	}

	/** Absolute, with "/" separators; URLs stay as they are. */
	@Override
	public String getFQN(String scriptName) {
		if (Utils.isURL(scriptName)) return scriptName;
		return Utils.makePathOSIndependent(Utils.getAbsolutePath(Utils.concatPaths(path, scriptName)));
	}

	@Override
	SahiScript getNewInstance(String scriptName, ArrayList<String> parents, HashSet<String> includedPaths) {
		String fqn = getFQN(scriptName);
		return new ScriptFactory().getScript(fqn, parents, includedPaths, getPathRelativeToScriptDir(fqn), isSahiCodeCoverageEnabled());
	}

	/** An included file's path relative to this script's root, when that root is known. */
	private String getPathRelativeToScriptDir(String fqn) {
		String relPath = pathRelativeToScriptDir == null ? null : Utils.makePathOSIndependent(pathRelativeToScriptDir);
		if (relPath == null || !path.endsWith(relPath)) return null;
		String root = path.substring(0, path.length() - relPath.length());
		return fqn.startsWith(root) ? fqn.substring(root.length()) : null;
	}

	/** The functions the file declares: [{"name":"login","args":["$user","$password"]}, ...]. */
	public String listFunctions() {
		StringBuilder sb = new StringBuilder("[");
		for (Node node : parse(getOriginal(), true, path)) {
			if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
				FunctionNode function = (FunctionNode) node;
				List<String> args = new ArrayList<String>();
				for (AstNode param : function.getParams()) {
					args.add(param.toSource());
				}
				if (sb.length() > 1) sb.append(",");
				sb.append("{\"name\":").append(Utils.quoted(function.getName())).append(",\"args\":").append(Utils.toJSON(args)).append("}");
			}
		}
		return sb.append("]").toString();
	}
}
