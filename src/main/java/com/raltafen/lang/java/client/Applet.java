/*
 * Adds table-cell lookup to the generated applet API, building element stubs through the wrapped
 * browser.
 */
package com.raltafen.lang.java.client;

import net.sf.torlevia.rhino.RhinoScriptRunner;

public class Applet extends AppletAutoGen {
    public Applet(Browser browser) {
        super(browser);
    }

    public Applet(Browser browser, RhinoScriptRunner rhinoScriptRunner) {
        super(browser, rhinoScriptRunner);
    }

	/**
	 * Both overloads produce a "jvCell" stub; this one passes a String label where the other
	 * passes an Integer row.
	 */
	public ElementStub cell(ElementStub table, Integer columnNo, String label) {
		return createElementStub("jvCell", this, new Object[]{table, columnNo, label});
	}
	public ElementStub cell(ElementStub table, Integer columnNo, Integer row) {
		return createElementStub("jvCell", this, new Object[]{table, columnNo, row});
	}


}
