/*
 * Resolves the Session for a browser request by reading a session id from the request and, when
 * user-agent session keeping is on and the URI matches, falling back to an id recorded against the
 * browser thread key. getSession(HttpRequest) drives the flow: getSessionIdFromRequest finds the
 * id, getSession(String, boolean) turns it into a Session (generating an id when blank), the user
 * agent is stored once per session, and the thread key is then mapped to the session id in
 * Session's shared map. Unlike the base Mode, no modeSessions entry is kept here.
 */
package in.co.torlevia.mode;

import in.co.torlevia.distributed.BrowserType;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.Utils;

public class BrowserMode extends Mode {

    public BrowserMode(String modeType) {
        super(modeType);
    }

    private static final Logger logger = Logger.getLogger(BrowserMode.class.getName());

    /**
     * The two flags decide the thread-key bookkeeping: an id sent in the request is recorded
     * against the thread, a thread with no recorded id is recorded once its new session exists,
     * and an id found through the thread is left as is.
     */
    public Session getSession(HttpRequest request) {
        String uri = request.uri();
        String sessionId = getSessionIdFromRequest(request);
        String threadName = null;
        boolean shouldSaveSessionId = false;
        boolean shouldGetOrSetSessionFromUserAgent = shouldUriToGetOrSetSessionFromUserAgent(uri);
        if (shouldGetOrSetSessionFromUserAgent) {
            threadName = request.getSahiBrowserThreadKey();
            if (Utils.isBlankOrNull(sessionId)) {
                sessionId = Session.getSessionIdByThreadName(threadName);
                // No id from the request or the thread, so getSession below generates one and it
                // gets recorded for this thread at the end.
                if (Utils.isBlankOrNull(sessionId)) {//First request
                    shouldSaveSessionId = true;
                }
            } else {
                // An explicit id from the request is recorded against the thread key.
                shouldSaveSessionId = true;
            }
        }
        boolean shouldIgnoreForShutdownTimer = request.shouldIgnoreForAutoShutdownTime();
        Session session = getSession(sessionId, shouldIgnoreForShutdownTimer);
        // Runs only for the request marked as the first thread and only until the session's saved
        // flag is set below, so the user agent is written once per session.
        if (shouldGetOrSetSessionFromUserAgent && request.isFirstSahiThread() && !session.isUserAgentSaved()) {
            //store useragent from request if not stored already.
            String browserType = session.getBrowserType();
            if (browserType != null) {
                File uaFile = Configuration.getUserAgentFile(browserType);
                String ua = request.getLastSetValueOfHeader("User-Agent");
                // Writes the last User-Agent header value into the file Configuration returns for
                // this browser type.
                Utils.writeFile(Utils.getBytes(ua), uaFile, true);
                BrowserType bt = BrowserTypesLoader.getAvailableBrowserType(browserType);
                bt.setUserAgentStored(true);
                session.setUserAgentSaved(true);
            } else {
                logger.warning("Not able to store user-agent as browser type not found.");
            }
        }
        // Done after the session exists so a freshly generated id is the one recorded; this flag
        // is only set inside the user-agent branch, where threadName was assigned.
        if (shouldSaveSessionId) {
            Session.addToSessionsMap(threadName, session.id());
        }
        return session;
    }

    /**
     * Returns false whenever the configuration switch is off; otherwise true if the URI contains
     * either fragment, e.g. ".../Player_auto?x=1" gives true.
     */
    private boolean shouldUriToGetOrSetSessionFromUserAgent(String uri) {
        if (!Configuration.isMaintainingSessionByUserAgentEnabled()) return false;
        String sahiConfigUri = "SessionState_config/sahiconfig.js";
        String playerUri = "Player_auto";
        return uri.contains(sahiConfigUri) || uri.contains(playerUri);
    }

    public Session getSession(String sessionId) {
        return getSession(sessionId, false);
    }

    /**
     * A blank or null id gets a freshly generated one, so every call yields a Session.
     */
    public Session getSession(String sessionId, boolean shouldIgnoreForShutdownTimer) {
        if (Utils.isBlankOrNull(sessionId)) {
            sessionId = Utils.generateId();
            if (logger.isLoggable(Level.FINE)) logger.fine("SessionId generated:" + sessionId);
        }
        return Session.getInstance(sessionId, shouldIgnoreForShutdownTimer);
    }

    /**
     * Sources are tried in order: "sahisid" parameter, then the cookie, then either the id taken
     * from the Accept header or the "sahi-xhr-sid" header, chosen by configuration. The result can
     * still be blank or null.
     */
    public String getSessionIdFromRequest(HttpRequest request) {
        String sessionId = request.getParameter("sahisid");
        if (logger.isLoggable(Level.FINE)) logger.fine("SessionId from parameter:" + sessionId);
        if (Utils.isBlankOrNull(sessionId)) {
            sessionId = request.sahiCookie();
            if (logger.isLoggable(Level.FINE)) logger.fine("SessionId from cookie:" + sessionId);
        }
        if (Utils.isBlankOrNull(sessionId)) {
            if (Configuration.isAcceptXHRSIDEnabled()) {
                sessionId = request.getSahiSidFromAcceptHeader();
            } else {
                sessionId = request.getHeader("sahi-xhr-sid");
            }
        }
        return sessionId;
    }

}
