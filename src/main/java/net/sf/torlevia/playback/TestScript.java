/*
 * Builds SahiScript objects without touching files: each constructor passes its arguments
 * unchanged to SahiScript, and the overrides stub out loading, path resolution and making new
 * instances.
 */
package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Minimal SahiScript for tests. loadScript reads nothing, and getFQN and getNewInstance always
 * return null.
 */
class TestScript extends SahiScript {

	/**
	 * Null file and script name, with empty parents and included paths, so no script on disk is
	 * needed.
	 */
	public TestScript() {
		super(null, new ArrayList<String>(), null, new HashSet<String>());
	}

	public TestScript(String fileName, ArrayList<String> parents, String scriptName, HashSet<String> includedPaths) {
		super(fileName, parents, scriptName, includedPaths);
	}

	public TestScript(String fileName, ArrayList<String> parents, String scriptName, HashSet<String> includedPaths, String path, boolean isSahiCoverageEnabled) {
		super(fileName, parents, scriptName, includedPaths, path, isSahiCoverageEnabled);
	}


	SahiScript getNewInstance(String scriptName, ArrayList<String> parents, HashSet<String> includedPaths) {
		return null;
	}

	@Override
	protected void loadScript(String fileName) {
	}

	@Override
	public String getFQN(String relativePath) {
		return null;
	}
}
