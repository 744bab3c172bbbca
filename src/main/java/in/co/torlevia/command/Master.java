/*
 * Starts, tracks and stops test-suite runs on the master server in response to HTTP requests. Each
 * run handler parses the request into a SuiteInfo and rewrites its paths for a non-distributed,
 * distributed or distributed load run. It then registers a runner in the static runners map under
 * the suiteId, attaches nodes through addNodes, and starts execution on a new thread. Later
 * requests for status, kill, removal, node registration or single-session control find that runner
 * by suiteId, or first turn a userDefinedId into a suiteId through uIdSuiteIdMap. Both maps are
 * static, so every Master instance shares them.
 */
package in.co.torlevia.command;

import in.co.torlevia.distributed.DNoiseAndSubjectRunner;
import in.co.torlevia.distributed.DSuiteRunner;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.git.SahiGit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.BrowserLauncher;
import net.sf.torlevia.test.SuiteLoaderForPaths;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

public class Master {

	private static final Logger logger = Logger.getLogger(Master.class.getName());
	/**
	 * Maps suiteId to its runner. Entries are added when a run starts and leave only through
	 * remove, so finished or killed runs stay visible to getStatus and killAll.
	 */
	private static HashMap<String, DSuiteRunner> runners = new HashMap<String, DSuiteRunner>();
	/**
	 * Maps a caller-chosen userDefinedId to the generated suiteId, so clients can address a run
	 * without knowing its suiteId.
	 */
	private static HashMap<String, String> uIdSuiteIdMap = new HashMap<String, String>();
	/**
	 * Relative directory used as the debug scripts path when the suite comes from a different
	 * master.
	 */
	public static String STAGING_DIR = "temp/scripts/staging";
	/**
	 * Base directory for per-run script copies when the request does not supply copiedScriptsPath;
	 * each distributed run appends its own unique subdirectory.
	 */
	public static String COPIED_DIR = "temp/scripts/copied";
	/**
	 * Guards puts and removes on both maps, the kill loop, and the isKilled checks in addNodes, so
	 * a kill cannot interleave with those steps.
	 */
	private static Object runLock = new Object();

	/**
	 * Adds extra nodes to a running suite. A suiteId parameter takes precedence; userDefinedId is
	 * used only when suiteId is absent. Each failure returns a readable FAILURE text rather than
	 * an error status. Unlike addNodes, this passes true as the second argument to
	 * addAndSyncNodes.
	 */
	public HttpResponse registerNodes(HttpRequest request) {
		String status = null;
		String extNodes = request.getParameter("extNodes");
		String suiteId = request.getParameter("suiteId");
		String userDefinedId = request.getParameter("userDefinedId");

		if (suiteId == null && userDefinedId == null) {
			status = "FAILURE: suiteId and userDefinedId are null. Please pass either suiteId or userDefinedId";
			logger.warning(status);
			return new NoCacheHttpResponse(status);
		} else if (suiteId == null && userDefinedId != null) {
			suiteId = uIdSuiteIdMap.get(userDefinedId);
		}
		if (suiteId == null) {
			status = "FAILURE: There is no running suite for userDefinedId " + userDefinedId + ".";
			logger.warning(status);
			return new NoCacheHttpResponse(status);
		}
		DSuiteRunner suiteRunner = runners.get(suiteId);

		if (suiteRunner == null) {
			status = "FAILURE: There is no running suite for suiteId " + suiteId + ", and userDefinedId = "
					+ userDefinedId;
			logger.warning(status);
			return new NoCacheHttpResponse(status);
		}

		logger.info("extNodes=" + extNodes + ", userDefinedId=" + userDefinedId + ", suiteId = " + suiteId);

		// The runner decides when it can accept nodes; callers are told to retry later instead of
		// being queued.
		if (suiteRunner.readyForNodeRegistration()) {
			suiteRunner.addAndSyncNodes(extNodes, true);

			status = "SUCCESS in registering nodes";
		} else {
			status = "FAILURE: Not ready to register nodes yet. Please try after some time";
			logger.warning(status);
		}
		return new NoCacheHttpResponse(status);
	}

