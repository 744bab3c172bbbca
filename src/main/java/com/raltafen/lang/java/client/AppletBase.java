/*
 * Holds a Browser and forwards script execution, element-stub creation, window selection and step
 * listing to it; the constructors differ only in how that Browser is obtained or set up.
 */
package com.raltafen.lang.java.client;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.util.Utils;

public class AppletBase {
    private Browser browser;

    public AppletBase(Browser browser) {
        this.browser = browser;
    }

    /**
     * Defaults to localhost on port 9999.
     */
    public AppletBase(ApplicationType applicationType) {
        this(applicationType, "localhost", 9999);
    }

    /**
     * Unlike the host/port constructor, this leaves session, host and port unset and does not call
     * initDriver.
     */
    public AppletBase(boolean translation) {
        browser = new Browser();
        browser.setTranslationMode(translation);
    }

    /**
     * Session id, host and port are all set first, and initDriver is called only after the browser
     * is configured.
     */
    public AppletBase(ApplicationType applicationType, String host, int port) {
        browser = new Browser();
        browser.setApplicationType(applicationType);
        String sessionId = Utils.generateId();
        browser.setSessionId(sessionId);
        browser.host = host;
        browser.port = port;
        browser.initDriver();
    }


    public AppletBase(Browser browser, RhinoScriptRunner rhinoScriptRunner) {
        this.browser = browser;
        this.browser.rhinoScriptRunner = rhinoScriptRunner;
    }

    /**
     * Goes through the localhost constructor, so the driver is already initialised before the
     * script runner is attached.
     */
    public AppletBase(ApplicationType applicationType, RhinoScriptRunner rhinoScriptRunner) {
        this(applicationType);
        this.browser.rhinoScriptRunner = rhinoScriptRunner;
    }

    protected String quoted(Object obj) {
        return browser.quoted(obj);
    }

    public JSON2Java executeSahi(String s) throws ExecutionException {
        return browser.executeSahi(s);
    }

    public JSON2Java libEval(String var) throws ExecutionException {
        return browser.libEval(var);
    }

    /**
     * The autogen argument is not forwarded; the wrapped browser is passed in its place.
     */
    public ElementStub createElementStub(String apiName, AppletAutoGen autogen, Object[] args) {
        return browser.createElementStub(apiName, browser, args);
    }

    public void selectWindow(String s) throws ExecutionException {
        browser.selectWindow(s);
    }

    public String[] getSteps() {
        return browser.getSteps();
    }


}
