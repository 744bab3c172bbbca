/*
 * Resolves every session for this mode to whatever ModeManager's singleton returns for the fixed
 * keys "ANDROID" and "default", whichever request or device id is passed in.
 */
package in.co.torlevia.mode;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;

public class AndroidWebViewMode extends Mode {
    public AndroidWebViewMode(String modeType) {
        super(modeType);
    }

    @Override
    public  Session getSession(HttpRequest request) {
        request.getRemoteIPAddress();
        Session session = ModeManager.getInstance().getSession("ANDROID", "default");
        return session;
    }

    @Override
    public Session getSession(String deviceId) {
        Session session = ModeManager.getInstance().getSession("ANDROID", "default");
        return session;
    }
}
