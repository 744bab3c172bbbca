/*
 * Holds the server's settings in one static Properties object and turns keys into typed values,
 * file paths and feature switches. init resolves the install and userdata folders, loads the
 * shipped file and then the user's file over it, and swaps the result in. Only after that does it
 * push script roots and Java settings into ClassUtils and rebuild licenseServerUrl. Getters
 * re-read the live map on every call, so init must run first: before it the map is empty and the
 * numeric getters throw. Setters change memory only unless they go through writeUserdataProperty,
 * and reinitialize or resetConfigs discards unsaved changes.
 */
package net.sf.torlevia.config;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import in.co.torlevia.SahiProductType;
import in.co.torlevia.ssl.CertificateImporter;
import net.sf.torlevia.util.ClassUtils;
import net.sf.torlevia.util.Utils;

/**
 * Static settings: the shipped defaults in config/sahi.properties, overridden by the user's
 * userdata/config/userdata.properties. Every getter reads a key; defaults live in sahi.properties.
 */
public class Configuration {
	private static final Logger logger = Logger.getLogger(Configuration.class.getName());
	/**
	 * Absolute install folder once init has run. Until then the relative "." resolves against the
	 * JVM's working directory.
	 */
	private static String basePath = ".";
	/**
	 * Absolute userdata folder after init. A relative userData argument is placed under basePath;
	 * for example, init("/opt/app", "userdata") gives /opt/app/userdata.
	 */
	private static String userDataDir = "userdata";
	/**
	 * The merged map that every getter reads. init replaces it with a newly built object, while
	 * setProperty and resetConfigs change the current object in place.
	 */
	private static Properties properties = new Properties();

	/**
	 * Uses the working directory as the install folder and its userdata subfolder as user data.
	 */
	public static void init() {
		init(".", "userdata");
	}

	public static void init(String base, String userData) {
		basePath = new File(base).getAbsolutePath();
		userDataDir = new File(userData).isAbsolute() ? userData : new File(basePath, userData).getAbsolutePath();
		Properties props = new Properties();
		// Order matters here. The user file is loaded second into the same Properties, so any key
		// it repeats replaces the shipped value. A file that is missing is simply skipped.
		loadProperties(getAbsolutePath("config/sahi.properties"), props);
		loadProperties(getUserdataPropertiesPath(), props);
		// Getters see the new settings only from here on. The ClassUtils calls below read through
		// those getters, so they must stay after this assignment.
		properties = props;
		ClassUtils.setScriptRoots(getScriptRoots());
		ClassUtils.setJavaDirName(getJavaDirName());
		ClassUtils.setExposedJavaClassesTxtFile(getExposedJavaClassesTxtFile());
		// licenseServerUrl is rebuilt only here and in the license host and port setters.
		updateLicenseServerUrl();
	}

