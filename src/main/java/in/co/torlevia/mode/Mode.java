/*
 * Keeps one mode's sessions in a concurrent map from a caller-supplied key to a Session, so
 * requests sending the same key share a Session. getSession(HttpRequest) reads the key from the
 * "modeSessionKey" parameter and passes it to the synchronized getSession(String, boolean), which
 * returns the stored Session or creates one through createNewSession and stores it under the key.
 * removeSession drops entries and dumpSessions logs those still held; subclasses can replace the
 * request-level lookup.
 */
package in.co.torlevia.mode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class Mode {

    private static final Logger logger = Logger.getLogger(Mode.class.getName());

    /**
     * Key to Session; entries are added only by getSession with a non-null key and dropped only by
     * removeSession.
     */
    protected ConcurrentMap<String, Session> modeSessions = new ConcurrentHashMap<String, Session>();

    private String modeType;

    public Mode(String modeType) {
        this.modeType = modeType;
    }

    public String getModeType() {
        return this.modeType;
    }

    public Session getSession(HttpRequest request) {
        String modeSessionKey = request.getParameter("modeSessionKey");
        boolean shouldIgnoreForShutdownTimer = request.shouldIgnoreForAutoShutdownTime();
        Session modeSession = getSession(modeSessionKey, shouldIgnoreForShutdownTimer);
        return modeSession;
    }

    public Session getSession(String modeSessionKey) {
        return getSession(modeSessionKey, false);
    }

    /**
     * Synchronized so the lookup and the create-and-store happen as one step: two concurrent calls
     * with the same unseen key get one Session, not two. A null key is never stored, so each such
     * call returns a new Session.
     */
    protected synchronized Session getSession(String modeSessionKey, boolean shouldIgnoreForShutdownTimer) {
        if (modeSessionKey != null) {
            Session modeSession = modeSessions.get(modeSessionKey);
            if (modeSession != null) {
                return modeSession;
            }
        }
        // Create a new Session object
        Session newSession = createNewSession(shouldIgnoreForShutdownTimer);
        if (modeSessionKey != null) {
            // If key was sent then remember the new session under that key.
            modeSessions.put(modeSessionKey, newSession);
            // Records this mode's type and the key on the session, which dumpSessions later
            // prints.
            newSession.setParticipatingModeDetails(modeType, modeSessionKey);
        }

        return newSession;
    }

    /**
     * Creates a new session.
     */
    public Session createNewSession(boolean shouldIgnoreForShutdownTimer) {
        // A fresh id on every call, so the Session is a new one and not tied to any key here.
        String sessionId = Utils.generateId();
        Session newSession = Session.getInstance(sessionId, shouldIgnoreForShutdownTimer);
        return newSession;
    }

    /**
     * Removes the session stored under the given key from this mode.
     */
    public void removeSession(String modeSessionKey) {
        // Only forgets the mapping; the Session object itself is not touched here.
        modeSessions.remove(modeSessionKey);
    }

    public void dumpSessions() {
        // hashCode tells Mode instances apart in the log.
        logger.info("Dumping sessions of Mode object " + hashCode() + " - size " + modeSessions.size());
        for (Map.Entry<String, Session> entry : modeSessions.entrySet()) {
            Session session = entry.getValue();
            logger.info("Session for mode session key " + entry.getKey() + " and session id " + session.id() + " is still alive - "
                + "isManual = " + session.isManual() + ", getInactiveTimeout = " + session.getInactiveTimeout() + ", participatingModeType = "
                + session.participatingModeType() + ", participatingModeSessionKey= " + session.participatingModeSessionKey());
        }
    }
}
