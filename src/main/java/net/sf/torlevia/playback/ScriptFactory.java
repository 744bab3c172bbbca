/*
 * Creates SahiScript objects. A name that Utils.isURL accepts gives a URLScript, and any other
 * name gives a FileScript. The shorter overloads supply an empty parent list and an empty
 * included-path set, and getJSScript wraps raw script contents in a JSScript.
 */
package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.HashSet;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class ScriptFactory {
	@SuppressWarnings("hiding")
	public SahiScript getScript(String fileName, ArrayList<String> parents, HashSet<String> includedPaths, String pathRelativeToScriptDir, boolean isSahiCodeCoverageEnabled) {
		if (Utils.isURL(fileName)) {
			return new URLScript(fileName, parents, includedPaths);
		}
		return new FileScript(fileName, parents, includedPaths, pathRelativeToScriptDir, isSahiCodeCoverageEnabled);
	}

	public SahiScript getScript(String fileName) {
		return getScript(fileName, new ArrayList<String>(), new HashSet<String>(), null, false);
	}

	public SahiScript getScript(String fileName, String pathRelativeToScriptDir, boolean isSahiCodeCoverageEnabled) {
		return getScript(fileName, new ArrayList<String>(), new HashSet<String>(), pathRelativeToScriptDir, isSahiCodeCoverageEnabled);
	}

	public SahiScript getJSScript(String contents) {
		return new JSScript(contents);
	}

	/**
	 * URLs are returned unchanged; other paths are resolved through
	 * Configuration.getAbsoluteUserPath.
	 */
	public static String getScriptAbsolutePath(String scriptPath) {
		if (Utils.isURL(scriptPath)) return scriptPath;
		return Configuration.getAbsoluteUserPath(scriptPath);
	}

}
