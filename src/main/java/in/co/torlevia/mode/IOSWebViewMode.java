package in.co.torlevia.mode;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.session.Session;

/**
 * Requests from an iOS WebView share the session that the IOS mode keeps under the key
 * "default", as AndroidWebViewMode does for Android.
 */
public class IOSWebViewMode extends Mode {
	public IOSWebViewMode(String modeType) {
		super(modeType);
	}

	@Override
	public Session getSession(HttpRequest request) {
		return ModeManager.getInstance().getSession("IOS", "default");
	}

	@Override
	public Session getSession(String deviceId) {
		return ModeManager.getInstance().getSession("IOS", "default");
	}
}
