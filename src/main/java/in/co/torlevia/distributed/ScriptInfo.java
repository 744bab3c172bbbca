/*
 * Holds what one script run in a suite needs: its paths, start URL, launcher and proxy ids,
 * arguments, tags, the worker node it runs on, expected dialog answers, retry counters and final
 * status. The script title, the report id and the path relative to the script directory are worked
 * out on first read and then kept. Because these are cached, setScriptDirPath and setBrowserName
 * must be called before the first getScriptPathRel2ScriptDir or getScriptReportId call, or the
 * cached value is built from the defaults.
 */
package in.co.torlevia.distributed;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ScriptFactory;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.RegExpMap;
import net.sf.torlevia.util.Utils;

public class ScriptInfo extends InfoBase {
	private final String scriptPath;
	private final String startURL;
	private final String launcherId;
	private boolean isWorker = false;
	private boolean isNoise = false;
	private String browserName;
	private String scriptReportId;
	private final String proxyId;
	/**
	 * Node host, port and load keep these local defaults until setWorkerInfo replaces them.
	 */
	private String nodeHost = "localhost";
	private String nodePort = "" + Configuration.getPort();
	private String load = "0";
	private final String scriptPathRel2Suite;
	private Map<String, String> scriptArgs;
	private String scriptTags;
	private String suiteId;
	private RegExpMap<String> expectedConfirms = new RegExpMap<>();
	private RegExpMap<String> expectedPrompts = new RegExpMap<>();
	private RegExpMap<String> expectedAlerts = new RegExpMap<>();
	private RegExpMap<String> expectedPrints = new RegExpMap<>();
	private boolean confirmPersist = false;
	private boolean alertPersist = false;
	private boolean printPersist = false;
	private boolean promptPersist = false;
	private String scriptDir = "";
	private String scriptPathRel2ScriptDir = "";
	private String autohealFilepath = "";//autohealed file path
	/**
	 * Both retry counters and threadNo start at zero until their setters are called.
	 */
	private int abortedRetryPending ;
	private int failureRetryPending ;
	private int threadNo;
	private String nodeReportId;

	private Status status;
	private String scriptTitle;

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Leaves launcher, proxy, args and tags null and the suite id empty; with a null proxyId,
	 * isMaster compares Proxy.getId() against null.
	 */
	public ScriptInfo(final String scriptPathRel2Suite, final String scriptPath, final String startURL) {
		this(scriptPathRel2Suite, scriptPath, startURL, null, null, null, null, "");
	}

	public ScriptInfo(final String scriptPathRel2Suite, final String scriptPath, final String startURL,
			final String launcherId, final String proxyId, Map<String, String> scriptArgs, String scriptTags,
			String suiteId) {
		this.scriptPathRel2Suite = scriptPathRel2Suite;
		this.scriptPath = scriptPath;
		this.startURL = startURL;
		this.launcherId = launcherId;
		this.proxyId = proxyId;
		this.scriptArgs = scriptArgs;
		this.scriptTags = scriptTags;
		this.suiteId = suiteId;
	}

	public ScriptInfo(final String scriptPathRel2Suite, final String scriptPath, final String startURL,
			final String launcherId, final String proxyId) {
		this(scriptPathRel2Suite, scriptPath, startURL, launcherId, proxyId, null, null,"");
	}

	public ScriptInfo(final String scriptPathRel2Suite, String scriptPath, String startURL,
			Map<String, String> scriptArgs) {
		// Records the current Proxy.getId() as the proxy id, so isMaster compares that id with
		// itself.
		this(scriptPathRel2Suite, scriptPath, startURL, null, Proxy.getId(), scriptArgs, null, "");
	}

	public ScriptInfo(final String scriptPathRel2Suite, final String scriptPath, final String startURL,
			Map<String, String> scriptArgs, String suiteId) {
		// Leaves the proxy id null.
		this(scriptPathRel2Suite, scriptPath, startURL, null, null, scriptArgs, null, suiteId);
	}

	public Map<String, String> getScriptArgs() {
		return scriptArgs;
	}

	public String getScriptTags() {
		return scriptTags;
	}

	public String getScriptAbsolutePath() {
		return ScriptFactory.getScriptAbsolutePath(scriptPath);
	}

	public String getScriptPathRel2Suite() {
		return scriptPathRel2Suite;
	}

