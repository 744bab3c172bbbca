/*
 * Builds a registry of Android devices from three sources: an XML file parsed once when the class
 * loads, devices that adb reports as connected, and devices an app registers or removes at run
 * time. Parsing fills a map keyed by device id, plus a list of entries flagged aws.
 * loadDevicesList rebuilds the adb list and prunes the app list, copying name and display name
 * from the map when ids match. getAllDevices joins the adb, aws and app lists in that order, and
 * the lookup methods filter that result by token. All state is static, and the methods that change
 * it are synchronized.
 */
package in.co.torlevia.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.AndroidUtils;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the central place, any new device interaction with Sahi should be
 * registered here. Right now this keeps track of all the devices that are
 * connected/disconnected to any machine from where this Sahi server is running.
 */
public class AndroidDevicesLoader {
	private static final Logger logger = Logger.getLogger(AndroidDevicesLoader.class
			.getName());

	// Keeps devices connected to a machine
	private static List<AndroidDeviceInfo> devicesConnectedByADB = new ArrayList<AndroidDeviceInfo>();

	// Keeps config of all devices that are recognised by Sahi
	private static Map<String, AndroidDeviceInfo> androidDevicesFromXML;

	// Keeps devices connected to Sahi through Android app
	private static List<AndroidDeviceInfo> devicesConnectedByAndroidApp = new ArrayList<AndroidDeviceInfo>();
	/**
	 * Filled only while parsing the XML and never cleared, so every getAllDevices call returns
	 * these entries whether or not anything is connected.
	 */
	private static List<AndroidDeviceInfo> awsDevices = new ArrayList<AndroidDeviceInfo>();

	static {
		// Runs once on class load, so the XML is parsed and adb is queried before any public
		// method can be used.
		loadAndroidDevices();
	}

