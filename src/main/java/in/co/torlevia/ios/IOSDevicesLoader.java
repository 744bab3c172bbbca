package in.co.torlevia.ios;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.util.Utils;

/**
 * Keeps track of the iOS devices this server can use: devices connected through the iOS app
 * ("sessions"), and the devices and simulators attached to this machine, which Xcode's xctrace
 * lists on a Mac.
 */
public class IOSDevicesLoader {
	private static final Logger logger = Logger.getLogger(IOSDevicesLoader.class.getName());

	private static List<IOSDeviceProps> devicesConnectedByIOSApp = new ArrayList<IOSDeviceProps>();
	private static List<IOSDeviceProps> devicesConnectedToSystem = new ArrayList<IOSDeviceProps>();
	private static List<IOSDeviceProps> simulators = new ArrayList<IOSDeviceProps>();
	private static boolean loaded = false;

	// A line of "xcrun xctrace list devices": name (version) (udid). The Mac itself has no version.
	private static final Pattern DEVICE_LINE = Pattern.compile("^(.+?) \\(([^()]+)\\) \\(([^()]+)\\)$");

	/**
	 * The attached devices and simulators are listed again with refresh, or on first use.
	 * Outside a Mac, or when xctrace fails, both lists are empty.
	 */
	private synchronized static void loadDevicesList(boolean refreshDevices) {
		if (loaded && !refreshDevices) return;
		loaded = true;
		devicesConnectedToSystem.clear();
		simulators.clear();
		if (!Utils.isMac()) return;
		try {
			String output = Utils.executeCommand(new String[] { "xcrun", "xctrace", "list", "devices" });
			List<IOSDeviceProps> list = null;
			for (String line : output.replace("\r\n", "\n").split("\n")) {
				line = line.trim();
				if (line.startsWith("==")) {
					// Sections: "== Devices ==", "== Devices Offline ==" and "== Simulators ==".
					list = line.contains("Simulators") ? simulators : line.contains("Offline") ? null : devicesConnectedToSystem;
					continue;
				}
				Matcher matcher = DEVICE_LINE.matcher(line);
				if (list != null && matcher.matches()) {
					boolean isRealDevice = (list == devicesConnectedToSystem);
					list.add(new IOSDeviceProps(matcher.group(1), matcher.group(2), matcher.group(3), true, false, isRealDevice));
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Keys "sessions" (connected through the app), "devices" and "simulators", in that order.
	 */
	public synchronized static Map<String, List<IOSDeviceProps>> getConnectedSessionsAndDevicesAndSimulators(boolean refreshDevices) {
		loadDevicesList(refreshDevices);
		Map<String, List<IOSDeviceProps>> map = new LinkedHashMap<String, List<IOSDeviceProps>>();
		map.put("sessions", new ArrayList<IOSDeviceProps>(devicesConnectedByIOSApp));
		map.put("devices", new ArrayList<IOSDeviceProps>(devicesConnectedToSystem));
		map.put("simulators", new ArrayList<IOSDeviceProps>(simulators));
		return map;
	}

	public static List<IOSDeviceProps> getIOSDevicesList(String token) {
		return getIOSDevicesList(token, false);
	}

	/**
	 * Every known device whose id or name is the token; a blank or null token matches nothing.
	 */
	public static List<IOSDeviceProps> getIOSDevicesList(String token, Boolean refreshDevices) {
		List<IOSDeviceProps> list = new ArrayList<IOSDeviceProps>();
		if (Utils.isBlankOrNull(token)) return list;
		for (List<IOSDeviceProps> devices : getConnectedSessionsAndDevicesAndSimulators(refreshDevices).values()) {
			for (IOSDeviceProps device : devices) {
				if (device.matches(token)) list.add(device);
			}
		}
		return list;
	}

	public synchronized static void addConnectedDeviceByIOSApplication(IOSDeviceProps deviceInfo) {
		devicesConnectedByIOSApp.add(deviceInfo);
	}

	/**
	 * Every entry with that id is removed.
	 */
	public synchronized static void removeConnectedDeviceByIOSApplication(String deviceId) {
		Iterator<IOSDeviceProps> iterator = devicesConnectedByIOSApp.iterator();
		while (iterator.hasNext()) {
			if (deviceId.equals(iterator.next().getDeviceId())) {
				iterator.remove();
			}
		}
	}
}
