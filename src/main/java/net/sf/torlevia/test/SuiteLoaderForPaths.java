package net.sf.torlevia.test;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.torlevia.script.ScriptHelper;

/**
 * Lists the files a suite is made of (the suite files and every script they name) without
 * running anything, so that they can be shipped to other nodes. Paths are taken as given,
 * relative to the working folder.
 */
public class SuiteLoaderForPaths extends SuiteLoaderBase {
	private static String[] scriptExtensions;
	private Set<String> scriptPaths = new LinkedHashSet<String>();

	public SuiteLoaderForPaths(String suitePath, String base, String tagsFilter) {
		super(suitePath, base, tagsFilter);
	}

	/**
	 * The extensions that mark a script file, for every loader; until set, the configured ones.
	 */
	public static void setScriptExtensions(String[] extensions) {
		scriptExtensions = extensions;
	}

	@Override
	protected boolean isSahiTestFile(String path) {
		if (scriptExtensions == null) return ScriptHelper.isSahiScriptFile(path);
		for (String extension : scriptExtensions) {
			if (path.endsWith(extension)) return true;
		}
		return false;
	}

	@Override
	public void addTest(String scriptPathRel2Suite, String scriptPathRel2Sahi, String startURL, String tags, String suiteId) {
		scriptPaths.add(scriptPathRel2Sahi);
	}

	@Override
	public void addTest(String scriptPathRel2Suite, String scriptPathRel2Sahi, String startURL, Map<String, String> args,
			String tags, Set<String> depends, Map<String, Integer> prerequisites, String scriptId, String suiteId,
			int abortedRetryCount, int failureRetryCount, Map<String, Long> timeOut) {
		scriptPaths.add(scriptPathRel2Sahi);
	}

	/**
	 * Loads the suite, then gives its scripts, each once.
	 */
	public List<String> getPaths() {
		loadScripts();
		return new ArrayList<String>(scriptPaths);
	}

	/**
	 * Loads the suite, then gives the suite files followed by the scripts, each once.
	 */
	public List<String> getPathsWithSuite() {
		loadScripts();
		Set<String> paths = new LinkedHashSet<String>(suiteList);
		paths.addAll(scriptPaths);
		return new ArrayList<String>(paths);
	}
}
