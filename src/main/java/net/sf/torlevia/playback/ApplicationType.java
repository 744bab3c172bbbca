package net.sf.torlevia.playback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kind of application a session drives, named as the modes are (BROWSER, ANDROID_BROWSER,
 * WINDOWS, ...). Browsers and web views are browser-like: their pages take steps from the
 * script runner. An instance equals another of the same name, or that name as a String.
 */
public class ApplicationType {
	private static final Map<String, ApplicationType> types = new LinkedHashMap<String, ApplicationType>();

	public static final ApplicationType BROWSER = type("BROWSER");
	public static final ApplicationType ANDROID = type("ANDROID");
	public static final ApplicationType ANDROID_BROWSER = type("ANDROID_BROWSER");
	public static final ApplicationType IOS = type("IOS");
	public static final ApplicationType IOS_BROWSER = type("IOS_BROWSER");
	public static final ApplicationType JAVA = type("JAVA");
	public static final ApplicationType JAVA_APPLET = type("JAVA_APPLET");
	public static final ApplicationType FLEX = type("FLEX");
	public static final ApplicationType SAP = type("SAP");
	public static final ApplicationType WINDOWS = type("WINDOWS");
	public static final ApplicationType GENERIC = type("GENERIC");

	private final String name;

	private ApplicationType(String name) {
		this.name = name;
	}

	private static ApplicationType type(String name) {
		ApplicationType type = new ApplicationType(name);
		types.put(name, type);
		return type;
	}

	/**
	 * The type of this name, ignoring case; BROWSER for a blank name. Other modes (such as
	 * ANDROID_WEBVIEW) get a type of their own name.
	 */
	public static ApplicationType getApplicationType(String name) {
		if (name == null || name.trim().isEmpty()) return BROWSER;
		String key = name.trim().toUpperCase();
		ApplicationType type = types.get(key);
		return type != null ? type : new ApplicationType(key);
	}

	public String getName() {
		return name;
	}

	public boolean isBrowserLike() {
		return name.endsWith("BROWSER") || isAndroidWebView() || isIOSWebView();
	}

	public boolean isAndroidWebView() {
		return "ANDROID_WEBVIEW".equals(name);
	}

	public boolean isIOSWebView() {
		return "IOS_WEBVIEW".equals(name);
	}

	public boolean isWindows() {
		return this == WINDOWS;
	}

	public boolean isSAP() {
		return this == SAP;
	}

	public boolean isFlex() {
		return this == FLEX;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ApplicationType) return name.equals(((ApplicationType) o).name);
		return o instanceof String && name.equalsIgnoreCase((String) o);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
