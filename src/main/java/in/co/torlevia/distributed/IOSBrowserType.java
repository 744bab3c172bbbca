/*
 * Launches browsers on iOS devices and tracks them by session id, with one object per device id
 * kept in a static map. Each object wraps the shared IOSType for that id, whose capacity tracker
 * hands out device slots. launchInstanceFromScript records a launcher only after a successful
 * launch, and killInstance kills it and returns its slot.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.test.IOSBrowserLauncher;
import net.sf.torlevia.util.Utils;

public class IOSBrowserType {
	private static final Logger logger = Logger.getLogger(IOSBrowserType.class.getName());

	private static Map<String, IOSBrowserType> iOSBrowserTypes = new HashMap<String, IOSBrowserType>();

	protected Map<String, IOSBrowserLauncher> launchers = new HashMap<String, IOSBrowserLauncher>();

	private IOSType iOSType = null;
	private String deviceId = null;

	public static synchronized IOSBrowserType getInstance(String deviceId) {
		return getInstance(deviceId, false);
	}

	public static synchronized IOSBrowserType getInstance(String deviceId, boolean updateCapacity) {
		IOSBrowserType device = iOSBrowserTypes.get(deviceId);
		if (device == null) {
			device = new IOSBrowserType(deviceId, false);
			iOSBrowserTypes.put(deviceId, device);
		} else if (updateCapacity) {
			device.iOSType.updateCapacity(deviceId);
		}
		return device;
	}

	private IOSBrowserType(String deviceId, boolean updateCapacity) {
		this.iOSType = iOSType.getInstance(deviceId, updateCapacity);
		this.deviceId = deviceId;
	}

	public String launchInstanceFromScript(ScriptRunner scriptRunner, String sessionId, String startURL, int scriptThreadNo, String browserType, boolean getDeviceFromCapacity) throws Exception {
		String deviceId = this.deviceId;
		int threadNo = -1;

		// With getDeviceFromCapacity, the device and slot come from the tracker; otherwise this
		// object's device is used with slot -1, which is never released.
		if(getDeviceFromCapacity) {
			Object[] deviceAndThreadNo = iOSType.getDeviceAndThreadNo(scriptThreadNo);
			deviceId = (String)deviceAndThreadNo[0];
			threadNo = (Integer)deviceAndThreadNo[1];
		}

		IOSBrowserLauncher launcher = new IOSBrowserLauncher(deviceId);
		launcher.setThreadNo(threadNo);
		try {
			launcher.launchBrowser(getURL(sessionId, startURL), browserType);
		} catch (Exception e) {
			// A failed launch gives its slot back before rethrowing, so no slot stays held without
			// a launcher.
			if (threadNo != -1)
				iOSType.capacityTracker.release(threadNo);
			throw e;
		}
		launchers.put(sessionId, launcher);
		return deviceId;
	}

	private String getURL(String sessionId, String startURL) {
		// The start URL is encoded; the session id is appended as given.
		return Configuration.getCommonDomainWithProtocol() + "/_s_/dyn/Player_autom?startUrl=" + Utils.encode(startURL) + "&sahisid=" + sessionId + "&isSingleSession=false";
	}

	/**
	 * Unknown session ids are ignored, and the result is null in every case.
	 */
	public String killInstance(String sessionId) {
		IOSBrowserLauncher launcher = launchers.get(sessionId);
		if (launcher != null) {
			launcher.kill();

			int threadNo = launcher.getThreadNo();
			if( threadNo != -1)
				iOSType.capacityTracker.release(launcher.getThreadNo());

			launchers.remove(sessionId);
		}
		return null;
	}
}
