package net.sf.torlevia.util;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;

/**
 * The system's proxy settings, recorded in tools/proxy.properties (section [original], ended by
 * [dummy]), where ProxyConfigurer looks for a system proxy to use as the external proxy. On
 * Windows they are the Internet Settings of the registry, which browsers that use the system
 * proxy read, and which are pointed at this server while such a browser runs. Elsewhere they are
 * the http_proxy and https_proxy environment variables, which the server does not change.
 */
public class ProxySwitcher {
	private static final Logger logger = Logger.getLogger(ProxySwitcher.class.getName());
	private static final String INTERNET_SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

	private static String getBackupPath() {
		return Utils.concatPaths(Configuration.getToolsPath(), "proxy.properties");
	}

	public static void backUpOriginalProxySettings() {
		String enable;
		String server;
		if (Utils.isWindows()) {
			enable = readRegistry("ProxyEnable");
			server = readRegistry("ProxyServer");
		} else {
			server = getEnvironmentProxies();
			enable = server.isEmpty() ? "0" : "1";
		}
		// ProxyConfigurer takes ProxyServer as the system proxy, so a disabled one is not written.
		String content = "[original]\nProxyEnable=" + enable + "\nProxyServer=" + ("1".equals(enable) ? server : "") + "\n[dummy]\n";
		Utils.writeFile(content, getBackupPath(), true);
	}

	/** On Windows, points the Internet Settings at this server. */
	public static void setSahiAsSystemProxy() {
		if (!Utils.isWindows()) {
			return;
		}
		writeRegistry("ProxyServer", "REG_SZ", "localhost:" + Configuration.getPort());
		writeRegistry("ProxyEnable", "REG_DWORD", "1");
	}

	/**
	 * Puts the recorded Windows settings back, when the current ones point at this server or when
	 * force is set. Other systems keep no proxy setting that the server changes.
	 */
	public static void revertSystemProxy(boolean force) {
		if (!Utils.isWindows()) {
			return;
		}
		String backup = Utils.readFileAsString(getBackupPath());
		Matcher enable = Pattern.compile("^ProxyEnable=(.*)$", Pattern.MULTILINE).matcher(backup == null ? "" : backup);
		Matcher server = Pattern.compile("^ProxyServer=(.*)$", Pattern.MULTILINE).matcher(backup == null ? "" : backup);
		if (!enable.find() || !server.find()) {
			return;
		}
		if (!force && !readRegistry("ProxyServer").contains("localhost:" + Configuration.getPort())) {
			return;
		}
		writeRegistry("ProxyEnable", "REG_DWORD", enable.group(1).trim().isEmpty() ? "0" : enable.group(1).trim());
		writeRegistry("ProxyServer", "REG_SZ", server.group(1).trim());
	}

	/** http=host:port;https=host:port from the proxy environment variables; "" when none is set. */
	private static String getEnvironmentProxies() {
		StringBuilder proxies = new StringBuilder();
		for (String protocol : new String[] { "http", "https" }) {
			String value = System.getenv(protocol + "_proxy") != null ? System.getenv(protocol + "_proxy") : System.getenv(protocol.toUpperCase() + "_PROXY");
			if (Utils.isBlankOrNull(value, true)) {
				continue;
			}
			String hostPort = value.trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("^.*@", "").replaceFirst("/.*$", "");
			proxies.append(proxies.length() == 0 ? "" : ";").append(protocol).append("=").append(hostPort);
		}
		return proxies.toString();
	}

	/** The value of the Internet Settings entry; "" when it is not set (a DWORD comes as 0x..). */
	private static String readRegistry(String name) {
		try {
			ProcessResult result = Utils.executeCommandAndGetOutput(new String[] { "reg", "query", INTERNET_SETTINGS, "/v", name });
			Matcher m = Pattern.compile(name + "\\s+REG_\\w+\\s+(.*)").matcher(new String(result.getData()));
			if (!m.find()) {
				return "";
			}
			String value = m.group(1).trim();
			return value.startsWith("0x") ? "" + Integer.decode(value) : value;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return "";
		}
	}

	private static void writeRegistry(String name, String type, String value) {
		try {
			Utils.executeCommandAndGetOutput(new String[] { "reg", "add", INTERNET_SETTINGS, "/v", name, "/t", type, "/d", value, "/f" });
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
}