	private synchronized static void loadAndroidDevices() {
		if (androidDevicesFromXML == null) {
			try {
				// The map is assigned before parsing, so after a parse error it stays non-null and
				// keeps any entries added before the failure.
				androidDevicesFromXML = new HashMap<String, AndroidDeviceInfo>();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities from the devices file
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder parser = factory.newDocumentBuilder();
				// Always returns the configured path, seeding that file from the default copy
				// first if it is missing.
				String androidDevicesFilePath = getAndroidDevicesFilePath();
				if (androidDevicesFilePath != null) {
					Document document = parser.parse(new File(
							androidDevicesFilePath));
					Element root = document.getDocumentElement();
					// getElementsByTagName matches androidDevice elements at any depth below the
					// root, in document order.
					NodeList childNodes = root
							.getElementsByTagName("androidDevice");
					for (int i = 0; i < childNodes.getLength(); i++) {
						Element el = (Element) childNodes.item(i);
						addAndroidDevice(el);
					}
				}
				// Inside the try, so a parse or read error skips this first adb scan and the adb
				// list stays empty until getAllDevices(true) is called.
				loadDevicesList(true);
			} catch (SAXException e) {
				logger.warning(Utils.getStackTraceString(e));
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			} catch (ParserConfigurationException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	private static String getAndroidDevicesFilePath() {
		String path = Configuration.getAndroidDevicesPath();
		// A failed copy is only logged and the path is still returned, so parse then throws an
		// IOException that the caller logs.
		if (!new File(path).exists()) {
			String xmlPath = Utils.concatPaths(Configuration.getConfigPath(),
					"android_devices.xml");
			try {
				FileUtils.copyFile(xmlPath, path);
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return path;
	}

	private static void addAndroidDevice(Element xmlEl) {
		String name = getValueFromXMLNode("name", xmlEl);
		// This is only a fallback: a displayName attribute on a deviceId overwrites this variable,
		// so it also applies to every later deviceId in the same element that has no attribute of
		// its own.
		String displayName = getValueFromXMLNode("displayName", xmlEl);
		NodeList devices = xmlEl.getElementsByTagName("deviceId");
		for (int i = 0; i < devices.getLength(); i++) {
            Element device = (Element) devices.item(i);
            // For aws entries the text content is the pool ARN and ids are generated; an aws entry
            // with blank text adds no device.
            boolean isAWSDevice = "true".equals(device.getAttribute("aws"));
            String devicePoolARN = isAWSDevice ? device.getTextContent():"";
            if(isAWSDevice && Utils.isBlankOrNull(devicePoolARN)) {
            	continue;
            }
            if (device.hasAttribute("displayName")) {
                displayName = device.getAttribute("displayName");
            }
            // Capacity is read only for aws entries; capacity="3" adds three devices that share
            // one pool ARN but have distinct generated ids. An unparseable value falls back to 1,
            // and zero or a negative value adds none.
            if (device.hasAttribute("capacity") && isAWSDevice) {
                int capacity = 1;
                try {
                    capacity = Integer.parseInt(device.getAttribute("capacity"));
                } catch (Exception e) {
                    // Do nothing
                }
                for(int j = 0; j < capacity; j++) {
                    String deviceId = generateDeviceId();
                    addAndroidDevice(name, displayName, deviceId, isAWSDevice, devicePoolARN);
                }
            } else {
                // For non-aws entries the text itself is the id, and blank ids are skipped.
                String deviceId = isAWSDevice ? generateDeviceId() : device.getTextContent();
                if (!Utils.isBlankOrNull(deviceId)) {
                    addAndroidDevice(name, displayName, deviceId, isAWSDevice, devicePoolARN);
                }
            }
		}
	}

	private static void addAndroidDevice(String name, String displayName, String deviceId, boolean isAWSDevice, String devicePoolARN) {
	    AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo(name, displayName, deviceId, isAWSDevice, devicePoolARN);
	    // A repeated id replaces the earlier map entry, while awsDevices keeps every instance that
	    // was added.
	    androidDevicesFromXML.put(deviceId, deviceInfo);
        if (isAWSDevice) {
            awsDevices.add(deviceInfo);
        }
	}

	private static String generateDeviceId() {
		// The random UUID suffix keeps each generated aws slot unique in the map.
		return "android_" + Utils.getUUID();
	}

	private static String getValueFromXMLNode(String name, Element xmlEl) {
		String value = XMLUtils.getTextFromXMLNode(name, xmlEl);
		// Null passes through unchanged; otherwise line breaks are removed and the result is
		// trimmed.
		return value == null ? value : Utils.removeLineBreaks(value).trim();
	}

	private static void loadDevicesList(boolean refreshDevices) {
		Set<String> deviceIds = androidDevicesFromXML.keySet();
		if (refreshDevices) {
			// On refresh the adb list is rebuilt from scratch with new objects, and the XML name
			// and display name are copied in only for ids the XML knows.
			devicesConnectedByADB.clear();
			List<String> devicesConnectedToSystem = Arrays
					.asList(AndroidUtils.getConnectedDevices());
			if (devicesConnectedToSystem.size() > 0) {
				for (int i = 0; i < devicesConnectedToSystem.size(); i++) {
					String deviceId = devicesConnectedToSystem.get(i);
					AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo(
							deviceId);
					deviceInfo.setConnectedByADB(true);
					if (deviceIds.contains(deviceId)) {
						AndroidDeviceInfo deviceFromXML = androidDevicesFromXML
								.get(deviceId);
						deviceInfo.setName(deviceFromXML.getName());
						deviceInfo.setDisplayName(deviceFromXML
								.getDisplayName());
					}
					devicesConnectedByADB.add(deviceInfo);
				}
			}
		}

		List<AndroidDeviceInfo> list = new ArrayList<AndroidDeviceInfo>();
		for (int i = 0; i < devicesConnectedByAndroidApp.size(); i++) {
			AndroidDeviceInfo deviceInfo = devicesConnectedByAndroidApp.get(i);
			// contains uses AndroidDeviceInfo equality, so an app-registered device equal to one
			// adb reports is dropped here.
			if (!devicesConnectedByADB.contains(deviceInfo)) {
				String deviceId = deviceInfo.getDeviceId();
				if (deviceIds.contains(deviceId)) {
					AndroidDeviceInfo deviceFromXML = androidDevicesFromXML
							.get(deviceId);
					deviceInfo.setName(deviceFromXML.getName());
					deviceInfo.setDisplayName(deviceFromXML.getDisplayName());
				}
				list.add(deviceInfo);
			}
		}
		// Dropped devices are removed from the app list for good and do not come back even if adb
		// later stops reporting them. This pruning also runs when refreshDevices is false.
		devicesConnectedByAndroidApp.clear();
		devicesConnectedByAndroidApp.addAll(list);
	}

	public synchronized static List<AndroidDeviceInfo> getAllDevices(
			boolean refreshDevices) {
		loadDevicesList(refreshDevices);
		// Returns a new list each call, so callers can change it without affecting the shared
		// lists.
		List<AndroidDeviceInfo> list = new ArrayList<AndroidDeviceInfo>();
		list.addAll(devicesConnectedByADB);
		list.addAll(awsDevices);
		list.addAll(devicesConnectedByAndroidApp);
		return list;
	}

	public static List<AndroidDeviceInfo> getAndroidDevicesList(String token) {
		return getAndroidDevicesList(token, false);
	}

	public static List<AndroidDeviceInfo> getAndroidDevicesList(String token,
			Boolean refreshDevices) {
		List<AndroidDeviceInfo> allDevices = getAllDevices(refreshDevices);
		List<AndroidDeviceInfo> list = new ArrayList<AndroidDeviceInfo>();

		// A blank or null token yields an empty list instead of all devices.
		if (!Utils.isBlankOrNull(token)) {
			for (AndroidDeviceInfo deviceInfo : allDevices) {
				if (deviceInfo.matches(token)) {
					list.add(deviceInfo);
				}
			}
		}

		return list;
	}

	public static AndroidDeviceInfo getAndroidDeviceInfo(String token) {
		// Never refreshes adb; returns the first match in adb, aws, then app order, or null when
		// none matches or the token is blank.
		List<AndroidDeviceInfo> allDevices = getAllDevices(false);

		if (!Utils.isBlankOrNull(token)) {
			for (AndroidDeviceInfo deviceInfo : allDevices) {
				if (deviceInfo.matches(token)) {
					return deviceInfo;
				}
			}
		}

		return null;
	}

	public synchronized static void addConnectedDeviceByAndroidApplication(
			AndroidDeviceInfo deviceInfo) {
		// No duplicate check; the same device can be added twice until the next loadDevicesList
		// prunes or keeps it.
		devicesConnectedByAndroidApp.add(deviceInfo);
	}

	public synchronized static void removeConnectedDeviceByAndroidApplication(
			String deviceId) {
		Iterator<AndroidDeviceInfo> iterator = devicesConnectedByAndroidApp
				.iterator();
		while (iterator.hasNext()) {
			AndroidDeviceInfo deviceInfo = iterator.next();
			// Removes every entry with this id, not just the first.
			if (deviceId.equals(deviceInfo.getDeviceId())) {
				iterator.remove();
			}
		}
	}
}
