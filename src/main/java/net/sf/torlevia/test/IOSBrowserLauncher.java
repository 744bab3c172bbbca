package net.sf.torlevia.test;

import in.co.torlevia.mode.ModeManager;

import java.util.logging.Logger;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * Opens a browser on an iOS device. The device runs the server's app, which keeps an IOS_BROWSER
 * session for the device; the launch is a message to that session. Killing the launch ends the
 * browser's session (the page then gets KILL).
 */
public class IOSBrowserLauncher {
	private static final Logger logger = Logger.getLogger(IOSBrowserLauncher.class.getName());
	private final String deviceId;
	private int threadNo = 0;
	private String browserSessionId;

	public IOSBrowserLauncher(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * url is the first page of the browser (Player_autom), carrying the browser's sahisid.
	 */
	public void launchBrowser(String url, String browserType) {
		browserSessionId = Utils.parseQueryString(url.substring(url.indexOf('?') + 1)).get("sahisid");
		String msg = "{\"command\":\"eval\", \"value\": "
				+ Utils.quoted("_sahi._launchNewMobileBrowser(" + Utils.quoted(url) + ", " + Utils.quoted(browserType) + ")") + "}";
		logger.info("Launching " + browserType + " on iOS device " + deviceId + ": " + url);
		Session session = ModeManager.getInstance().getSession("IOS_BROWSER", deviceId);
		session.setMessageFromController(ApplicationType.IOS_BROWSER, msg, "");
	}

	public void kill() {
		Session session = browserSessionId == null ? null : Session.getExistingInstance(browserSessionId);
		if (session != null) session.setKILL(true);
	}

	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
	}

	public int getThreadNo() {
		return threadNo;
	}
}
