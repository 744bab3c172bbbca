/*
 * Opens a URL in an Android browser in one of two ways. If adb reports the device as connected, it
 * builds an adb "am start" VIEW-intent command and runs it as a child process. Otherwise it sends
 * an eval message through the device's ANDROID_BROWSER session, asking the page-side script to
 * launch a new mobile browser with the URL.
 */
package net.sf.torlevia.test;

import in.co.torlevia.mode.ModeManager;

import java.util.logging.Logger;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.AndroidUtils;
import net.sf.torlevia.util.Utils;

public class AndroidBrowserLauncher{
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.test.AndroidBrowserLauncher");
	private static final String path = "adb";
	private static String DEVICE_PREFIX = "-s ";
	/**
	 * Ends with -d so that buildCommand can append the quoted URL directly as the intent's data
	 * argument.
	 */
	private static String DEFAULT_OPTIONS = "shell am start -a android.intent.action.VIEW --es \"com.android.browser.application_id\" \"123456789\" -d ";
	/**
	 * The value "default" is a sentinel: buildCommand then leaves out the -s selector and lets adb
	 * choose the device.
	 */
	private String deviceId = "default";
	private int threadNo = 0;
	private Process process;

	public AndroidBrowserLauncher(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void launchBrowser(final String URL) throws Exception {
		if(AndroidUtils.isDeviceConnectedToSystem(deviceId)) {
			String cmd = buildCommand(URL);
			// Rewrites the command before tokenizing: each %20 becomes a space and each & becomes
			// a marker token, so "a&b" turns into "a__SahiAmpersandSahi__b".
			cmd = cmd.replaceAll("%20", " ").replaceAll("[&]", "__SahiAmpersandSahi__");
			logger.info("cmd = " + cmd);
			process = Utils.executeAndGetProcess(Utils.getCommandTokens(cmd));
		} else {
			// The URL is embedded inside the call text, and only that whole call string is passed
			// through Utils.quoted.
			String msg = "{\"command\":\"eval\", \"value\": " + Utils.quoted("_sahi._launchNewMobileBrowser(\"" + URL + "\")") + "}";
			Session session = ModeManager.getInstance().getSession("ANDROID_BROWSER", deviceId);
			session.setMessageFromController(ApplicationType.ANDROID_BROWSER, msg, "");
		}
	}
	
	private String buildCommand(final String URL) {
		StringBuilder cmd = new StringBuilder();
		cmd.append(path);
		cmd.append(" ");
		// For a real id the result is, for example, adb -s emulator-5554 shell am start ... -d
		// "url".
		if (!deviceId.equals("default")) {
			cmd.append(DEVICE_PREFIX);
			cmd.append(deviceId);
			cmd.append(" ");
		}
		cmd.append(DEFAULT_OPTIONS);
		cmd.append("\"" + URL + "\"");
		return cmd.toString();
	}

	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
	}

	public int getThreadNo() {
		return threadNo;
	}
	
	public void kill() {
	}
}