	public void runNonDistributed(HttpRequest request) {
		// Only this server itself, as localhost on its own port, so addNodes will find that the
		// master is a node and skip syncToMaster.
		String nodes = "localhost:" + Configuration.getPort();
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		setPropertiesForNonDistributedRun(suiteInfo);
		run(nodes, suiteInfo);
	}

	public void runDistributed(HttpRequest request) {
		// Nodes come from the nodes parameter plus any extNodes, merged by getNodes.
		String nodes = getNodes(request);
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		setPropertiesForDistributedRun(suiteInfo);
		run(nodes, suiteInfo);
	}

	/**
	 * Starts a non-distributed run and returns the URL a browser should open to join it. The URL
	 * is built from a second SuiteInfo parsed from the same parameters, not from the one the run
	 * rewrote.
	 */
	public HttpResponse startSingleSessionSameBrowser(HttpRequest request) throws Exception {
		runNonDistributed(request);
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		String url = getSingleSessionSameBrowserStartURL(suiteInfo);
		logger.info(url);
		return new SimpleHttpResponse(url);
	}

	public String getSingleSessionSameBrowserStartURL(SuiteInfo suiteInfo) {
		return BrowserLauncher.getPlayerAutoURL(suiteInfo.singleSessionChildSessionId(), suiteInfo.baseURL(), true);
	}

	/**
	 * Registration happens before addNodes so the runner is already in runners while nodes sync. A
	 * killAll arriving then can reach it, and addNodes checks isKilled before each sync step.
	 * Execution runs on its own thread so the HTTP request returns at once.
	 */
	private String run(String nodes, SuiteInfo suiteInfo) {
		suiteInfo.setSingleSessionProperties();
		if (suiteInfo.userDefinedId() != null) {
			logger.info("Putting userDefinedId = " + suiteInfo.userDefinedId() + " and suiteId = "
					+ suiteInfo.suiteId());
			synchronized (runLock) {
				uIdSuiteIdMap.put(suiteInfo.userDefinedId(), suiteInfo.suiteId());
			}
		}
		final DSuiteRunner dSuiteRunner = new DSuiteRunner();
		dSuiteRunner.setSuiteInfo(suiteInfo);
		synchronized (runLock) {
			runners.put(suiteInfo.suiteId(), dSuiteRunner);
		}
		addNodes(dSuiteRunner, nodes);
		new Thread(new Runnable() {
			public void run() {
				dSuiteRunner.execute();
			}
		}).start();
		return suiteInfo.suiteId();
	}

	/**
	 * With neither suiteId nor userDefinedId, kills every runner in the map; otherwise kills only
	 * the resolved one. Killing does not remove the runner from the map.
	 */
	public HttpResponse killAll(HttpRequest request) {
		String status = null;
		String suiteId = request.getParameter("suiteId");
		String userDefinedId = request.getParameter("userDefinedId");
		// Computed before resolving userDefinedId. An unknown userDefinedId therefore ends in the
		// last FAILURE branch, not in killing everything.
		boolean isKillAll = Utils.isBlankOrNull(suiteId) && Utils.isBlankOrNull(userDefinedId);
		if (Utils.isBlankOrNull(suiteId) && !Utils.isBlankOrNull(userDefinedId)) {
			logger.info("Killing userDefinedId=" + userDefinedId);
			suiteId = uIdSuiteIdMap.get(userDefinedId);
			logger.info("suiteId=" + suiteId);
		}
		synchronized (runLock) {
			if (isKillAll) {
				logger.info("killAll: ALL");
				for (Map.Entry<String, DSuiteRunner> e : runners.entrySet()) {
					DSuiteRunner dSuiteRunner = e.getValue();
					dSuiteRunner.kill();
				}
				status = "SUCCESS: killAll: ALL command executed";
			} else if (suiteId != null) {
				logger.info("killAll: " + suiteId);
				DSuiteRunner dSuiteRunner = runners.get(suiteId);
				if (dSuiteRunner != null) {
					dSuiteRunner.kill();
					status = "SUCCESS: kill command executed for suiteId = " + suiteId + ", userDefinedId = "
							+ userDefinedId;
				} else {
					status = "FAILURE: There is no running suite for suiteId = " + suiteId;
				}
			} else {
				status = "FAILURE: There is no running suite for userDefinedId = " + userDefinedId;
			}
		}
		return new NoCacheHttpResponse(status);
	}

