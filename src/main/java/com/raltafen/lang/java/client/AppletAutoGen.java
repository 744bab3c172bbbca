package com.raltafen.lang.java.client;

import net.sf.torlevia.rhino.RhinoScriptRunner;

/**
 * The applet accessors; Applet adds its own (cell) and they reach the page through the Browser
 * that AppletBase holds.
 */
public class AppletAutoGen extends AppletBase {
	public AppletAutoGen(Browser browser) {
		super(browser);
	}

	public AppletAutoGen(Browser browser, RhinoScriptRunner rhinoScriptRunner) {
		super(browser, rhinoScriptRunner);
	}
}