	public static void loadProperties(String path, Properties props) {
		// Keys from the file are merged into props and overwrite keys already there. A missing
		// file leaves props unchanged. A read or parse error is logged as a warning and not
		// rethrown.
		File file = new File(path);
		if (!file.exists()) return;
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	static String getUserdataPropertiesPath() {
		// Resolved against the userdata folder, so it follows the userData argument given to init.
		return getAbsoluteUserPath("config/userdata.properties");
	}

	// --- primitives: every getter below reads its key through these ---

	static String getProperty(String key) {
		String value = properties.getProperty(key);
		// Values are trimmed, so trailing spaces in a properties file never reach callers. An
		// absent key gives null.
		return value == null ? null : value.trim();
	}

	static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	static boolean getBooleanProperty(String key) {
		// Only "true", in any letter case, counts. An absent key, "yes" or "1" all give false.
		return "true".equalsIgnoreCase(getProperty(key));
	}

	static int getIntProperty(String key) {
		// Integer.parseInt throws NumberFormatException for an absent key (null) or a non-numeric
		// value. For example, "8080 " parses after trimming, but "8080ms" throws.
		return Integer.parseInt(getProperty(key));
	}

	static long getLongProperty(String key) {
		// Same rules as getIntProperty: an absent or non-numeric value throws
		// NumberFormatException.
		return Long.parseLong(getProperty(key));
	}

	static void setProperty(String key, String value) {
		// Changes memory only, and the next init drops it unless it was also written to
		// userdata.properties. Properties is a Hashtable, so a null value throws
		// NullPointerException.
		properties.setProperty(key, value);
	}

	// --- paths ---

	public static String getBaseDir() {
		return basePath;
	}

	public static String getUserDataDir() {
		return userDataDir;
	}

	public static String getAbsolutePath(String relPath) {
		File file = new File(relPath);
		// An absolute relPath is kept; a relative one is joined under basePath. For example,
		// "config/version.txt" with base /opt/app gives /opt/app/config/version.txt. A null
		// relPath, as from a missing key, makes new File throw NullPointerException.
		return file.isAbsolute() ? file.getAbsolutePath() : new File(basePath, relPath).getAbsolutePath();
	}

	public static String getAbsoluteUserPath(String relPath) {
		File file = new File(relPath);
		// Same rule as getAbsolutePath, but a relative path is joined under the userdata folder.
		return file.isAbsolute() ? file.getAbsolutePath() : new File(userDataDir, relPath).getAbsolutePath();
	}

	public static String getConfigPath() {
		// The trailing separator lets callers append a file name directly.
		return getAbsolutePath("config") + File.separator;
	}

	public static String getUserdataConfigPath() {
		return getAbsoluteUserPath("config") + File.separator;
	}

	public static String getHtdocsRoot() {
		return getAbsolutePath("htdocs") + File.separator;
	}

	/** Splits a list setting on the separator; blank items are dropped. */
	private static List<String> getListProperty(String key, String separator) {
		// A new, modifiable list is built on every call, so callers such as getPassThroughDomains
		// may add to it.
		List<String> list = new ArrayList<String>();
		String value = getProperty(key);
		if (value == null) return list;
		// Pattern.quote makes the separator literal. This matters for "|", used by
		// getSSLWarningMessage, because a bare "|" regex would split between every character. For
		// example, "a, ,b," split on "," gives [a, b].
		for (String item : value.split(Pattern.quote(separator))) {
			if (!item.trim().isEmpty()) list.add(item.trim());
		}
		return list;
	}

	private static String[] getArrayProperty(String key, String separator) {
		List<String> list = getListProperty(key, separator);
		return list.toArray(new String[list.size()]);
	}

	/** A file in the install's config folder, or "" when it is missing. */
	private static String readBaseFile(String key) {
		// A relative path in the key is resolved under the install folder, not under userdata.
		return Utils.getfileDataIfExists(new File(getAbsolutePath(getProperty(key))));
	}

	/** The trimmed lines of an add-on version file (same layout as config/version.txt), or null. */
	private static String[] readVersionFile(String key) {
		File file = new File(getAbsolutePath(getProperty(key)));
		if (!file.exists()) return null;
		// Splitting on \n alone leaves \r at the end of lines in CRLF files; the trim below
		// removes it.
		String[] lines = Utils.readFileAsString(file).split("\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
		}
		return lines;
	}

	private static String readVersionTimeStamp(String key) {
		String[] lines = readVersionFile(key);
		// Only the first line is used. A missing file yields "" rather than null, and an empty
		// file also gives "" because split returns one empty element.
		return lines == null ? "" : lines[0];
	}

	// --- server and proxy ---

	public static int getPort() {
		// Parsed on every call. ProxyReadinessTask builds its localhost readiness URL from this
		// port.
		return getIntProperty("proxy.port");
	}

	public static String getCommonDomain() {
		return getProperty("proxy.common_domain");
	}

	public static String getCommonDomainWithProtocol() {
		return (isCommonDomainSSLEnabled() ? "https://" : "http://") + getCommonDomain();
	}

	public static String getPacUrl() {
		return getProperty("proxy.pac.url");
	}

	public static void enableKeepAlive() {
		// This and disableKeepAlive change memory only; nothing is written to userdata.properties.
		setProperty("http.keep_alive.enabled", "true");
	}

	public static void disableKeepAlive() {
		setProperty("http.keep_alive.enabled", "false");
	}

	public static boolean isKeepAliveEnabled() {
		return getBooleanProperty("http.keep_alive.enabled");
	}

	/**
	 * host:port patterns (regular expressions) whose CONNECT tunnels are relayed, not decrypted: the
	 * setting's, then the lines of userdata/config/passthrough_ws_ssh_domains.txt.
	 */
	public static List<String> getPassThroughDomains() {
		List<String> domains = getListProperty("ssl.passthrough.domains", ",");
		// Entries from the setting come first, then the lines of the file; duplicates are kept.
		domains.addAll(getUserConfigLines("passthrough_ws_ssh_domains.txt"));
		return domains;
	}

	/** The patterns of the URLs whose pages get no injected script: userdata/config/exclude_inject.txt. */
	public static List<String> getExcludeInjectPatterns() {
		return getUserConfigLines("exclude_inject.txt");
	}

	/** The lines of a file in userdata/config that are not blank; none when it is missing. */
	private static List<String> getUserConfigLines(String fileName) {
		List<String> lines = new ArrayList<String>();
		// A missing file gives "", which splits to one blank item and so an empty list. CRLF files
		// still work because each line is trimmed.
		for (String line : Utils.getfileDataIfExists(new File(getAbsoluteUserPath("config/" + fileName))).split("\n")) {
			if (!line.trim().isEmpty()) lines.add(line.trim());
		}
		return lines;
	}

	public static boolean isAutoShutdownEnabled() {
		return getBooleanProperty("auto_shutdown.enabled");
	}

	public static int getAutoShutdownIdleMinutes() {
		return getIntProperty("auto_shutdown.idle_minutes");
	}

	/** Commands (Class or Class_method) that remote clients may run only at this protection level (admin, user). */
	public static List<String> getRemoteAccessProtectedCommands(String level) {
		// level becomes part of the key; for example, "admin" reads remote_access.admin.commands.
		return getListProperty("remote_access." + level + ".commands", ",");
	}

	/** Files under htdocs that remote clients may read only at this protection level. */
	public static List<String> getRemoteAccessProtectedFiles(String level) {
		return getListProperty("remote_access." + level + ".files", ",");
	}

	/** Addresses (or patterns) of remote clients allowed to protected commands and files; empty allows all. */
	public static List<String> getRemoteAccessAllowedIPs() {
		return getListProperty("remote_access.allowed_ips", ",");
	}

	public static String getExternalProxyHttpHost() {
		return getProperty("external_proxy.http.host");
	}

	public static String getExternalProxyHttpPort() {
		return getProperty("external_proxy.http.port");
	}

	public static String getExternalProxyHttpsHost() {
		return getProperty("external_proxy.https.host");
	}

	public static String getExternalProxyHttpsPort() {
		return getProperty("external_proxy.https.port");
	}

	public static boolean autoFollowRedirectsInternal() {
		return getBooleanProperty("urlconnection.internal.follow_redirects");
	}

	public static String getToolsPath() {
		// tools.dir is resolved under the install folder. recreateProxyProperties places
		// proxy.properties in it.
		return getAbsolutePath(getProperty("tools.dir"));
	}

	/** Path of the file listing the folders that file requests may read. */
	public static String getFileAccessibleDirList() {
		// The list file lives under userdata, even though its name comes from a setting.
		return getAbsoluteUserPath(getProperty("file_access.accessible_dirs.file"));
	}

	/** Path of the file listing the folders that file requests may not read. */
	public static String getNotAccessibleDirFile() {
		return getAbsoluteUserPath(getProperty("file_access.not_accessible_dirs.file"));
	}

	/** Commands (Class or Class_method) that count as activity for the auto shutdown timer. */
	public static List<String> getActivityCommands() {
		return getListProperty("auto_shutdown.activity.commands", ",");
	}

	/** Served files that count as activity for the auto shutdown timer. */
	public static List<String> getActivityFiles() {
		return getListProperty("auto_shutdown.activity.files", ",");
	}

	public static long getLockTimeout() {
		return getLongProperty("lock.timeout");
	}

	public static long getInactiveSessionExpiryTimeout() {
		return getLongProperty("session.inactive_expiry_timeout");
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/** Adds a host:port URL to the controller's URL history unless it is already listed. */
	public static void addSSLHostPortHistory(String url) {
		String path = getAbsoluteUserPath("config/urlhistory.txt");
		File file = new File(path);
		if (file.exists()) {
			// Stored lines are compared after trimming, so an entry with stray spaces still counts
			// as present; the URL passed in is not trimmed.
			for (String line : Utils.readFileAsString(file).split("\r?\n")) {
				if (line.trim().equals(url)) return;
			}
		}
		// The leading CRLF keeps each URL on its own line.
		Utils.writeFile("\r\n" + url, path, false);
	}

	// --- folders and files ---

	/** An existing copy under userdata wins over the install's copy. */
	public static String getAbsoluteUserOrBasePath(String relPath) {
		String userPath = getAbsoluteUserPath(relPath);
		// When neither copy exists, the install path is returned, so callers must still check that
		// the file exists.
		return new File(userPath).exists() ? userPath : getAbsolutePath(relPath);
	}

	/** Script roots: scripts.dir holds ";"-separated folders under userdata; each ends with a separator. */
	public static String[] getScriptRoots() {
		List<String> dirs = getListProperty("scripts.dir", ";");
		String[] roots = new String[dirs.size()];
		for (int i = 0; i < roots.length; i++) {
			// Entries are resolved under userdata. For example, "scripts;shared" gives
			// <userdata>/scripts/ and <userdata>/shared/. An absolute entry is kept as it is, and
			// an empty setting gives an empty array.
			roots[i] = getAbsoluteUserPath(dirs.get(i)) + File.separator;
		}
		return roots;
	}

	/** With osIndependent, the roots use "/" as separator. */
	public static String[] getScriptRoots(boolean osIndependent) {
		String[] roots = getScriptRoots();
		if (osIndependent) {
			for (int i = 0; i < roots.length; i++) {
				// getScriptRoots returns a fresh array on every call, so rewriting its entries
				// here affects no other caller.
				roots[i] = Utils.makePathOSIndependent(roots[i]);
			}
		}
		return roots;
	}

	public static void createScriptsDirIfNeeded() {
		for (String root : getScriptRoots()) {
			File dir = new File(root);
			// Missing roots are made with their parents; roots that already exist are left alone.
			if (!dir.exists()) dir.mkdirs();
		}
	}

	/** The flowchartsdata folder of each script root; with existingOnly, only those that exist. */
	public static List<String> getFlowchartDataDirs(boolean existingOnly) {
		List<String> dirs = new ArrayList<String>();
		for (String root : getScriptRoots(true)) {
			// The roots already use "/", so the trailing "/" keeps the entries uniform.
			// java.io.File also accepts "/" on Windows for the isDirectory check.
			String dir = Utils.concatPaths(root, "flowchartsdata") + "/";
			if (!existingOnly || new File(dir).isDirectory()) dirs.add(dir);
		}
		return dirs;
	}

	public static String getFlowchartsScriptsDirFilePath() {
		return getAbsoluteUserPath(getProperty("flowcharts.selected_scripts_dir.file"));
	}

	/** The logs folder, made on first use (files such as Synchronizer's zips are written straight into it). */
	public static String getLogsRoot() {
		return getUserDirMade("logs.dir").getAbsolutePath();
	}

	/** The userdata folder that the setting key names, made if it doesn't exist yet. */
	private static File getUserDirMade(String key) {
		File dir = new File(getAbsoluteUserPath(getProperty(key)));
		// Called on every use; mkdirs on a folder that already exists changes nothing.
		dir.mkdirs();
		return dir;
	}

	public static String getPlayBackLogsRoot() {
		// Unlike getLogsRoot and getImagesDir, this folder is not created here.
		return getAbsoluteUserPath(getProperty("logs.playback.dir"));
	}

	public static String appendLogsRoot(String path) {
		return Utils.concatPaths(getPlayBackLogsRoot(), path);
	}

	/** Where a suite's reports are written for an archive download; the zip folder is removed afterwards. */
	public static String getFSLogDir(String suiteReportId) {
		// The folder is joined as <playback logs>, "zip", then the suite report id, through
		// Utils.concatPaths.
		return Utils.concatPaths(getPlayBackLogsRoot(), "zip", suiteReportId);
	}

	/** The screenshots and artifacts folder, made on first use (artifact zips are written straight into it). */
	public static String getImagesDir() {
		return getUserDirMade("logs.images.dir").getAbsolutePath();
	}

	public static String getTempDir() {
		// This and getTempImagesDir only resolve the path under userdata; neither creates the
		// folder.
		return getAbsoluteUserPath(getProperty("temp.dir"));
	}

	public static String getTempImagesDir() {
		return getAbsoluteUserPath(getProperty("temp.images.dir"));
	}

	public static String getCodeCoverageDir() {
		return getCodeCoverageDir(false);
	}

	/** Coverage of the scripts themselves is kept apart from the coverage of the page's JavaScript. */
	public static String getCodeCoverageDir(boolean isSahiScript) {
		// Both keys resolve under userdata; the flag only chooses which key is read.
		return getAbsoluteUserPath(getProperty(isSahiScript ? "logs.codecoverage.script.dir" : "logs.codecoverage.dir"));
	}

	public static String getChangeLogFilePath() {
		// Resolved under the install folder; this and the two getters below return a path whether
		// or not anything exists there.
		return getAbsolutePath(getProperty("changelog.file"));
	}

	public static String getGetCertGenPath() {
		return getAbsolutePath(getProperty("ssl.certgen.dir"));
	}

	public static String getAndroidDevicesPath() {
		return getAbsoluteUserPath(getProperty("mobile.android_devices.file"));
	}

	public static String getAWSDeviceFarmPropertiesPath() {
		return getAbsoluteUserPath(getProperty("mobile.aws_devicefarm.properties.file"));
	}

	/**
	 * Version 9 kept all add-on versions in config/addon_version_info.properties; version 10 and
	 * later keep one version file per add-on, so a file left from version 9 is removed.
	 */
	public static void fixMajorUpdateFromV9ToV10AndAbove() {
		File v9AddonVersions = new File(getAbsolutePath("config/addon_version_info.properties"));
		// delete is tried only when the file exists, so a warning means the file was present but
		// could not be removed. The method carries on either way.
		if (v9AddonVersions.exists() && !v9AddonVersions.delete()) {
			logger.warning("Could not delete " + v9AddonVersions.getAbsolutePath());
		}
	}

	// --- scripts, recorder and controller ---

	public static int getTimeBetweenSteps() {
		return getIntProperty("script.time_between_steps");
	}

	public static int getMaxCyclesForPageLoad() {
		return getIntProperty("script.max_cycles_for_page_load");
	}

	public static int getMaxPageLoadTime() {
		return getIntProperty("script.max_page_load_time");
	}

	public static String getTakeSnapshotImageFormat() {
		return getProperty("script.snapshot.image_format");
	}

	public static String getGlobalncludeFile() {
		return getProperty("script.global_include.file");
	}

	public static String getScriptExtensionsStr() {
		// The raw text of the same key that getScriptExtensions splits into an array.
		return getProperty("script.extensions");
	}

	public static String[] getScriptExtensions() {
		// For example, "a, b" gives [a, b]; blank items are dropped.
		return getArrayProperty("script.extensions", ",");
	}

	public static String getScenarioExtensionsStr() {
		return getProperty("scenario.extensions");
	}

	public static String[] getScenarioExtensions() {
		return getArrayProperty("scenario.extensions", ",");
	}

	public static String getScenarioParameterKeyValueSeparator() {
		return getProperty("scenario.parameter.key_value_separator");
	}

	public static String getCSVWordSeparator() {
		return getProperty("csv.word_separator");
	}

	public static String getARFileExtension() {
		return getProperty("ar.file_extension");
	}

	public static String getRegexToRemoveInvalidCharactersFromFunctionName() {
		// Returns the regular expression as text; compiling it is left to the caller.
		return getProperty("function_name.invalid_characters_regex");
	}

	public static String getControllerMode() {
		return getProperty("controller.mode");
	}

	/** File name inside the userdata config folder. */
	public static String getFunctionNamesFile() {
		return getProperty("controller.function_names.file");
	}

	public static String getAutohealDisabledApis() {
		return getProperty("autoheal.disabled_apis");
	}

	public static String getIgnorableFilesPatternForScriptsMetaData() {
		return getProperty("metadata.scripts.ignore_pattern");
	}

	public static int getThreadCountForMetadataLoading() {
		return getIntProperty("metadata.thread_count");
	}

	/** Name of the folder, inside a script root, that holds the user's Java classes. */
	public static String getJavaDirName() {
		// init hands this to ClassUtils, so a later change to java.dir_name reaches ClassUtils
		// only after another init.
		return getProperty("java.dir_name");
	}

	public static String getExposedJavaClassesTxtFile() {
		// Also passed to ClassUtils during init only.
		return getProperty("java.exposed_classes.file");
	}

	public static String[] getOracleAppletList() {
		return getArrayProperty("applet.oracle.jar_patterns", ",");
	}

	public static String getDocImageFormat() {
		return getProperty("doc.image_format");
	}

	public static int getDocImageResizePercentage() {
		return getIntProperty("doc.image_resize_percentage");
	}

	// --- accessor metadata ---

	public static String getAccessorsMSWindowsMetadata() {
		// Each metadata getter here reads its file from disk on every call; nothing is cached.
		return readBaseFile("accessor_metadata.mswindows.file");
	}

	public static String getAccessorsSAPMetadata() {
		return readBaseFile("accessor_metadata.sap.file");
	}

	public static String getAccessorsAppletMetadata() {
		return readBaseFile("accessor_metadata.applet.file");
	}

	public static String getAccessorsAndroidMetadata() {
		return readBaseFile("accessor_metadata.android.file");
	}

	public static String getAccessorsIOSMetadata() {
		return readBaseFile("accessor_metadata.ios.file");
	}

	public static String getCustomHTMLMetadata() {
		// Unlike the other metadata files, this one is under userdata, and
		// updateCustomHTMLMetadata writes to the same path.
		return Utils.getfileDataIfExists(new File(getAbsoluteUserPath(getProperty("accessor_metadata.custom_html.file"))));
	}

	/** type is "java" or "android". */
	public static String getIgnoreElements(String type) {
		return getProperty(type + ".ignore_elements");
	}

	// --- images ---

	public static int getBlankScreenSamplingPoints() {
		return getIntProperty("image.blank_screen.sampling_points");
	}

	public static List<Integer> getPlacedPatternImageRGB() {
		// For example, "255, 0, 128" becomes three trimmed strings that
		// Utils.getIntListFromStrArray turns into the returned Integer list.
		return Utils.getIntListFromStrArray(getArrayProperty("image.placed_pattern.rgb", ","));
	}

	public static int[] getPlacedPatternImageXY() {
		String[] xy = getArrayProperty("image.placed_pattern.xy", ",");
		// Only the first two entries are used. Fewer than two throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. For
		// example, "10, 20" gives {10, 20}.
		return new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) };
	}