	/**
	 * A blank cached value means not yet computed, so an empty result is recomputed on every call.
	 */
	public String getScriptPathRel2ScriptDir() {
		if (Utils.isBlankOrNull(scriptPathRel2ScriptDir)) {
			String scriptPathFull = Utils
					.makePathOSIndependent(Utils.concatPaths(Configuration.getUserDataDir(), scriptPath));
			// Under the temp dir the full path is assumed to begin with scriptDir: for scriptDir
			// "/tmp/x" and full path "/tmp/x/a/b.sah", substring(6 + 1) strips the directory and
			// its separator, leaving "a/b.sah".
			if (scriptDir.startsWith(Utils.makePathOSIndependent(Configuration.getTempDir()))) {
				scriptPathRel2ScriptDir = Utils.makePathOSIndependent(scriptPathFull.substring(scriptDir.length() + 1));
			} else {
				File scriptDirPath = new File(scriptPathFull);
				// When the file exists under the user data dir, the relative path is taken against
				// scriptDir resolved there too; otherwise the raw scriptPath is made relative to
				// the raw scriptDir.
				if (scriptDirPath.exists()) {
					scriptPathRel2ScriptDir = Utils.getRelativePath(scriptPathFull,
							Utils.concatPaths(Configuration.getUserDataDir(), scriptDir));
				} else {
					scriptPathRel2ScriptDir = Utils.getRelativePath(scriptPath, scriptDir);
				}		
			}
		}
		
		return scriptPathRel2ScriptDir;
	}

	public void setScriptPathRel2ScriptDir(String scriptPathRel2ScriptDir) {
		this.scriptPathRel2ScriptDir = scriptPathRel2ScriptDir;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	/**
	 * Uses the "name" query parameter when scriptPath is a URL carrying one, else the last path
	 * segment.
	 */
	public String getScriptName() {
		String scriptName = getScriptParamFromPath("name");
		return scriptName;
	}

	/**
	 * Computed on each call while blank, because setScriptTitle leaves it null for a blank
	 * scriptPath.
	 */
	public String getScriptTitle() {
		if (Utils.isBlankOrNull(scriptTitle)) {
			setScriptTitle();
		}
		return scriptTitle;
	}

	private void setScriptTitle() {
		if (Utils.isBlankOrNull(scriptPath)) {
			return;
		}
		scriptTitle = getScriptParamFromPath("title");
	}

	private String getScriptParamFromPath(String param) {
		String scriptName = "";
		boolean isScriptNameSetFromURL = false;
		if (Utils.isURL(scriptPath)) {
			URI uriObj = URI.create(scriptPath);
			String query = uriObj.getQuery();
			String[] pairs;
			if (query == null || "".equals(query)) {
				pairs = new String[] {};
			} else {
				pairs = query.split("&");
			}
			for (String pair : pairs) {
				if (!pair.contains("=")) {
					continue;
				}
				int idx = pair.indexOf("=");
				String key = pair.substring(0, idx);
				if (param.equals(key)) {
					if (pair.length() == idx + 1) {
						break;
					}
					String value = pair.substring(idx + 1);
					scriptName = value;
					isScriptNameSetFromURL = true;
					break;
				}
			}
		}
		// Also reached for plain file paths, and for URLs with no query or no matching key.
		if (!isScriptNameSetFromURL) {
			scriptName = new File(scriptPath).getName();
		}
		return scriptName;
	}

	public String getStartURL() {
		return startURL;
	}

	public String getLauncherId() {
		return launcherId;
	}

	public boolean isWorker() {
		return isWorker;
	}

	public void setWorker(boolean isWorker) {
		this.isWorker = isWorker;
	}

	public boolean isNoise() {
		return isNoise;
	}

	public void setIsNoise(boolean isNoise) {
		this.isNoise = isNoise;
	}

	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}

	public String getBrowserName() {
		return browserName;
	}

	/**
	 * Built once from the script name and the browser name current at that moment; later browser
	 * changes do not alter it.
	 */
	public String getScriptReportId() {
		if (scriptReportId == null) {
			scriptReportId = Utils.createLogFileName(getScriptName(), browserName);
		}
		return scriptReportId;
	}

	public String getModifiedScriptPath() {
		// The suffix test is case-sensitive, so ".XLS" goes through ScriptFactory instead.
		if (scriptPath.endsWith(".s.csv") || scriptPath.endsWith(".xls") || scriptPath.endsWith(".xlsx")) {
			// Data-driven files are not run directly; they all run through this one framework
			// script under the htdocs root.
			return Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/excelfw.sah");
		} else {
			return ScriptFactory.getScriptAbsolutePath(scriptPath);
		}
	}

	public boolean isMaster() {
		return Proxy.getId().equals(proxyId);
	}

	/**
	 * Replaces the local defaults with the node chosen for this run; also sets the node report id,
	 * which stays null until then.
	 */
	public void setWorkerInfo(String host, String port, String load, String nodeReportId) {
		this.nodeHost = host;
		this.nodePort = port;
		this.load = load;
		this.nodeReportId = nodeReportId;
	}

	public String nodeHost() {
		return nodeHost;
	}

	public String nodePort() {
		return nodePort;
	}

