package net.sf.torlevia.util;

import in.co.torlevia.distributed.BrowserType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the browser types file (Configuration.getBrowserTypesPath()) once, on first use. A type
 * is available when its executable exists on this machine, or when it is marked force. Each name
 * always gives the same object, which keeps count of the instances running.
 */
public class BrowserTypesLoader {
	private static final Logger logger = Logger.getLogger(BrowserTypesLoader.class.getName());
	private static Map<String, BrowserType> browserTypes;
	private static Map<String, BrowserType> availableBrowserTypes;

	private static synchronized void load() {
		if (browserTypes != null) return;
		browserTypes = new LinkedHashMap<String, BrowserType>();
		availableBrowserTypes = new LinkedHashMap<String, BrowserType>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(Configuration.getBrowserTypesPath())).getDocumentElement().getElementsByTagName("browserType");
			for (int i = 0; i < nodes.getLength(); i++) {
				BrowserType browserType = new BrowserType((Element) nodes.item(i));
				browserTypes.put(browserType.name(), browserType);
				if (browserType.force() || new File(expandPath(browserType.path())).exists()) {
					availableBrowserTypes.put(browserType.name(), browserType);
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		logger.info("Available browser types: " + availableBrowserTypes.keySet());
	}

	/**
	 * $sahiDir is the install folder, $userDir the userdata folder; ${name} and $name are system
	 * properties or environment variables.
	 */
	public static String expandPath(String path) {
		path = path.replace("$sahiDir", Configuration.getBaseDir().replace('\\', '/'));
		path = path.replace("$userDir", Configuration.getUserDataDir().replace('\\', '/'));
		return Utils.expandSystemProperties(path, true);
	}

	public static Map<String, BrowserType> getBrowserTypes() {
		load();
		return browserTypes;
	}

	/**
	 * Null for a name that the file does not list.
	 */
	public static BrowserType getBrowserType(String name) {
		return getBrowserTypes().get(name);
	}

	public static Map<String, BrowserType> getAvailableBrowserTypes() {
		load();
		return availableBrowserTypes;
	}

	/**
	 * Null for a name that is not listed or not available here.
	 */
	public static BrowserType getAvailableBrowserType(String name) {
		return getAvailableBrowserTypes().get(name);
	}

	public static List<String> getAvailableBrowsers() {
		return new ArrayList<String>(getAvailableBrowserTypes().keySet());
	}
}