	/** Per device pixel ratio (e.g. 125), the pattern colours as a comma-separated list. */
	public static Properties getImagePatternProperties() {
		Properties props = new Properties();
		// A fresh Properties on every call; a missing file gives an empty one.
		loadProperties(getAbsolutePath(getProperty("image.pattern.properties.file")), props);
		return props;
	}

	// --- desktop, SAP and mobile ---

	public static int getSahiWindowsRecordingThreadTimeOut() {
		return getIntProperty("windows.recording.thread_timeout");
	}

	public static int getSahiWindowsTransactionTimeOut() {
		return getIntProperty("windows.transaction.timeout");
	}

	public static String getProcessNamesForRecordingAndIdentificationForWindows() {
		return getProperty("windows.recording.process_names");
	}

	public static String getBrowsersAllowedForWindowsIdentification() {
		return getProperty("windows.identification.allowed_browsers");
	}

	public static String getDialogAutoClickData() {
		// Read from the userdata file on every call.
		return Utils.getfileDataIfExists(new File(getAbsoluteUserPath(getProperty("windows.dialog_autoclick.file"))));
	}

	public static String getSAPExe() {
		return getProperty("sap.exe");
	}

	public static String getSAPLogonPath() {
		return getProperty("sahi.sap.saplogon.execpath");
	}

	public static String[] getIOSKeyboardButtonsToAutoClick() {
		return getArrayProperty("ios.keyboard.auto_click_buttons", ",");
	}

	/** All modes the server knows, as ModeManager registers them. */
	public static ArrayList<String> getAllModes() {
		// Copied into a new ArrayList, so each caller gets its own list.
		return new ArrayList<String>(getListProperty("modes.all", ","));
	}