	public String load() {
		return load;
	}

	public String getScriptTestcasesFromArgs() {
		return getScriptTestcasesFromArgs(getScriptArgs());
	}

	/**
	 * Keys are compared after removing spaces and lowercasing, so "Test Cases" becomes "testcases"
	 * and matches; if several keys match, the one iterated last wins. Any exception, including a
	 * null map, yields null.
	 */
	public static String getScriptTestcasesFromArgs(Map<String, String> scriptArgs) {
		try {
			String testCases = null;
			for (Map.Entry<String, String> entry : scriptArgs.entrySet()) {
				if (entry.getKey().replaceAll(" ", "").toLowerCase().matches("testcase.*")) {
					testCases = entry.getValue();
				}
			}
			return testCases;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Emits one "$key=quoted value;" line per entry, with spaces removed from the key, then a
	 * $isDataPassed flag. The flag is true when any key is outside the default column list,
	 * compared case-insensitively. Example: {"url":"u","user":"a"} gives
	 * "$url=...;\n$user=...;\n$isDataPassed=true; ". An empty map gives only "$isDataPassed=false;
	 * ".
	 */
	public static String scriptArgsToJS(Map<String, String> scriptArgs) {
		if (scriptArgs == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean isDataPassed = false;
		for (Map.Entry<String, String> entry : scriptArgs.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			String keyWithoutSpaces = key.replace(" ", "");
			String[] defaultColumns = new String[] { "#script", "url", "tags", "prerequisites", "timeout_minutes",
					"depends", "testcases", "modes" };
			if (Arrays.stream(defaultColumns).noneMatch(keyWithoutSpaces::equalsIgnoreCase)) {
				isDataPassed = true;
			}
			sb.append("$" + keyWithoutSpaces + "=" + Utils.quote(value) + ";\n");
		}
		sb.append("$isDataPassed=" + isDataPassed + "; ");
		return sb.toString();
	}

	public String getSuiteId() {
		// A null suite id is reported as an empty string.
		return suiteId != null ? suiteId : "";
	}

	public void setSuiteId(String suiteId) {
		this.suiteId = suiteId;
	}

	public void setExpectedPrompts(String key, String value) {
		expectedPrompts.put(key, value);
	}

	public void setExpectedAlerts(String key, String value) {
		expectedAlerts.put(key, value);
	}

	public void setExpectedPrints(String key, String value) {
		expectedPrints.put(key, value);
	}

	public void setExpectedConfirms(String key, String value) {
		expectedConfirms.put(key, value);
	}

	public void setConfirmPersist(boolean isPersist) {
		this.confirmPersist = isPersist;
	}

	public void setAlertPersist(boolean isPersist) {
		this.alertPersist = isPersist;
	}

	public void setPrintPersist(boolean isPersist) {
		this.printPersist = isPersist;
	}

	public void setPromptPersist(boolean isPersist) {
		this.promptPersist = isPersist;
	}

	public RegExpMap<String> getExpectedPrompts() {
		return expectedPrompts;
	}

	public RegExpMap<String> getExpectedAlerts() {
		return expectedAlerts;
	}

	public RegExpMap<String> getExpectedPrints() {
		return expectedPrints;
	}

	public RegExpMap<String> getExpectedConfirms() {
		return expectedConfirms;
	}

	public boolean getConfirmPersist() {
		return confirmPersist;
	}

	public boolean getAlertPersist() {
		return alertPersist;
	}

	public boolean getPrintPersist() {
		return printPersist;
	}

	public boolean getPromptPersist() {
		return promptPersist;
	}

	public void setScriptDirPath(String dir) {
		scriptDir = dir;
	}
	
	public String getAutohealFilepath() {
		return autohealFilepath;
	}

	public void setAutohealFilepath(String autohealFilepath) {
		this.autohealFilepath = autohealFilepath;
	}

	public String getScriptDirPath() {
		return scriptDir;
	}

	public int getAbortedRetryPending() {
		return abortedRetryPending;
	}

	public void setAbortedRetryPending(int retryPending) {
		this.abortedRetryPending = retryPending;
	}

	public int getFailureRetryPending() {
		return failureRetryPending;
	}

	public void setFailureRetryPending(int failureRetryPending) {
		this.failureRetryPending = failureRetryPending;
	}

	public int getThreadNo() {
		return threadNo;
	}

	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
	}

	public String getNodeReportId() {
		return nodeReportId;
	}
	
	/**
	 * Only SKIPPED and NOT_SUPPORTED count as not run; any other status, including a still-null
	 * one, counts as run.
	 */
	public boolean isRan() {
		if(status==Status.SKIPPED || status==Status.NOT_SUPPORTED) {
			return false;
		}
		return true;
	}
}
