/*
 * Client-side handle for a scripted browser session, adding convenience wrappers to the generated
 * API for text, values, positions, window actions, applets and screenshots. Screenshots follow one
 * pattern: choose an output key, have the server write the image there, and, when the server runs
 * on another host, pull the bytes back to the caller's path and delete the remote file. Script
 * strings are assembled with quoted() and sent through executeSahi or libEval.
 */
package com.raltafen.lang.java.client;

import java.io.File;
import java.util.List;
import java.util.Properties;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.util.Utils;

public class Browser extends BrowserAutoGen {
    public Browser(String accessorUrl) {
        super(accessorUrl);
    }

    public Browser(String host, String sessionId, int port) {
        super(host, sessionId, port);
    }

    public Browser(String host, String sessionId, String applicationType, String launcherCommand, int port) {
        super(host, sessionId, applicationType, launcherCommand, port);
    }

    public Browser(String host, String browserType, String startURL) {
        super(host, browserType, startURL);
    }

    /**
     * Leaves all connection fields unset; callers such as AppletBase set the application type,
     * session, host and port on it afterwards.
     */
    public Browser() {

    }

    public Browser(RhinoScriptRunner rhinoScriptRunner) {
        this.rhinoScriptRunner = rhinoScriptRunner;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String text(ElementStub elementStub) throws ExecutionException {
        return super.getText(elementStub);
    }

    public String value(ElementStub elementStub) throws ExecutionException {
        return super.getValue(elementStub);
    }

    public boolean checked(ElementStub elementStub) throws ExecutionException {
        // Reads the element's checked property as text, so any answer other than exactly "true",
        // including null, gives false.
        String checked = fetch(elementStub + ".checked");
        return "true".equals(checked);
    }

    public boolean isFirefox() throws ExecutionException {
        return super.isFF();
    }

    @Deprecated
    public void takeSnapShot(String filePath) {
        takeScreenShot(filePath);
    }

    public int getElementPositionLeft(ElementStub elementStub) {
        // Left is read from index 0 of the array that position returns; top is read from index 1.
        Integer[] position = position(elementStub);
        return position[0];
    }

    public int getElementPositionTop(ElementStub elementStub) {
        Integer[] position = position(elementStub);
        return position[1];
    }

    @Override
    public void focusWindow() {
        windowAction("focus");
    }

    public void resizeWindow(int width, int height) {
        windowAction("resize", width, height);
    }

    public void takePageScreenShot(String filePath) {
        String outputFileKey = getFilePath(filePath);
        System.out.println(outputFileKey);
        // The element argument is null here, unlike the three-argument overload, which passes a
        // given stub.
        takePageScreenShot(null, outputFileKey);
        copyAndRemoveFileFromRemote(outputFileKey, filePath);
    }

    public List<ElementStub> collect(ElementStub elementStub) {
        return elementStub.collectSimilar();
    }

    public ElementStub spandiv(Object... objects) {
        return createElementStub("spandiv", this, objects);
    }

    public String getUserAgent() {
        return userAgent();
    }

    public void openWindow(String url, String winName, int width, int height) {
        // Produces a call shaped like _openWindow(<url>,<name>,[800,600]), with width and height
        // sent as a two-item array.
        executeSahi("_openWindow(" + quoted(url) + ","  + quoted(winName) + "," + "[" + width +","  + height + "])");
    }

    public List<String> collectAttributes(ElementStub elementStub, String attributeName) {
        String sahiApiName = elementStub.getSahiApiName();
        return collectAttributes(sahiApiName, (String) elementStub.getMainIdentifier(), attributeName, elementStub.getRelationsOnly());
    }

    @Override
    public Boolean verifyLayout(List<List<ElementStub>> listOfList, Integer errors) throws ExecutionException {
        // Calls verifyLayout2 on the page-side _sahi object inside _fetch, so the result comes
        // back through libEval and is converted with toBoolean.
        String fetchExpr = "_fetch(_sahi"+".verifyLayout2("+quoted(listOfList)+", "+quoted(errors)+"))";
        return libEval(fetchExpr).toBoolean();
    }


    public Applet applet(String windowName) {
        // The popup is switched to JAVA_APPLET before wrapping, and the new Applet shares this
        // browser's script runner.
        Browser popup = popup(windowName);
        popup.setApplicationType(ApplicationType.JAVA_APPLET);
        return createApplet(popup);
    }

    public Applet createApplet(Browser browser) {
        return new Applet(browser, rhinoScriptRunner);
    }

    @Override
	public void takeScreenShot(String fileName) {
		// Follows the same key, capture and copy-back sequence as the other screenshot methods,
		// but issues the _takeScreenShot script call directly.
		String outputFileKey = getFilePath(fileName);
        executeSahi("_takeScreenShot("+quoted(outputFileKey) + ")");
		copyAndRemoveFileFromRemote(outputFileKey, fileName);
	}

    public void takeScreenShot(String fileName, Properties captureOptions) {
        String outputFileKey = getFilePath(fileName);
        takeScreenShot(outputFileKey, true, captureOptions);
        copyAndRemoveFileFromRemote(outputFileKey, fileName);
    }

    public void takePageScreenShot(ElementStub elementStub, String outputPath, Properties captureOptions) {
        String outputFileKey = getFilePath(outputPath);
        takePageScreenShot(elementStub, outputFileKey, true, captureOptions);
        copyAndRemoveFileFromRemote(outputFileKey, outputPath);
    }

    private void copyAndRemoveFileFromRemote(String outputFileKey, String outputFileName) {
        // Skipped for localhost or a local IP, because getFilePath then returned the caller's own
        // absolute path and the file is already in place.
        if (!Utils.isLocalhost(host) && !Utils.isLocalhostIPAddress(host)) {
            QueryStringBuilder queryStringBuilder = new QueryStringBuilder();
            queryStringBuilder.add("filePath", outputFileKey);
            // The file is read back before removeFile is sent; in the reverse order the image
            // would be deleted before it could be copied.
            byte[] bytes = execCommandBytes("readFile", queryStringBuilder, false);
            // The bytes are written to the caller's original path, not to the generated key.
            Utils.writeFile(bytes, outputFileName, true);
            execCommand("removeFile", queryStringBuilder);
        }
    }

    /**
     * On localhost the caller's path is used, made absolute, because the server writes to the same
     * disk from its own folder. Otherwise a fresh id serves as a temporary remote name, so the
     * caller's local path is not used on the remote machine.
     */
    private String getFilePath(String outputPath) {
        String outputFileKey = Utils.generateId();
        if (Utils.isLocalhost(host) || Utils.isLocalhostIPAddress(host)) {
            outputFileKey = new File(outputPath).getAbsolutePath();
        }
        return outputFileKey;
    }
}
