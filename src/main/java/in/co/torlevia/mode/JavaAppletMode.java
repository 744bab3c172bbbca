/*
 * Finds the session for this mode by reading the request's "modeSessionKey" parameter and passing
 * that id to Session.getInstance, which the id overload also calls directly.
 */
package in.co.torlevia.mode;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;

public class JavaAppletMode extends Mode {
    public JavaAppletMode(String modeType) {
        super(modeType);
    }

    @Override
    public  Session getSession(HttpRequest request) {
        String sessionId = request.getParameter("modeSessionKey");
        return getSession(sessionId);
    }

    @Override
    public Session getSession(String sessionId) {
        return Session.getInstance(sessionId);
    }
}