	/**
	 * Static synchronized on the class, so addNodes and addSubNodes calls from different requests
	 * run one at a time. Zip paths are gathered only when nodes must be synced and the scripts
	 * live on this master; autoheal paths are added when autoheal is enabled.
	 */
	public static synchronized void addNodes(DSuiteRunner dSuiteRunner, String nodes) {
		SuiteInfo suiteInfo = dSuiteRunner.getSuiteInfo();
		// for non distributed run, it is false
		boolean syncNodes = !suiteInfo.isNonDistributedRun();
		logger.info("syncNodes = " + syncNodes);
		dSuiteRunner.setSyncNodes(syncNodes);
		if (syncNodes && !(suiteInfo.isDifferentMaster())) {
			ArrayList<String> zipPaths = getPathsForZip(suiteInfo);
			dSuiteRunner.setZipPaths(zipPaths);
			if (suiteInfo.isAutohealEnabled()) {
				ArrayList<String> autoHealZipPaths = getAutoHealPathsForZip(suiteInfo.originalSuitePath(),
						suiteInfo.get("scriptsPathMaster"));
				dSuiteRunner.setAutoHealZipPaths(autoHealZipPaths);
			}
		}
		boolean isMasterANode = false;
		if (nodes != null) {
			nodes = nodes.replace(" ", "");
			// Spaces are removed first, then the list is split on either '|' or ','. For example
			// "hostA:9999, localhost:9999" becomes ["hostA:9999", "localhost:9999"].
			String[] nodesAr = nodes.split("[|,]");
			for (int i = 0; i < nodesAr.length; i++) {
				String[] hostAndPort = DSuiteRunner.getHostAndPort(nodesAr[i]);
				// A node is the master itself when its host equals the suite's host or is a
				// localhost name and its port string matches. With host "build01" and port "9999",
				// "localhost:9999" matches but "build01:9998" does not.
				if ((hostAndPort[0].equalsIgnoreCase(suiteInfo.host()) || Utils.isLocalhost(hostAndPort[0]))
						&& hostAndPort[1].equalsIgnoreCase(suiteInfo.port())) {
					isMasterANode = true;
					break;
				}
			}
			boolean killed = false;
			synchronized (runLock) {
				killed = dSuiteRunner.isKilled();
			}
			// Each step first rechecks isKilled under runLock, so a suite killed during the
			// previous step skips the rest.
			if (!killed) {
				dSuiteRunner.addAndSyncNodes(nodes, false);
			}

			// When the master is not among the nodes, the suite is also synced to the master.
			if (!isMasterANode && syncNodes) {
				killed = false;
				synchronized (runLock) {
					killed = dSuiteRunner.isKilled();
				}
				if (!killed) {
					dSuiteRunner.syncToMaster();
				}
			}
		}
	}