	/** Modes this node can run, from the capabilities that are switched on. */
	public static ArrayList<String> getAvailableModes() {
		// For example, with browser and desktop on, and mobile on but no ios folder: BROWSER,
		// WINDOWS, JAVA, JAVA_APPLET, ANDROID, ANDROID_BROWSER, ANDROID_WEBVIEW.
		ArrayList<String> modes = new ArrayList<String>();
		if (isBrowserAutomationEnabled()) {
			modes.add("BROWSER");
		}
		if (isDesktopAutomationEnabled()) {
			modes.add("WINDOWS");
			modes.add("JAVA");
			modes.add("JAVA_APPLET");
		}
		if (isMobileAutomationEnabled()) {
			modes.add("ANDROID");
			modes.add("ANDROID_BROWSER");
			modes.add("ANDROID_WEBVIEW");
			// The iOS modes need both the mobile switch and the ios folder to exist.
			if (isIOSAutomationAvailable()) {
				modes.add("IOS");
				modes.add("IOS_BROWSER");
				modes.add("IOS_WEBVIEW");
			}
		}
		if (isSAPAutomationEnabled()) {
			modes.add("SAP");
		}
		return modes;
	}

	/** Modes whose files are installed; the updater keeps these. */
	public static ArrayList<String> getInstalledModes() {
		ArrayList<String> modes = new ArrayList<String>();
		// GENERIC and the three browser modes are always listed, whatever is installed.
		modes.add("GENERIC");
		modes.add("BROWSER");
		modes.add("ANDROID_BROWSER");
		modes.add("IOS_BROWSER");
		// Each desktop mode also needs its own agent. For example, a desktop version file with
		// windows/bin/<exe> present but no Java agent folder adds WINDOWS alone.
		if (isDesktopInstalled()) {
			if (isSahiWinExeExist()) {
				modes.add("WINDOWS");
			}
			if (isJavaSahiAgentExist()) {
				modes.add("JAVA");
				modes.add("JAVA_APPLET");
			}
		}
		if (isSAPInstalled() && isSahiSAPExeExist()) {
			modes.add("SAP");
		}
		if (isMobileInstalled()) {
			if (isAndroidModeExist()) {
				modes.add("ANDROID");
				modes.add("ANDROID_WEBVIEW");
			}
			if (isIOSModeExist()) {
				modes.add("IOS");
				modes.add("IOS_WEBVIEW");
			}
		}
		if (isAIAssistInstalled() && isAIAssistJarPresent()) {
			modes.add("AI_ASSIST");
		}
		return modes;
	}

	// --- add-on versions ---

	public static String[] getDesktopAddonVersionAndId() {
		// null when the file named by the key is missing; isDesktopInstalled and the others below
		// test how many lines it has.
		return readVersionFile("addon.desktop.version.file");
	}

	public static String[] getMobileAddonVersionAndId() {
		return readVersionFile("addon.mobile.version.file");
	}

	public static String[] getSAPAddonVersionAndId() {
		return readVersionFile("addon.sap.version.file");
	}

	public static String[] getAIAssistAddonVersionAndId() {
		return readVersionFile("addon.ai_assist.version.file");
	}

	public static String getDesktopAddonVersionTimeStamp() {
		return readVersionTimeStamp("addon.desktop.version_ts.file");
	}

	public static String getMobileAddonVersionTimeStamp() {
		return readVersionTimeStamp("addon.mobile.version_ts.file");
	}

	public static String getSAPAddonVersionTimeStamp() {
		return readVersionTimeStamp("addon.sap.version_ts.file");
	}

	public static String getAIAssistAddonVersionTimeStamp() {
		return readVersionTimeStamp("addon.ai_assist.version_ts.file");
	}

	// --- capabilities and licence settings ---

	/** Product types whose add-on is installed; the browser capability always is. */
	public static List<SahiProductType> getAvailableProductTypes() {
		List<SahiProductType> types = new ArrayList<SahiProductType>();
		types.add(SahiProductType.PRO);
		if (isDesktopInstalled()) types.add(SahiProductType.DESKTOP);
		if (isMobileInstalled()) types.add(SahiProductType.MOBILE);
		return types;
	}

	public static List<SahiProductType> getEnabledProductTypes() {
		return getEnabledProductTypes(new HashSet());
	}

	/** Available types switched on by sahi.<capability>_automation.enabled, less the given short names. */
	public static List<SahiProductType> getEnabledProductTypes(HashSet excludedShortNames) {
		List<SahiProductType> types = new ArrayList<SahiProductType>();
		for (SahiProductType type : getAvailableProductTypes()) {
			// Same rule as capabilityKey, written out again here. Changing one without the other
			// would make the enabling and the reading of a capability use different keys.
			String key = "sahi." + type.capabilityName.toLowerCase().replace(' ', '_') + "_automation.enabled";
			// Exclusion is by shortName and is tested before the setting is read.
			if (!excludedShortNames.contains(type.shortName) && getBooleanProperty(key)) {
				types.add(type);
			}
		}
		return types;
	}

	/** The saved product key, or "" when none is saved. */
	public static String getProductKey() {
		File file = new File(productKeyFilePath());
		// Trimmed, so a trailing newline in the key file is dropped; the path comes from
		// productKeyFilePath under userdata.
		return file.exists() ? Utils.readFileAsString(file).trim() : "";
	}

	/** Days before expiry from which the expiry warning is shown. */
	public static int getLicenseExpiryDays() {
		return getIntProperty("license.expiry_warning_days");
	}

	/** The encrypted list of MAC addresses to pass over, or no bytes when the file is missing. */
	public static byte[] getIgnoreMacAddressInfo() {
		String path = getAbsolutePath(getProperty("license.ignore_mac_address.file"));
		// The raw bytes of the file; nothing here decrypts them.
		return new File(path).exists() ? Utils.readFile(path) : new byte[0];
	}

	public static String getCurrentVersion() {
		return getVersion();
	}

	/** The two lines of config/version.txt: the label and the version. */
	public static String getRaltaFenVersionLabel() {
		String[] versionAndId = getVersionAndId();
		// Joins the first two lines with a space. A version.txt with fewer than two lines throws
		// ArrayIndexOutOfBoundsException.
		return versionAndId[0].trim() + " " + versionAndId[1].trim();
	}

	public static String getSaltForPasswordEncryption() {
		return getProperty("password.encryption.salt");
	}

	public static String[] getSSLWarningMessage() {
		// Split on a literal "|", so a single message may contain commas.
		return getArrayProperty("ssl.warning.messages", "|");
	}

	// --- distributed runs ---

	public static boolean getDrunRunScriptsInRotation() {
		return getBooleanProperty("drun.run_scripts_in_rotation");
	}

	public static long getTimeBetweenTestsInSuite() {
		return getLongProperty("drun.time_between_tests");
	}

	public static long getDrunInactiveNodeTimeout() {
		return getLongProperty("drun.inactive_node_timeout");
	}

	public static int getDrunExecuteFailedRetryCount() {
		return getIntProperty("drun.execute_failed_retry_count");
	}

	public static int getDrunFetchStatusFailedRetryCount() {
		return getIntProperty("drun.fetch_status.failed_retry_count");
	}

	public static int getDrunFetchStatusSocketTimeoutRetryCount() {
		return getIntProperty("drun.fetch_status.socket_timeout_retry_count");
	}

	/** 0 fetches all of a test's images in one request. */
	public static int getDrunFetchNumberOfImagesInOneRequest() {
		return getIntProperty("drun.fetch_images_per_request");
	}

	public static long getSuiteReportUpdateDelayTime() {
		return getLongProperty("drun.suite_report_update_delay");
	}

	public static int getMaxTimeToRetryDuringLaunchInstance() {
		return getIntProperty("drun.instance_launch.max_retries");
	}

	public static List<String> getNodeTags() {
		return getListProperty("drun.node_tags", ",");
	}

	public static int getPassThresholdPercentage() {
		return getIntProperty("suite.pass_threshold_percentage");
	}

	public static int getTestcaseRetryCount() {
		return getIntProperty("suite.testcase.retry_count");
	}

	public static int getTestcaseAbortedRetryCount() {
		return getIntProperty("suite.testcase.aborted_retry_count");
	}

	public static int cpuMonitoringInterval() {
		return getIntProperty("cpu.monitoring.interval");
	}

	public static int getThresholdCpuUsageForInstanceLaunch() {
		return getIntProperty("cpu.instance_launch.threshold");
	}

	// --- reports database ---

	public static String getDBType() {
		return getProperty("db.type");
	}

	public static String getDBDriverName() {
		return getProperty("db.driver");
	}

	/** $userDir in the URL stands for the userdata folder. */
	public static String getDBJdbcURL() {
		return getProperty("db.jdbc.url").replace("$userDir", getUserDataDir().replace('\\', '/'));
	}

	public static String getDBUserName() {
		return getProperty("db.user");
	}

	public static String getDBPassword() {
		return getProperty("db.password");
	}

