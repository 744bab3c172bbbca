/*
 * Holds the single process-wide table of mode names to Mode objects and routes session calls to
 * the right one. getInstance creates it lazily, the constructor fills it through initialize with
 * twelve modes, and every lookup goes through getMode, which falls back to the "BROWSER" mode for
 * names it does not know. getSession(HttpRequest) picks the mode from the "applicationType"
 * parameter and turns plain browser requests from Android or iOS web views into their web-view
 * modes.
 */
package in.co.torlevia.mode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class ModeManager {

    /**
     * LinkedHashMap keeps the order initialize added modes in, which is the order getModeNames
     * iterates.
     */
    private Map<String, Mode> modes = new LinkedHashMap<String, Mode>();
    private static ModeManager instance = null;

    private ModeManager() {
        initialize();
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public synchronized static ModeManager getInstance() {
        if (instance == null) {
            instance = new ModeManager();
        }
        return instance;
    }

    /**
     * Unknown or null names fall back to the browser mode, e.g. "FOO" yields the BrowserMode
     * instance.
     */
    public Mode getMode(String modeStr) {
        Mode mode = modes.get(modeStr);
        if (mode == null) {
            mode = modes.get("BROWSER");
        }
        return mode;
    }

    private void addMode(Mode mode) {
        // Keyed by the mode's own type; a second mode with the same type replaces the first.
        modes.put(mode.getModeType(), mode);
    }

    /**
     * Calling this again puts a new Mode under each name, replacing the old objects and the
     * sessions their maps held.
     */
    public void initialize() {
        addMode(new Mode("GENERIC"));
        addMode(new BrowserMode("BROWSER"));
        addMode(new Mode("JAVA"));
        addMode(new JavaAppletMode("JAVA_APPLET"));
        addMode(new WindowsMode("WINDOWS"));
        addMode(new Mode("ANDROID"));
        addMode(new Mode("ANDROID_BROWSER"));
        addMode(new AndroidWebViewMode("ANDROID_WEBVIEW"));
        addMode(new Mode("IOS"));
        addMode(new Mode("IOS_BROWSER"));
        addMode(new IOSWebViewMode("IOS_WEBVIEW"));
        addMode(new SAPMode("SAP"));
    }

    public Session getSession(HttpRequest request) {
        String requestModeStr = request.getParameter("applicationType");
        if (Utils.isBlankOrNull(requestModeStr)) {
            //Default browser
            requestModeStr = "BROWSER";
        }
        // Only a browser request, explicit or defaulted, is redirected; the Android web-view check
        // runs before the iOS one.
        if ("BROWSER".equals(requestModeStr)) {
            if (request.isAndroidWebView()) {
                requestModeStr = "ANDROID_WEBVIEW";
            } else if (request.isIOSWebView()) {
                requestModeStr = "IOS_WEBVIEW";
            }
        }
        Mode requestMode = getMode(requestModeStr);
        // Dispatches to the chosen mode's own request handling, e.g. BrowserMode's id lookup for
        // "BROWSER".
        Session modeSession = requestMode.getSession(request);
        return modeSession;
    }

    public Session getSession(String modeStr, String modeSessionKey) {
        return getSession(modeStr, modeSessionKey, false);
    }

    public Session getSession(String modeStr, String modeSessionKey, boolean shouldIgnoreForShutdownTimer) {
        Mode requestMode = getMode(modeStr);
        Session modeSession = requestMode.getSession(modeSessionKey, shouldIgnoreForShutdownTimer);
        return modeSession;
    }

    public void removeSession(String modeStr, String modeSessionKey) {
        Mode requestMode = getMode(modeStr);
        requestMode.removeSession(modeSessionKey);
    }

    public Set<String> getModeNames() {
        // The map's live key view, in insertion order.
        return modes.keySet();
    }

    public void dumpSessions(String modeStr) {
        Mode requestMode = getMode(modeStr);
        requestMode.dumpSessions();
    }

}