	/**
	 * Collects the absolute, forward-slash paths of everything a distributed run must ship: the
	 * suite file, snippet files under the scripts directory, every script the suite lists,
	 * global_include.sah if present, the noise script for load runs, and each script's resource
	 * files.
	 */
	private static ArrayList<String> getPathsForZip(SuiteInfo suiteInfo) {

		ArrayList<String> zipPaths = new ArrayList<String>();

		String suitePath = Utils.concatPaths(Configuration.getUserDataDir(), suiteInfo.originalSuitePath())
				.replace("\\", "/");
		String origScriptPath = Utils.concatPaths(Configuration.getUserDataDir(), suiteInfo.origScriptsPath()).replace("\\", "/");
		// Collapses the double slash that appears when origScriptPath already ends with one.
		// "/d/scripts/" gives "/d/scripts//global_include.sah", which becomes
		// "/d/scripts/global_include.sah".
		String globalIncludePath = (origScriptPath + "/global_include.sah").replace("//", "/");

		suitePath = FileUtils.normalizePath(suitePath);
		suitePath = suitePath.replace("\\", "/");
		zipPaths.add(suitePath);

		ArrayList<String> snips = ScriptHelper.getSnipsFiles(origScriptPath);
		zipPaths.addAll(snips);

		List<String> scriptPaths = new ArrayList<String>();

		scriptPaths.addAll(new SuiteLoaderForPaths(suitePath, "http://sahitest.com/demo/", null).getPathsWithSuite());
		File globalInclude = new File(globalIncludePath);
		if(globalInclude.exists()){
			scriptPaths.add(globalIncludePath);
		}

		// The noise script goes into scriptPaths too, so the loop below also collects its resource
		// files.
		if (suiteInfo.isLoad()) {
			String noisePath = Utils.concatPaths(Configuration.getUserDataDir(),
					suiteInfo.noiseInfo().originalNoisePath()).replace("\\", "/");
			zipPaths.add(noisePath);
			scriptPaths.add(noisePath);
		}
		for (int i = 0; i < scriptPaths.size(); i++) {
			String scriptPath = scriptPaths.get(i);
			scriptPath = FileUtils.normalizePath(scriptPath);
			scriptPath = scriptPath.replace("\\", "/");
			zipPaths.add(scriptPath);
			// Suite and data-driven CSV entries are zipped as files but not scanned for resources.
			if (!scriptPath.endsWith(".suite") && !scriptPath.endsWith(".dd.csv")) {
				ArrayList<String> list = ScriptHelper.getResourceFilesRecursive(scriptPath, true);
				zipPaths.addAll(list);
			}
		}
		Set<String> hashSet;
		// Removes duplicates. On Windows the TreeSet compares case-insensitively, so "C:/s/A.sah"
		// and "C:/s/a.sah" keep only one entry, and the result is sorted. Elsewhere the HashSet
		// leaves the order unspecified.
		if (Utils.isWindows())
			hashSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		else
			hashSet = new HashSet<String>();
		hashSet.addAll(zipPaths);
		zipPaths.clear();
		zipPaths.addAll(hashSet);
		return zipPaths;

	}

	/**
	 * Both paths are made absolute under the user data directory, with backslashes turned to
	 * slashes first, before DSync picks the autoheal files.
	 */
	public static ArrayList<String> getAutoHealPathsForZip(String originalSuitePath, String scriptDirPath) {
		String suitePath = Utils.concatPaths(Configuration.getUserDataDir(), originalSuitePath.replace("\\", "/"));
		scriptDirPath = Utils.concatPaths(Configuration.getUserDataDir(), scriptDirPath.replace("\\", "/"));
		return new DSync().getAutohealPathsForZip(suitePath, scriptDirPath);
	}