	/** Versions whose reports database matches this one's; this version always does. */
	public static String[] getDatabaseCompatiblity() {
		List<String> versions = getListProperty("db.compatible_versions", ",");
		// getVersion reads config/version.txt again on every call.
		String version = getVersion();
		// Compared after trimming, and added only when it is not already in the list. For example,
		// setting "A, B" with version C gives [A, B, C]; duplicates within the setting itself
		// stay.
		if (version != null && !versions.contains(version.trim())) versions.add(version.trim());
		return versions.toArray(new String[versions.size()]);
	}

	public static int getSahiDbLogCharactersLimit() {
		return getIntProperty("db.log.characters_limit");
	}

	public static String getDefaultUser() {
		return getProperty("reports.default_user");
	}

	public static String getDefaultPassword() {
		return getProperty("reports.default_password");
	}

	public static String getAdminUser() {
		return getProperty("reports.admin_user");
	}

	public static String getAdminPassword() {
		return getProperty("reports.admin_password");
	}

	// --- reports ---

	public static int getCountOfStatusToBeShown() {
		return getIntProperty("reports.status_history.count");
	}

	public static int getThreadCountForOfflineReport() {
		return getIntProperty("reports.offline.thread_count");
	}

	public static boolean artifactSuffixEnabled() {
		return getBooleanProperty("reports.artifact.suffix.enabled");
	}

	/** Scripts (paths under userdata) whose functions are not folded in reports. */
	public static List<String> getCodeFoldingIgnoreFiles(boolean osIndependent) {
		List<String> files = new ArrayList<String>();
		for (String file : getListProperty("reports.code_folding.ignore_files", ",")) {
			// Each entry is resolved under userdata; with osIndependent set,
			// Utils.makePathOSIndependent rewrites the separators.
			String path = getAbsoluteUserPath(file);
			files.add(osIndependent ? Utils.makePathOSIndependent(path) : path);
		}
		return files;
	}

	public static String getTypeScriptPatten() {
		return getProperty("reports.code_folding.typescript_pattern");
	}

	// --- e-mail and report sync ---

	public static String getEmailProperties() {
		return getAbsoluteUserPath(getProperty("mail.properties.file"));
	}

	public static Properties getDefaultEmailProperty() {
		// A fresh Properties on every call; a missing mail properties file gives an empty one.
		Properties props = new Properties();
		loadProperties(getEmailProperties(), props);
		return props;
	}

	/** A template saved under userdata wins over the shipped one. */
	public static String getEmailTemplateFilePath() {
		return getAbsoluteUserOrBasePath(getProperty("mail.template.file"));
	}

	public static String getSyncEmailTriggerFile() {
		return getAbsoluteUserPath(getProperty("syncdb.email_trigger.file"));
	}

	public static String getAutoSyncDBHost() {
		return getProperty("syncdb.autosync.host");
	}

	public static String getAutoSyncDBPort() {
		return getProperty("syncdb.autosync.port");
	}

	public static String getAutoSyncDBMachineName() {
		return getProperty("syncdb.autosync.machine_name");
	}

	public static String getAutoSyncDBNumberOfImagesPerBatch() {
		// Returned as text; a caller that needs a number must parse it. The same holds for the
		// artifacts batch size below.
		return getProperty("syncdb.autosync.images_per_batch");
	}

	public static String getAutoSyncDBNumberOfArtifactsPerBatch() {
		return getProperty("syncdb.autosync.artifacts_per_batch");
	}

	public static String getAutoSyncIgnoreTestPattern() {
		return getProperty("syncdb.autosync.ignore_test_pattern");
	}

	public static String getCentralDBNetworkHost() {
		return getProperty("syncdb.central.host");
	}

	public static String getCentralDBNetworkPort() {
		return getProperty("syncdb.central.port");
	}

	// --- flowcharts, cloud, updates, standby ---

	public static int getTFCHttpPort() {
		return getIntProperty("flowcharts.http.port");
	}

	public static int getTFCHttpsPort() {
		return getIntProperty("flowcharts.https.port");
	}

	public static String getCloudProviderClass() {
		return getProperty("vm.cloud.provider.class");
	}

	public static String getCloudPropertiesFilepath() {
		return getAbsoluteUserPath(getProperty("vm.cloud.properties.file"));
	}

	public static String getUpdatesUrl() {
		return getProperty("update.url");
	}

	public static boolean checkForSahiUpdate() {
		return getBooleanProperty("update.check.enabled");
	}

	public static int getJavaKeyCodeToPreventStandby() {
		return getIntProperty("system.prevent_standby.keycode");
	}

	public static long getTimeDelayBetweenKeyPressToPreventStandby() {
		return getLongProperty("system.prevent_standby.delay");
	}


	// --- version ---

