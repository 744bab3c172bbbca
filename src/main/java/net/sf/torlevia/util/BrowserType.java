package net.sf.torlevia.util;

import in.co.torlevia.distributed.PlaybackType;

import org.w3c.dom.Element;

/**
 * A browser this server can launch, as listed in the browser types file: its name, the
 * executable (path) with its command line options, the process name to stop it by, and how many
 * instances may run at once (capacity).
 */
public class BrowserType extends PlaybackType {
	protected String name;
	protected String displayName;
	protected String icon;
	protected String path;
	protected String options;
	protected String processName;
	protected boolean useSystemProxy;
	protected boolean force;
	protected String injectHeaders;
	protected boolean noRevertFromDashboard;
	protected boolean mobile;
	protected boolean manageProcess;

	public BrowserType(String name, String path, String options, String processName, int capacity,
			String displayName, String icon, boolean useSystemProxy, boolean force, String injectHeaders,
			boolean noRevertFromDashboard, boolean mobile, boolean manageProcess) {
		this.name = name;
		this.path = path;
		this.options = options;
		this.processName = processName;
		this.capacity = capacity;
		this.capacity2 = capacity;
		this.displayName = displayName;
		this.icon = icon;
		this.useSystemProxy = useSystemProxy;
		this.force = force;
		this.injectHeaders = injectHeaders;
		this.noRevertFromDashboard = noRevertFromDashboard;
		this.mobile = mobile;
		this.manageProcess = manageProcess;
	}

	/**
	 * From a browserType element: child elements name, displayName, icon, path, options,
	 * processName, capacity, useSystemProxy, force, injectHeaders, noRevertFromDashboard, mobile
	 * and manageProcess. A missing flag is false, except manageProcess, which is true.
	 */
	public BrowserType(Element xmlEl) {
		this(text(xmlEl, "name"), text(xmlEl, "path"), text(xmlEl, "options"), text(xmlEl, "processName"),
				Integer.parseInt(text(xmlEl, "capacity")), text(xmlEl, "displayName"), text(xmlEl, "icon"),
				"true".equals(text(xmlEl, "useSystemProxy")), "true".equals(text(xmlEl, "force")),
				text(xmlEl, "injectHeaders"), "true".equals(text(xmlEl, "noRevertFromDashboard")),
				"true".equals(text(xmlEl, "mobile")), !"false".equals(text(xmlEl, "manageProcess")));
	}

	private static String text(Element xmlEl, String tagName) {
		return XMLUtils.getTextValue(xmlEl, tagName).trim();
	}

	public String name() {
		return name;
	}

	public String path() {
		return path;
	}

	public String processName() {
		return processName;
	}

	public boolean force() {
		return force;
	}

	public String injectHeaders() {
		return injectHeaders;
	}
}
