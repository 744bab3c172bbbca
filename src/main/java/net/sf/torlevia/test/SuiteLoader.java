package net.sf.torlevia.test;

import in.co.torlevia.distributed.SuiteInfo;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.util.Utils;

/**
 * Loads a suite on this server: paths are taken relative to the userdata folder, and the script
 * extensions are the configured ones. Subclasses decide what each loaded test becomes (addTest).
 */
public abstract class SuiteLoader extends SuiteLoaderBase {

	public SuiteLoader(SuiteInfo suiteInfo) {
		super(suiteInfo);
	}

	@Override
	protected boolean isSahiTestFile(String path) {
		return ScriptHelper.isSahiScriptFile(path);
	}

	/**
	 * URLs are returned unchanged.
	 */
	@Override
	protected String getAbsoluteUserPath(String path) {
		return Utils.isURL(path) ? path : Configuration.getAbsoluteUserPath(path);
	}
}