	/**
	 * The lines of config/version.txt: the first is the id, the second the version.
	 */
	public static String[] getVersionAndId() {
		// Read from disk on every call; getVersion and getRaltaFenVersionLabel both come through
		// here. The trim removes the \r that CRLF files leave.
		String[] lines = Utils.readFileAsString(getAbsolutePath("config/version.txt")).split("\n");
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
		}
		return lines;
	}

	public static String getVersion() {
		// The second line. A version.txt with one line throws ArrayIndexOutOfBoundsException.
		return getVersionAndId()[1];
	}

	/**
	 * The first line of config/version_ts.txt, the build time stamp.
	 */
	public static String getVersionTimeStamp() {
		// Same \n split and trim as version.txt, but only the first line is kept.
		return Utils.readFileAsString(getAbsolutePath("config/version_ts.txt")).split("\n")[0].trim();
	}

	public static boolean showVersionUpdateAvailable() {
		return getBooleanProperty("updates.show_available");
	}

	public static String tempDownloadDir() {
		// Named as a getter, but it creates the download folder when it is missing.
		return getUserDirMade("updates.download.dir").getAbsolutePath();
	}

	// --- re-reading the settings ---

	public static void reinitialize() {
		// Reruns init with the current folders. In-memory changes not saved to userdata.properties
		// are lost, and so is any overlay applied by resetConfigs.
		init(getBaseDir(), getUserDataDir());
	}

	/**
	 * Reloads the settings. Unless revertConfig is set, the userdata.properties that a master
	 * synced into temp/config is laid over the node's own settings.
	 */
	public static void resetConfigs(boolean revertConfig) {
		reinitialize();
		if (!revertConfig) {
			// Loaded into the live map after reinitialize, so its keys win over both the shipped
			// and the user values. ClassUtils and licenseServerUrl are not recomputed from these
			// keys.
			loadProperties(getAbsoluteUserPath("temp/config/userdata.properties"), properties);
		}
	}

	/**
	 * Sets the key in memory and writes it to userdata.properties.
	 */
	private static void writeUserdataProperty(String key, String value) {
		setProperty(key, value);
		// Both the live map and the file change, so the value survives reinitialize.
		Utils.writePropertyKeyValue(getUserdataPropertiesPath(), key, value, false);
	}

	public static void writeBooleanPropertyKeyValueInUserdataProperty(String key, boolean value) {
		// Stored as the text "true" or "false".
		writeUserdataProperty(key, "" + value);
	}

	// --- capabilities and add-ons ---

	/**
	 * Reads sahi.&lt;capability&gt;_automation.enabled; "Mobile Web" reads sahi.mobile_web_automation.enabled.
	 */
	public static boolean isCapabilityEnabled(String capabilityName) {
		return getBooleanProperty(capabilityKey(capabilityName));
	}

	private static String capabilityKey(String capabilityName) {
		// For example, "Desktop" becomes sahi.desktop_automation.enabled.
		return "sahi." + capabilityName.toLowerCase().replace(' ', '_') + "_automation.enabled";
	}

	/**
	 * Sets the capability of the product type in memory, and in userdata.properties when persist
	 * is set.
	 */
	public static void setAddonEnabled(SahiProductType productType, String enabled, boolean persist) {
		String key = capabilityKey(productType.capabilityName);
		// enabled is stored exactly as given, so only text equal to "true", ignoring case, reads
		// back as enabled.
		if (persist) {
			writeUserdataProperty(key, enabled);
		} else {
			setProperty(key, enabled);
		}
	}

	public static boolean isBrowserAutomationEnabled() {
		return getBooleanProperty("sahi.browser_automation.enabled");
	}

	public static boolean isDesktopAutomationEnabled() {
		return getBooleanProperty("sahi.desktop_automation.enabled");
	}

	public static boolean isMobileAutomationEnabled() {
		return getBooleanProperty("sahi.mobile_automation.enabled");
	}

	public static boolean isSAPAutomationEnabled() {
		return getBooleanProperty("sahi.sap_automation.enabled");
	}

	public static boolean isAIAssistEnabled() {
		return getBooleanProperty("sahi.ai_assist.enabled");
	}

	public static boolean isIOSAutomationAvailable() {
		// Needs both the mobile switch and the ios folder.
		return isMobileAutomationEnabled() && isIOSModeExist();
	}

	public static boolean isJavaInstalledAndEnabled() {
		// This and isWindowsInstalledAndEnabled need the desktop switch on and the agent files
		// present.
		return isDesktopAutomationEnabled() && isJavaSahiAgentExist();
	}

	public static boolean isWindowsInstalledAndEnabled() {
		return isDesktopAutomationEnabled() && isSahiWinExeExist();
	}

	// An add-on is installed when its version file gives an id and a version.
	public static boolean isDesktopInstalled() {
		String[] version = getDesktopAddonVersionAndId();
		// length > 1 means the file has at least two lines, such as an id line and a version line.
		// A one-line file counts as not installed.
		return version != null && version.length > 1;
	}

	public static boolean isMobileInstalled() {
		String[] version = getMobileAddonVersionAndId();
		return version != null && version.length > 1;
	}

	public static boolean isSAPInstalled() {
		String[] version = getSAPAddonVersionAndId();
		return version != null && version.length > 1;
	}

	public static boolean isAIAssistInstalled() {
		String[] version = getAIAssistAddonVersionAndId();
		return version != null && version.length > 1;
	}

	public static boolean isAIAssistJarPresent() {
		// Only existence is tested, so the configured path may name a file or a folder; the same
		// holds for the checks below.
		return new File(getAbsolutePath(getProperty("ai_assist.jar.path"))).exists();
	}

	public static boolean isJavaSahiAgentExist() {
		return new File(getAbsolutePath(getProperty("desktop.java_agent.dir"))).exists();
	}

	public static boolean isAndroidModeExist() {
		return new File(getAbsolutePath(getProperty("mobile.android.dir"))).exists();
	}

	public static boolean isIOSModeExist() {
		return new File(getAbsolutePath(getProperty("mobile.ios.dir"))).exists();
	}

	public static boolean isTFCWarPresent() {
		return new File(getAbsolutePath(getProperty("tfc.war.path"))).exists();
	}

	// --- agents started with the server ---

	/**
	 * File name of the Windows agent in windows/bin.
	 */
	public static String winExe() {
		return getProperty("sahi.windows.exe");
	}

	public static boolean isSahiWinExeExist() {
		// An absent sahi.windows.exe makes the path end in "null" through string concatenation, so
		// the check returns false.
		return new File(getAbsolutePath("windows/bin/" + winExe())).exists();
	}

	public static boolean isSahiSAPExeExist() {
		// Same check under sap/bin, using the sap.exe setting.
		return new File(getAbsolutePath("sap/bin/" + getSAPExe())).exists();
	}

	public static boolean isSahiWindowsStart() {
		// ProxyReadinessTask starts the Windows agent only when this and
		// isDesktopAutomationEnabled are both true.
		return getBooleanProperty("sahi.windows.start");
	}

	public static boolean isSahiSAPStart() {
		return getBooleanProperty("sahi.sap.start");
	}

	public static boolean isSahiTFCStart() {
		return getBooleanProperty("sahi.tfc.start");
	}

	// --- product modes ---

	public static boolean isSahiPlaybackOnlyEnabled() {
		return getBooleanProperty("sahi.playback_only.enabled");
	}

	public static boolean isRunner() {
		// Same value as isSahiPlaybackOnlyEnabled.
		return isSahiPlaybackOnlyEnabled();
	}

	public static boolean isTFCModeEnabled() {
		return getBooleanProperty("sahi.tfc_mode.enabled");
	}

	public static boolean isRaltaFenPlus() {
		return getBooleanProperty("sahi.plus");
	}

	public static boolean isDevMode() {
		return getBooleanProperty("sahi.dev_mode");
	}

	// --- licence settings (the check itself is in LicenseCheckerNew) ---

	public static String licenseServerUrl;

	/**
	 * Builds licenseServerUrl from license.server.host and license.server.port.
	 */
	private static void updateLicenseServerUrl() {
		licenseServerUrl = "http://" + getProperty("license.server.host") + ":" + getProperty("license.server.port");
	}

	public static boolean isLicenseServerEnabled() {
		return getBooleanProperty("license.server.enabled");
	}

	public static void setLicenseServerEnabled(boolean enabled) {
		// Changes memory only; it is not written to userdata.properties.
		setProperty("license.server.enabled", "" + enabled);
	}

	public static void setLicenseServerHost(String host) {
		setProperty("license.server.host", host);
		updateLicenseServerUrl();
	}

	public static void setLicenseServerPort(String port) {
		setProperty("license.server.port", port);
		updateLicenseServerUrl();
	}

	public static String productKeyFilePath() {
		return getAbsoluteUserPath(getProperty("license.product_key.path"));
	}

	public static boolean isLicensePopupEnabled() {
		return getBooleanProperty("license.popup.enabled");
	}

	public static boolean isLicensePollingEnabled() {
		return getBooleanProperty("license.polling.enabled");
	}

	public static int licensePollingCount() {
		return getIntProperty("license.polling.count");
	}

	public static int licensePollingTime() {
		return getIntProperty("license.polling.time");
	}

	public static boolean isSahiCloseBySystemExitEnabled() {
		return getBooleanProperty("sahi.close_by_system_exit.enabled");
	}

	// --- network ---

	public static int getUrlConnectionConnectTimeoutInMillis() {
		return getIntProperty("urlconnection.connect_timeout");
	}

	public static int getUrlConnectionReadTimeoutInMillis() {
		return getIntProperty("urlconnection.read_timeout");
	}

	public static boolean isNegativeResponseCodeHandlerEnabled() {
		return getBooleanProperty("urlconnection.negative_response_code_handler.enabled");
	}

	public static boolean isApacheClientEnabled() {
		return getBooleanProperty("rest.apache_client.enabled");
	}

	public static String getUrlForIPRetrieval() {
		return getProperty("sahi.public_ip.url");
	}

	public static boolean isHttpProxyEnabled() {
		return getBooleanProperty("external_proxy.http.enabled");
	}

	public static boolean isHttpsProxyEnabled() {
		return getBooleanProperty("external_proxy.https.enabled");
	}

	public static void setHTTPProxy(String host, String port) {
		// Enables the proxy in memory only, so the next init drops it; setAutoProxyComment can
		// record the values in the file as a comment.
		setProperty("external_proxy.http.enabled", "true");
		setProperty("external_proxy.http.host", host);
		setProperty("external_proxy.http.port", port);
	}

	public static void setHTTPSProxy(String host, String port) {
		setProperty("external_proxy.https.enabled", "true");
		setProperty("external_proxy.https.host", host);
		setProperty("external_proxy.https.port", port);
	}

	/**
	 * Notes in userdata.properties, as a comment, the external proxies taken from the system
	 * settings; the keys themselves are set in memory only.
	 */
	public static void setAutoProxyComment() {
		// Starts with a line separator so the comment begins its own line. For example, http host
		// p and port 3128 appear as http=p:3128, and an unset value shows as "null".
		String comment = System.lineSeparator() + "# External proxy taken from the system proxy settings: http="
				+ getProperty("external_proxy.http.host") + ":" + getProperty("external_proxy.http.port") + " https="
				+ getProperty("external_proxy.https.host") + ":" + getProperty("external_proxy.https.port");
		Utils.writeFile(comment, getUserdataPropertiesPath(), false);
	}

	/**
	 * Starts tools/proxy.properties afresh, before the system proxy settings are backed up into it.
	 */
	public static void recreateProxyProperties() {
		String path = Utils.concatPaths(getToolsPath(), "proxy.properties");
		try {
			// The delete result is not checked; Utils.createNewFile then makes the file, and any
			// exception on the way is logged.
			new File(path).delete();
			Utils.createNewFile(path);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	// --- SSL ---

	public static boolean isSSLConfigAlertOn() {
		return getBooleanProperty("ssl.config_alert.enabled");
	}

	public static boolean isCommonDomainSSLEnabled() {
		return getBooleanProperty("sahi.common_domain.ssl.enabled");
	}

	public static void setIsCommonDomainSSLEnabled(boolean enabled) {
		setProperty("sahi.common_domain.ssl.enabled", "" + enabled);
	}

	/**
	 * Imports the root certificate and checks that it is installed. Common-domain SSL is enabled
	 * when it is.
	 */
	public static boolean importCertAndVerify() {
		CertificateImporter importer = new CertificateImporter();
		importer.importCert(GraphicsEnvironment.isHeadless());
		boolean verified = importer.verifyCert();
		// A failed verification leaves the common-domain SSL flag as it was instead of turning it
		// off.
		if (verified) {
			setIsCommonDomainSSLEnabled(true);
		}
		return verified;
	}

	// --- tools on this machine ---

	public static boolean isKeytoolFound() {
		return isCommandFound("keytool");
	}

	public static boolean isJarsignerFound() {
		return isCommandFound("jarsigner");
	}

	public static boolean isCertUtilAvailable() {
		return isCommandFound("certutil");
	}

	/**
	 * Looks for the program in the JVM's bin folder and then in the PATH.
	 */
	private static boolean isCommandFound(String name) {
		// For example, "keytool" is looked for as keytool.exe on Windows.
		String exe = Utils.isWindows() ? name + ".exe" : name;
		if (new File(new File(System.getProperty("java.home"), "bin"), exe).exists()) return true;
		// Each PATH entry is tried in order, and the first folder that holds the program ends the
		// search.
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, exe).exists()) return true;
		}
		return false;
	}

	// --- Kerberos ---

	/**
	 * Runs kinit for the user, passing the password on its input. Returns "" on success, otherwise
	 * the output of kinit.
	 */
	public static String runKinitCommand(String user, String password) {
		try {
			// redirectErrorStream merges stderr into stdout, so a single read collects everything
			// kinit prints.
			Process process = new ProcessBuilder(getProperty("kerberos.kinit.command"), user).redirectErrorStream(true).start();
			OutputStream in = process.getOutputStream();
			in.write((password + System.lineSeparator()).getBytes());
			// Closing the stream ends kinit's input after the password line.
			in.close();
			// The output is read to the end before waitFor, so kinit cannot block on a full output
			// pipe while this thread waits.
			String output = new String(process.getInputStream().readAllBytes());
			// Exit code 0 gives ""; any other code returns the collected output, and an exception
			// returns its toString.
			return process.waitFor() == 0 ? "" : output;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return e.toString();
		}
	}

	public static void saveKerberosCredentials(String user, String password) {
		writeUserdataProperty("kerberos.user", user);
		// The password is encrypted with the configured salt before it is written; both keys also
		// change in memory.
		writeUserdataProperty("kerberos.encrypted.password", String.valueOf(Utils.encrypt(password, getSaltForPasswordEncryption())));
	}

	// --- cloud VMs ---

	public static String getUserFromUserCloudPropertiesFilepath() {
		Properties props = new Properties();
		loadProperties(getCloudPropertiesFilepath(), props);
		// Gives "", not null, when the file or the user key is missing.
		return props.getProperty("user", "");
	}

	public static void setUserForUserCloudPropertiesFilepath(String user) {
		// Written straight to the file, and getUserFromUserCloudPropertiesFilepath reads the file
		// on every call.
		Utils.writePropertyKeyValue(getCloudPropertiesFilepath(), "user", user, false);
	}

	// --- browser sessions ---

	public static File getUserAgentFile(String browserType) {
		// Creates the user-agent folder if needed, but not the file itself. For example,
		// browserType "chrome" gives <folder>/chrome.txt.
		return new File(getUserDirMade("browser.useragents.dir"), browserType + ".txt");
	}

	public static boolean isMaintainingSessionByUserAgentEnabled() {
		return getBooleanProperty("session.by_user_agent.enabled");
	}

	public static boolean isAcceptXHRSIDEnabled() {
		return getBooleanProperty("xhr.sid_in_accept_header.enabled");
	}

	public static boolean isCDPDebuggingForBrowserEnabled() {
		return getBooleanProperty("browser.cdp_debugging.enabled");
	}

	// --- playback ---

	public static int getWaitTimeForXHR() {
		return getIntProperty("xhr.wait_time");
	}

	public static int getWaitTimeForFlexLoad() {
		return getIntProperty("flex.load.wait_time");
	}

	public static int getWaitTimeForWindowLoad() {
		return getIntProperty("window.load.wait_time");
	}

	public static String xhrReadyStateOneWaitTime() {
		return getProperty("xhr.ready_state_one.wait_time");
	}

	/**
	 * A new map of URL to XHR ready states from "url=states;url=states"; a URL may itself hold "=",
	 * so each entry splits at its last "=".
	 */
	public static Map<Object, Object> getXHRReadyStatesToWaitForURL() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		String value = getProperty("xhr.ready_states.for_urls");
		// A blank or absent setting gives an empty map.
		if (Utils.isBlankOrNull(value)) return map;
		for (String entry : value.split(";")) {
			// For example, "/a?x=1=2,3" maps "/a?x=1" to "2,3". Entries with no "=" are skipped.
			int ix = entry.lastIndexOf('=');
			if (ix != -1) map.put(entry.substring(0, ix).trim(), entry.substring(ix + 1).trim());
		}
		return map;
	}

	public static long getWindowActiveTime() {
		return getLongProperty("window.active_time");
	}

	public static boolean isWindowPopupIndexEnabled() {
		return getBooleanProperty("window.popup_index.enabled");
	}

	public static boolean isIframeCrossDomainIdentificationEnabled() {
		return getBooleanProperty("iframe.cross_domain_identification.enabled");
	}

	public static boolean isStrictVisibilityCheckEnabled() {
		return getBooleanProperty("element.strict_visibility_check.enabled");
	}

	public static boolean isAccessorIgnoreCase() {
		return getBooleanProperty("accessor.ignore_case");
	}

	public static boolean isAutohealEnabled() {
		return getBooleanProperty("autoheal.enabled");
	}

	public static boolean isHARLoggingOn() {
		return getBooleanProperty("har.logging.enabled");
	}

	public static boolean isJSCodeCoverageEnabled() {
		return getBooleanProperty("code_coverage.js.enabled");
	}

	public static boolean isSahiCodeCoverageEnabled() {
		return getBooleanProperty("code_coverage.sahi.enabled");
	}

	public static boolean isScriptPlaybackFromURLEnabled() {
		return getBooleanProperty("script.playback.from_url.enabled");
	}

	public static boolean isScriptSystemDiagnoseEnabled() {
		return getBooleanProperty("script.system_diagnose.enabled");
	}

	public static boolean isPreventStandbyEnabled() {
		return getBooleanProperty("system.prevent_standby.enabled");
	}

	// --- scenarios ---

	public static boolean isScenarioExternalDataEnabled() {
		return getBooleanProperty("scenario.external_data.enabled");
	}

	public static boolean isIgnoreHeaderCaseForExternalData() {
		return getBooleanProperty("scenario.external_data.ignore_header_case");
	}

	public static boolean isScenarioParameterKeyValueSeparationEnabled() {
		return getBooleanProperty("scenario.parameter.key_value_separation.enabled");
	}

	// --- Windows, Java, applet and Android agents ---

	public static boolean isEnableRecordingAndIdentificationForWindows() {
		return getBooleanProperty("windows.recording_and_identification.enabled");
	}

	public static boolean isShowingPositionEnabledForWindowsController() {
		return getBooleanProperty("windows.controller.show_position");
	}

	public static boolean isWindowsIdentificationAllowedOnBrowser() {
		return getBooleanProperty("windows.identification_on_browser.allowed");
	}

	public static boolean isWindowsElementSearchByRecursion() {
		return getBooleanProperty("windows.element_search.by_recursion");
	}

	public static boolean ignoreHiddenWindowsElements() {
		return getBooleanProperty("windows.element_search.ignore_hidden");
	}

	public static boolean ignoreDisabledWindowsElements() {
		return getBooleanProperty("windows.element_search.ignore_disabled");
	}

	public static int windowDepthLimit() {
		return getIntProperty("windows.element_search.depth_limit");
	}

	public static int windowBreadthLimit() {
		return getIntProperty("windows.element_search.breadth_limit");
	}

	public static boolean isUniqueCustomNameAllowedForWindow() {
		return getBooleanProperty("windows.unique_custom_name.allowed");
	}

	public static boolean isExecuteNativeApisInSahiAgentEnabled() {
		return getBooleanProperty("agent.execute_native_apis.enabled");
	}

	public static boolean isAppletSignEnabled() {
		return getBooleanProperty("applet.sign.enabled");
	}

	public static String isPrintOnMouseOverApplet() {
		return getProperty("applet.print_on_mouseover");
	}

	/**
	 * The Android user extension script, or "" when there is none.
	 */
	public static String getUserExtensionAndroid() {
		File file = new File(getAbsoluteUserPath(getProperty("android.user_extension.path")));
		// Read fresh on every call.
		return file.exists() ? Utils.readFileAsString(file) : "";
	}

	// --- editor ---

	public static boolean isEditorMetadataEnabled() {
		return getBooleanProperty("editor.metadata.enabled");
	}

	public static boolean isRecentFileOptionEnable() {
		return getBooleanProperty("editor.recent_files.enabled");
	}

	// --- remote access ---

	public static boolean isRemoteAccessAdminLoginFeatureEnabled() {
		return getBooleanProperty("remote_access.admin_login.enabled");
	}

	public static boolean isRemoteAccessUserLoginFeatureEnabled() {
		return getBooleanProperty("remote_access.user_login.enabled");
	}

	public static boolean isRemoteAccessLoginFeatureEnabled() {
		// True when either of the two logins is on.
		return isRemoteAccessAdminLoginFeatureEnabled() || isRemoteAccessUserLoginFeatureEnabled();
	}

	// --- reports database ---

	public static boolean isOracle() {
		// Case-insensitive match on db.type; an absent type matches none of these four checks.
		return "oracle".equalsIgnoreCase(getDBType());
	}

	public static boolean isMysql() {
		return "mysql".equalsIgnoreCase(getDBType());
	}

	public static boolean isMSSql() {
		return "mssql".equalsIgnoreCase(getDBType());
	}

	public static boolean isPostgresql() {
		return "postgresql".equalsIgnoreCase(getDBType());
	}

	public static boolean isReportsDBPoolingEnabled() {
		return getBooleanProperty("db.pooling.enabled");
	}

	public static boolean isLogReportsAsync() {
		return getBooleanProperty("db.log_reports_async");
	}

	// --- reports ---

	public static boolean isLoggingErrorAsFailureEnabled() {
		return getBooleanProperty("report.log_error_as_failure");
	}

	public static boolean isTestcaseWiseReportsEnabled() {
		return getBooleanProperty("report.testcase_wise.enabled");
	}

	public static boolean isReportOptimizedViewEnabled() {
		return getBooleanProperty("report.optimized_view.enabled");
	}

	public static boolean isReportCodeFoldingEnabled() {
		return getBooleanProperty("report.code_folding.enabled");
	}

	public static boolean isReportImageFoldingEnabled() {
		return getBooleanProperty("report.image_folding.enabled");
	}

	public static boolean isOfflineReportJsCodeCoverageEnabled() {
		return getBooleanProperty("report.offline.js_code_coverage.enabled");
	}

	public static boolean isOfflineReportSuiteAnalysisEnabled() {
		return getBooleanProperty("report.offline.suite_analysis.enabled");
	}

	public static String getXmlTransformerFactoryClassNameToBeUsed() {
		return getProperty("xslt.transformer_factory.class");
	}

	public static boolean isSendAttachment() {
		return getBooleanProperty("mail.send_attachment");
	}

	/**
	 * Largest zipped logs, in bytes, attached to the mail; 0 for no limit.
	 */
	public static long sendAttachmentAllowedSize() {
		return getLongProperty("mail.attachment.allowed_size");
	}

	// --- auto sync of reports ---

	public static boolean isAutoSyncDBEnable() {
		return getBooleanProperty("syncdb.autosync.enabled");
	}

	public static boolean isAutoSyncStepsEnabled() {
		return getBooleanProperty("syncdb.autosync.steps");
	}

	public static boolean isAutoSyncImagesEnabled() {
		return getBooleanProperty("syncdb.autosync.images");
	}

	public static boolean isAutoSyncArtifactsEnabled() {
		return getBooleanProperty("syncdb.autosync.artifacts");
	}

	public static boolean isAutoSyncTriggerEmailEnabled() {
		return getBooleanProperty("syncdb.autosync.trigger_email");
	}

	// --- distributed runs ---

	public static boolean isDrunDebuggingEnabled() {
		return getBooleanProperty("drun.debugging.enabled");
	}

	public static boolean isDrunFetchHarLogsEnabled() {
		return getBooleanProperty("drun.fetch_har_logs.enabled");
	}

	public static boolean isDrunNodesMonitoringEnabled() {
		return getBooleanProperty("drun.nodes_monitoring.enabled");
	}

	public static boolean rerunScriptIfInternalAborted() {
		return getBooleanProperty("drun.rerun_internal_aborted_script");
	}

	public static boolean retryOnlyFailedTestcasesForScenario() {
		return getBooleanProperty("drun.retry_only_failed_testcases");
	}

	public static boolean isAutoThreadEnabled() {
		return getBooleanProperty("drun.auto_thread.enabled");
	}

	public static boolean isCPUMonitoringEnabled() {
		return getBooleanProperty("drun.cpu_monitoring.enabled");
	}

	public static boolean isPerformanceMonitoringEnabled() {
		return getBooleanProperty("performance_monitoring.enabled");
	}

	// --- values the configuration handler changes in memory ---

	public static void setControllerMode(String mode) {
		// Setters from here on change memory only, so reinitialize or resetConfigs reverts them.
		setProperty("controller.mode", mode);
	}

	public static void setObjectRepositoryEnable(String flag) {
		setProperty("object_repository.enabled", flag);
	}

	public static void setObjectRepositoryFile(String filePath) {
		setProperty("object_repository.file", filePath);
	}

	/** Saves the custom HTML accessor metadata and returns what getCustomHTMLMetadata now reads. */
	public static String updateCustomHTMLMetadata(String metadata) {
		// The file is written first, so the returned text is what getCustomHTMLMetadata now reads
		// back from it.
		Utils.writeFile(metadata, getAbsoluteUserPath(getProperty("accessor_metadata.custom_html.file")), true);
		return getCustomHTMLMetadata();
	}

	public static void enableOrDisableShowingPositionForWindowsController(boolean enable) {
		setProperty("windows.controller.show_position", "" + enable);
	}

	public static void setIsEnableRecordingAndIdentificationForWindows(boolean enable) {
		setProperty("windows.recording_and_identification.enabled", "" + enable);
	}

	public static void setProcessNamesForRecordingAndIdentificationForWindows(String processNames) {
		setProperty("windows.recording.process_names", processNames);
	}

	public static void setBrowserAutomationEnabled(String enabled) {
		// The text is kept as given; only "true", ignoring case, reads back as enabled. The same
		// holds for the three setters below.
		setProperty("sahi.browser_automation.enabled", enabled);
	}

	public static void setDesktopAutomationEnabled(String enabled) {
		setProperty("sahi.desktop_automation.enabled", enabled);
	}

	public static void setMobileAutomationEnabled(String enabled) {
		setProperty("sahi.mobile_automation.enabled", enabled);
	}

	public static void setSAPAutomationEnabled(String enabled) {
		setProperty("sahi.sap_automation.enabled", enabled);
	}

	/** Password of the key stores that SSLHelper creates for the server's certificates. */
	public static String getSSLPassword() {
		return getProperty("ssl.keystore.password");
	}

	public static int getMaxReAttemptsOnError() {
		return getIntProperty("script.max_reattempts_on_error");
	}

	public static String getMetaDataDBType() {
		return getProperty("metadata.db.type");
	}

	public static String getMetaDataDBDriverName() {
		return getProperty("metadata.db.driver");
	}

	/** $userDir in the URL stands for the userdata folder. */
	public static String getMetaDataDBJdbcURL() {
		// Same $userDir replacement as getDBJdbcURL.
		return getProperty("metadata.db.jdbc.url").replace("$userDir", getUserDataDir().replace('\\', '/'));
	}

	public static String getMetaDataDBUserName() {
		return getProperty("metadata.db.user");
	}

	public static String getMetaDataDBPassword() {
		return getProperty("metadata.db.password");
	}

	public static boolean isGitLogIntegrationEnabled() {
		return getBooleanProperty("git.log_integration.enabled");
	}

	/** The browser types file (userdata); BrowserTypesLoader reads it. */
	public static String getBrowserTypesPath() {
		return getAbsoluteUserPath(getProperty("browser.types.file"));
	}

	/** Milliseconds that BrowserLauncher.getDevToolsEndpoint waits for a browser to announce its DevTools endpoint. */
	public static long getBrowserDevToolsWaitTime() {
		// Parsed as a long on every call; an absent key throws NumberFormatException.
		return getLongProperty("browser.devtools.wait_time");
	}
}