	/**
	 * With no live runner, falls back to the stored report status for userDefinedId. A blank
	 * result or any exception leaves FAILURE. With showPeriodicSummary=true (any case), returns a
	 * map string with status, info and messages instead of the bare status.
	 */
	public HttpResponse getStatus(HttpRequest request) {
		String suiteId = request.getParameter("suiteId");
		String userDefinedId = request.getParameter("userDefinedId");
		String showPeriodicSummary = request.getParameter("showPeriodicSummary");
		if (suiteId == null && userDefinedId != null) {
			suiteId = uIdSuiteIdMap.get(userDefinedId);
		}
		// If neither id was given, suiteId is null, HashMap.get returns null, and the
		// stored-report branch runs with a null userDefinedId.
		DSuiteRunner dSuiteRunner = runners.get(suiteId);
		Status status = Status.FAILURE;
		if (dSuiteRunner == null) {
			try {
				String suiteStatus = DBReports.getSuiteReportStausByUserDefinedId(userDefinedId);
				if (!Utils.isBlankOrNull(suiteStatus))
					status = Status.getStatus(suiteStatus);
			} catch (Exception e) {
				logger.fine("Unable to get suite status for userDefinedId " + userDefinedId);
			}
			return new NoCacheHttpResponse(status.toString());
		}
		status = dSuiteRunner.getStatus();
		if (showPeriodicSummary != null && showPeriodicSummary.equalsIgnoreCase("true")) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("status", status.toString());
			map.put("info", dSuiteRunner.getSummaryInfo());
			map.put("messages", dSuiteRunner.getMessages());
			return new NoCacheHttpResponse(Utils.mapToString(map));
		}
		return new NoCacheHttpResponse(status.toString());
	}

	public static String getStatus(String suiteId) {
		DSuiteRunner dSuiteRunner = runners.get(suiteId);
		Status status = dSuiteRunner == null ? Status.FAILURE : dSuiteRunner.getStatus();
		return status.toString();
	}

	/**
	 * Only forgets the run and its userDefinedId mapping; it does not kill it. With both ids
	 * missing, remove(null) leaves the map unchanged.
	 */
	public void remove(HttpRequest request) {
		String suiteId = request.getParameter("suiteId");
		String userDefinedId = request.getParameter("userDefinedId");
		if (suiteId == null && userDefinedId != null) {
			suiteId = uIdSuiteIdMap.get(userDefinedId);
		}
		synchronized (runLock) {
			runners.remove(suiteId);
			if (userDefinedId != null) {
				uIdSuiteIdMap.remove(userDefinedId);
			}
		}
	}

	public HttpResponse getFailedScriptsSuiteContent(HttpRequest request) {
		String suiteId = request.getParameter("suiteId");
		String userDefinedId = request.getParameter("userDefinedId");
		if (suiteId == null && userDefinedId != null) {
			suiteId = uIdSuiteIdMap.get(userDefinedId);
		}
		DSuiteRunner dSuiteRunner = runners.get(suiteId);
		String failedContent = dSuiteRunner == null ? null : dSuiteRunner.getFailedScriptsSuiteContent();
		// The body is null when no runner matches.
		return new NoCacheHttpResponse(failedContent);
	}

	/**
	 * Same setup as a non-distributed run but synchronous: no setSingleSessionProperties, no
	 * userDefinedId mapping, and the session starts on the request thread. The response body is
	 * "true" or "false".
	 */
	public HttpResponse startSingleSession(HttpRequest request) {
		final String nodes = "localhost:" + Configuration.getPort();
		final SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		setPropertiesForNonDistributedRun(suiteInfo);
		final DSuiteRunner dSuiteRunner = new DSuiteRunner();
		dSuiteRunner.setSuiteInfo(suiteInfo);
		synchronized (runLock) {
			runners.put(suiteInfo.suiteId(), dSuiteRunner);
		}
		addNodes(dSuiteRunner, nodes);
		boolean success = dSuiteRunner.startSingleSession();
		return new NoCacheHttpResponse(String.valueOf(success));
	}

	/**
	 * Expects suiteId to name a runner already registered by startSingleSession; the lookup result
	 * is used without a null check.
	 */
	public void stopSingleSession(HttpRequest request) {
		DSuiteRunner dSuiteRunner = runners.get(request.getParameter("suiteId"));
		dSuiteRunner.stopSingleSession();
	}

	public void killSingleSession(HttpRequest request) {
		DSuiteRunner dSuiteRunner = runners.get(request.getParameter("suiteId"));
		dSuiteRunner.killSingleSession(request.getParameter("singleSessionChildSessionId"));
	}

	/**
	 * Each test gets its own SuiteInfo with non-distributed paths and runs inside the session
	 * whose runner shares its suiteId; FAILURE if that session is not registered.
	 */
	public HttpResponse executeTestInSingleSession(HttpRequest request) {
		final SuiteInfo testSuiteInfo = new SuiteInfo(request.getParameters());
		setPropertiesForNonDistributedRun(testSuiteInfo);
		DSuiteRunner dSuiteRunner = runners.get(testSuiteInfo.suiteId());
		Status status = dSuiteRunner == null ? Status.FAILURE : dSuiteRunner.executeTestInSingleSession(testSuiteInfo);
		return new NoCacheHttpResponse(status.toString());
	}

	public HttpResponse isSingleSessionRunning(HttpRequest request) {
		DSuiteRunner dSuiteRunner = runners.get(request.getParameter("suiteId"));
		boolean success = dSuiteRunner != null ? dSuiteRunner.isSingleSessionRunning() : false;
		return new NoCacheHttpResponse(String.valueOf(success));
	}

	public String getNodes(HttpRequest request) {
		String nodes = request.getParameter("nodes");
		// The extNodes entries are trimmed and their delimiter turned into commas before
		// appending. For example, nodes "a:9999" and extNodes "b:9999_sahi_delimeter_c:9999" give
		// "a:9999,b:9999,c:9999". With neither parameter the result is null.
		String extNodes = request.getParameter("extNodes"); // host:port entries joined by _sahi_delimeter_
		if (!Utils.isBlankOrNull(extNodes)) {
			extNodes = extNodes.trim().replace("_sahi_delimeter_", ",");
			nodes = (nodes == null) ? extNodes : nodes + "," + extNodes;
		}
		return nodes;
	}

	/**
	 * Prepares a load-run SuiteInfo and asks a runner that is never registered for the browser
	 * status of the nodes.
	 */
	public HttpResponse checkAvailableBrowsers(HttpRequest request) {
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		suiteInfo.setIsLoadS("true");
		setPropertiesForDistributedLoadRun(suiteInfo);
		DNoiseAndSubjectRunner dNoiseAndSubject = new DNoiseAndSubjectRunner(suiteInfo);
		String nodes = getNodes(request);
		String status = dNoiseAndSubject.getBrowserStatus(nodes);
		return new NoCacheHttpResponse(status);
	}

	/**
	 * A browserStatus string from an earlier checkAvailableBrowsers can be passed in. The runner
	 * is stored in runners and passed to addNodes, so DNoiseAndSubjectRunner is a DSuiteRunner. No
	 * userDefinedId mapping is recorded for load runs.
	 */
	public void runDistributedLoad(HttpRequest request) {
		SuiteInfo suiteInfo = new SuiteInfo(request.getParameters());
		suiteInfo.setIsLoadS("true");
		setPropertiesForDistributedLoadRun(suiteInfo);
		String browserStatus = request.getParameter("browserStatus");
		final DNoiseAndSubjectRunner  dSuiteRunner;
		if (Utils.isBlankOrNull(browserStatus)) {
			dSuiteRunner = new DNoiseAndSubjectRunner(suiteInfo);
		} else {
			dSuiteRunner = new DNoiseAndSubjectRunner(suiteInfo, browserStatus);
		}
		String nodes = getNodes(request);
		synchronized (runLock) {
			runners.put(suiteInfo.suiteId(), dSuiteRunner);
		}
		addNodes(dSuiteRunner, nodes);

		// A separate subject node is added only when the suite comes from a different master and
		// one is named.
		if (suiteInfo.isDifferentMaster() && !(Utils.isBlankOrNull(suiteInfo.subjectNode()))) {
			addSubNodes(dSuiteRunner, nodes, suiteInfo.subjectNode());
		}
		new Thread(new Runnable() {
			public void run() {
				dSuiteRunner.executeLoad();
			}
		}).start();
	}

	/**
	 * Adds the subject node unless it already appears in the node list, passing true as a third
	 * argument to addAndSyncNodes.
	 */
	public static synchronized void addSubNodes(DSuiteRunner dSuiteRunner, String nodes, String subNode) {
		boolean isSubANode = false;
		if (nodes != null) {
			String[] subHostAndPort = DSuiteRunner.getHostAndPort(subNode);
			String[] nodesAr = nodes.replace(" ", "").split("[|,]");
			for (int i = 0; i < nodesAr.length; i++) {
				String[] hostAndPort = DSuiteRunner.getHostAndPort(nodesAr[i]);
				// The localhost test applies only to the subject node's host: "localhost:9999"
				// matches any listed node on port 9999.
				if ((subHostAndPort[0].equalsIgnoreCase("localhost") || subHostAndPort[0]
						.equalsIgnoreCase(hostAndPort[0])) && subHostAndPort[1].equalsIgnoreCase(hostAndPort[1])) {
					// host and port of sub-node equal to the one of a registered node
					isSubANode = true;
					break;
				}
			}
			if (!isSubANode) {
				dSuiteRunner.addAndSyncNodes(subNode, false, true);
			}
		}
	}

	/**
	 * scriptsPathMaster, when given, replaces origScriptsPath. With a scripts path, the suite path
	 * becomes scriptsPath joined with suitePath, and the Java directory sits under it. Without
	 * one, the "test" parameter, or else suitePath, is used unchanged for both fields.
	 */
	private void setPropertiesForNonDistributedRun(SuiteInfo suiteInfo) {
		if (suiteInfo.scriptsPathMaster() != null) {
			suiteInfo.setOrigScriptsPath(suiteInfo.scriptsPathMaster());
		}
		if (suiteInfo.origScriptsPath() != null) {
			String scriptsPath = Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath());
			suiteInfo.setOriginalSuitePath(Utils.concatPaths(scriptsPath, suiteInfo.suitePath()));
			String suitePath = Utils.concatPaths(scriptsPath, suiteInfo.suitePath());
			// windows fix
			suiteInfo.setSuitePath(suitePath.replace("\\", "/"));
		} else {
			String path = (suiteInfo.get("test") != null) ? suiteInfo.get("test") : suiteInfo.suitePath();
			suiteInfo.setOriginalSuitePath(path);
			suiteInfo.setSuitePath(path);
		}

		if (suiteInfo.origScriptsPath() != null) {
			String origPath = Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath());
			String javaDirPath = Utils.concatPaths(origPath, Configuration.getJavaDirName());
			suiteInfo.setJavaDirPath(javaDirPath);
		}
		suiteInfo.setFailedScriptsSuitePath();
		// Regex that matches any path containing "svn" or "copied".
		suiteInfo.setIgnorePattern(".*(svn|copied).*");

		suiteInfo.setIsNonDistributedRunS("true");
		suiteInfo.setDebugScriptsPath(suiteInfo.origScriptsPath());
		SahiGit.setGitInfo(suiteInfo);
	}

	/**
	 * Makes the suite path relative to the master's scripts directory and strips a leading
	 * copied-directory prefix. It then points suitePath into a fresh copy directory. With copied
	 * dir "temp/scripts/copied", "temp/scripts/copied/demo/a.suite" becomes "demo/a.suite", then
	 * "temp/scripts/copied/<millis>_<browserType>/demo/a.suite".
	 */
	private void setPropertiesForDistributedRun(SuiteInfo suiteInfo) {
		if (suiteInfo.copiedScriptsPath() == null) {
			suiteInfo.setCopiedScriptsPath(Master.COPIED_DIR);
		}

		String fullScriptsPath = Configuration.getAbsoluteUserPath(suiteInfo.scriptsPathMaster());
		String suitePath = Utils.isURL(suiteInfo.suitePath()) ? suiteInfo.suitePath() : Utils.getRelativePath(suiteInfo.suitePath(), fullScriptsPath);

		if (suitePath.indexOf(suiteInfo.copiedScriptsPath()) == 0) {
			// The +1 also drops the slash after the prefix.
			suitePath = suitePath.substring(suiteInfo.copiedScriptsPath().length() + 1);
		}
		// Must run before scriptsPathMaster overrides origScriptsPath below, because it records
		// the path under the sender's own scripts directory.
		if (suiteInfo.isDifferentMaster()) {
			suiteInfo.setOriginalPath(suiteInfo.origScriptsPath() + "/" + suitePath);
		}
		if (suiteInfo.scriptsPathMaster() != null) {
			suiteInfo.setOrigScriptsPath(suiteInfo.scriptsPathMaster());
		}

		if (suiteInfo.originalSuitePath() == null) {
			if (Utils.isURL(suitePath)) {
				suiteInfo.setOriginalSuitePath(suitePath);
			} else {
				suiteInfo.setOriginalSuitePath(suiteInfo.origScriptsPath() + "/" + suitePath);
			}
		}

		// Called while suitePath still holds the relative value, before it is redirected into the
		// copy directory.
		suiteInfo.setFailedScriptsSuitePath();
		suiteInfo.setCopiedScriptsPath(suiteInfo.copiedScriptsPath() + "/" + Utils.currentTimeMillisUnique() + "_"
				+ suiteInfo.browserType());
		if (!Utils.isURL(suitePath)) {
			suiteInfo.setSuitePath(suiteInfo.copiedScriptsPath() + "/" + suitePath);
		}
		suiteInfo.setIsNonDistributedRunS("false");
		String javaDirName = Configuration.getJavaDirName();
		if (suiteInfo.copiedScriptsPath() != null) {
			suiteInfo.setJavaDirPath(suiteInfo.copiedScriptsPath() + "/" + javaDirName + "/");
		}
		// Suites from a different master are debugged from the staging directory; otherwise from
		// the original scripts.
		String debugScriptsPath = suiteInfo.isDifferentMaster() ? Master.STAGING_DIR : suiteInfo.origScriptsPath();
		suiteInfo.setDebugScriptsPath(debugScriptsPath);
		SahiGit.setGitInfoForDifferentMaster(suiteInfo);
	}

	/**
	 * Load variant of the distributed setup that also relocates the noise script. Its copy
	 * directory is named by the unique time alone, without the browser type.
	 */
	private void setPropertiesForDistributedLoadRun(SuiteInfo suiteInfo) {
		if (suiteInfo.copiedScriptsPath() == null) {
			suiteInfo.setCopiedScriptsPath(Master.COPIED_DIR);
		}

		String fullScriptsPath = Configuration.getAbsoluteUserPath(suiteInfo.scriptsPathMaster());
		String relativeSuitePath = Utils.isURL(suiteInfo.suitePath()) ? suiteInfo.suitePath() : Utils.getRelativePath(suiteInfo.suitePath(), fullScriptsPath);

		if (relativeSuitePath.indexOf(suiteInfo.copiedScriptsPath()) == 0) {
			relativeSuitePath = relativeSuitePath.substring(suiteInfo.copiedScriptsPath().length() + 1);
		}

		if (suiteInfo.isDifferentMaster()) {
			suiteInfo.setOriginalPath(suiteInfo.origScriptsPath() + "/" + relativeSuitePath);
		}

		if (suiteInfo.scriptsPathMaster() != null) {
			suiteInfo.setOrigScriptsPath(suiteInfo.scriptsPathMaster());
		}

		// Unlike the relative path above, which only feeds setOriginalPath, the rest of this
		// method works from the raw suitePath and noisePath.
		String suitePath = suiteInfo.suitePath();
		String noisePath = suiteInfo.noiseInfo().noisePath();

		if (suitePath.indexOf(suiteInfo.copiedScriptsPath()) == 0) {
			suitePath = suitePath.substring(suiteInfo.copiedScriptsPath().length() + 1);
		}
		if (noisePath.indexOf(suiteInfo.copiedScriptsPath()) == 0) {
			noisePath = noisePath.substring(suiteInfo.copiedScriptsPath().length() + 1);
		}

		if (suiteInfo.originalSuitePath() == null) {
			String originalSuitePath = Utils.isURL(suitePath) ? suitePath : suiteInfo.origScriptsPath() + "/"
					+ suitePath;
			suiteInfo.setOriginalSuitePath(originalSuitePath);
		}

		suiteInfo.setCopiedScriptsPath(suiteInfo.copiedScriptsPath() + "/" + Utils.currentTimeMillisUnique());
		if (!Utils.isURL(suitePath)) {
			suiteInfo.setSuitePath(suiteInfo.copiedScriptsPath() + "/" + suitePath);
		}
		// Unlike originalSuitePath, the original noise path is always overwritten.
		String originalNoisePath = Utils.isURL(noisePath) ? noisePath : suiteInfo.origScriptsPath() + "/" + noisePath;
		suiteInfo.noiseInfo().setOriginalNoisePath(originalNoisePath);
		if (!Utils.isURL(noisePath)) {
			suiteInfo.noiseInfo().setNoisePath(suiteInfo.copiedScriptsPath() + "/" + noisePath);
		}
		String debugScriptsPath = suiteInfo.isDifferentMaster() ? Master.STAGING_DIR : suiteInfo.origScriptsPath();
		suiteInfo.setDebugScriptsPath(debugScriptsPath);
		SahiGit.setGitInfoForDifferentMaster(suiteInfo);
	}
	
}
