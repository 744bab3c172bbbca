package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.HashSet;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * A script given as text (a snippet from the controller, an accessor repository), without a file.
 * Its includes are taken from the first script root.
 */
public class JSScript extends SahiScript {

	public JSScript(String contents) {
		super(null, new ArrayList<String>(), null, new HashSet<String>());
		loadScript(contents);
	}

	@Override
	protected void loadScript(String contents) {
		loadContents(contents);
	}

	@Override
	public String getFQN(String scriptName) {
		if (Utils.isURL(scriptName)) return scriptName;
		return Utils.makePathOSIndependent(Utils.getAbsolutePath(Utils.concatPaths(Configuration.getScriptRoots()[0], scriptName)));
	}

	@Override
	SahiScript getNewInstance(String scriptName, ArrayList<String> parents, HashSet<String> includedPaths) {
		return new ScriptFactory().getScript(getFQN(scriptName), parents, includedPaths, null, false);
	}
}
