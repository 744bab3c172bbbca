/*
 * Serves node-side requests in a distributed test run. For each script request it picks a playback
 * type, runs the script asynchronously or synchronously, and stores the Result under its
 * launcherId. Later requests for status, stop, screenshots, code coverage and cleanup look that
 * Result up by launcherId. Two pieces of static state are shared by all requests: launcherResults,
 * keyed by launcherId, and suiteThreadCounters, keyed by suiteId, which is filled lazily and
 * emptied by stop or cleanup. The expected order is execute first, then polling and artifact
 * fetches, then clearResult or cleanup. getPlaybackTypes checks a "name:count" prerequisite list
 * against the node's modes, browsers, devices and tags.
 */
package in.co.torlevia.command;

import in.co.torlevia.android.AndroidDevicesLoader;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.AndroidType;
import in.co.torlevia.distributed.BrowserType;
import in.co.torlevia.distributed.GenericStartType;
import in.co.torlevia.distributed.IOSType;
import in.co.torlevia.distributed.JavaPlaybackType;
import in.co.torlevia.distributed.LauncherStartType;
import in.co.torlevia.distributed.PerformanceMonitor;
import in.co.torlevia.distributed.PlaybackType;
import in.co.torlevia.distributed.PlaybackTypeObject;
import in.co.torlevia.distributed.Result;
import in.co.torlevia.distributed.SAP_PlaybackType;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.distributed.SuiteThreadCounter;
import in.co.torlevia.distributed.WindowsPlaybackType;
import in.co.torlevia.ios.IOSDevicesLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.manage.ManageLibraries;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

import org.mozilla.javascript.NativeObject;

public class Worker {
	private static final Logger logger = Logger.getLogger(Worker.class.getName());
	/**
	 * Shared by every request thread, hence the synchronized wrapper. execute puts an entry here,
	 * replacing any earlier Result for the same launcherId, and only clearResult and cleanup
	 * remove entries.
	 */
	private static Map<String, Result> launcherResults = Collections.synchronizedMap(new HashMap<String, Result>());
	/**
	 * A plain HashMap that is read and written only through the two static synchronized methods
	 * below, which keep concurrent access consistent.
	 */
	private static Map<String, SuiteThreadCounter> suiteThreadCounters = new HashMap<String, SuiteThreadCounter>();
	
	public void setReporter(HttpRequest req) {
	}

	private static ReportDB getReportDB() {
		return ReportDB.getInstance();
	}

	/**
	 * Returns null when the browserType parameter is blank or missing. Otherwise it delegates the
	 * lookup by name, and every caller treats a null result as "not available".
	 */
	private BrowserType getAvailableBrowserType(HttpRequest request) {
		String browserTypeParam = request.getParameter("browserType");
		if (Utils.isBlankOrNull(browserTypeParam))
			return null;
		return BrowserTypesLoader.getAvailableBrowserType(browserTypeParam);
	}

	/**
	 * Does nothing at all when no browser type resolves from the request.
	 */
	public void killAll(HttpRequest request) {
		BrowserType browserType = getAvailableBrowserType(request);
		if (browserType != null) browserType.killAll();
	}

	/**
	 * The response body is "true" or "false". It is false both when the browser type is unknown,
	 * which is logged as severe, and when the start call itself reports failure.
	 */
	public HttpResponse startBrowserForSingleSession(HttpRequest request) {
		boolean success = false;
		BrowserType browserType = getAvailableBrowserType(request);
		if (browserType != null) {
			String singleSessionChildSessionId = request.getParameter("singleSessionChildSessionId");
			String baseUrl = request.getParameter("startURL");
			success = browserType.startBrowserForSingleSession(singleSessionChildSessionId, baseUrl);
		} else {
			logger.severe("Browser type " + request.getParameter("browserType") + " not available");
		}
		return new NoCacheHttpResponse(String.valueOf(success));
	}

	/**
	 * Browsers are killed only if the browser type resolves, but the suite's thread counter is
	 * dropped either way. The next request for the same suiteId therefore gets a freshly sized
	 * counter.
	 */
	public void stopBrowserForSingleSession(HttpRequest request) {
		BrowserType browserType = getAvailableBrowserType(request);
		if (browserType != null)
			browserType.killAllBrowsersForSingleSession(request.getParameter("singleSessionChildSessionId"));

		String suiteId = request.getParameter("suiteId");
		removeSuiteThreadCounter(suiteId);
	}

	/**
	 * Answers "false" when the browser type cannot be resolved, the same as when no browser is
	 * running.
	 */
	public HttpResponse isBrowserForSingleSessionRunning(HttpRequest request) {
		boolean launched = false;
		BrowserType browserType = getAvailableBrowserType(request);
		if (browserType != null) {
			launched = browserType.isBrowserForSingleSessionRunning(request.getParameter("singleSessionChildSessionId"));
		}
		return new NoCacheHttpResponse(String.valueOf(launched));
	}

	/**
	 * A null status means "run the script". Any status set before the run means "record a report
	 * row with that status and do not start playback".
	 */
	public HttpResponse execute(HttpRequest request) {
		Status status = null;
		String launcherId = request.getParameter("launcherId");
		SuiteInfo suiteInfo = SuiteInfo.load(request.getParameters());
		PlaybackType playbackType = null;
		// Single-session browser suites use either the current browser (LauncherStartType) or the
		// browser named in the request. All other runs share one GenericStartType per launcherId,
		// which is created and given its prerequisites only on first use.
		if ("BROWSER".equals(suiteInfo.startWith()) && suiteInfo.isSingleSession()) {
			playbackType = suiteInfo.launchInCurrentBrowser() ? LauncherStartType.getInstance() : getAvailableBrowserType(request);
			if (playbackType == null) {
				status = Status.NOT_SUPPORTED;
			}
		} else {
			playbackType = GenericStartType.getInstance(launcherId);
			if (playbackType == null) {
				// getPlaybackTypes throws when any prerequisite cannot be met. That exception, or
				// a failure in createInstance, is turned into NOT_SUPPORTED here.
				try {
					playbackType = GenericStartType.createInstance(launcherId);
					List<PlaybackTypeObject> playbackTypes = getPlaybackTypes(request);
					((GenericStartType) playbackType).setPlaybackTypes(playbackTypes);
				} catch (Exception e) {
					status = Status.NOT_SUPPORTED;
				}
			}
		}
		String proxyId = request.getParameter("proxyId");
		String host = request.getParameter("host");
		String port = request.getParameter("port");
		String load = request.getParameter("load");
		String nodeReportId = request.getParameter("nodeReportId");
		// Boolean.valueOf yields false for null and for any text other than "true"
		// (case-insensitive).
		boolean isNoise = Boolean.valueOf(request.getParameter("isNoise"));

		String browserName = request.getParameter("browserType");

		String scriptPathRel2Suite = request.getParameter("scriptPathRel2Suite");
		String scriptPath = request.getParameter("scriptPath");
		String startURL = request.getParameter("startURL");
		String scriptArgs = request.getParameter("scriptArgs");
		String scriptTags = request.getParameter("scriptTags");
		String toBeSkipped = request.getParameter("toBeSkipped");
		String isTimedOut = request.getParameter("isTimedOut");
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so both
		// retry counters are required parameters.
		int abortedRetryPending = Integer.parseInt(request.getParameter("abortedRetryPending"));
		int failureRetryPending = Integer.parseInt(request.getParameter("failureRetryPending"));
		String suiteId2 = request.getParameter("suiteId2");
		
		ScriptInfo scriptInfo = new ScriptInfo(scriptPathRel2Suite, scriptPath, startURL, launcherId, proxyId, Utils.stringToMap(scriptArgs), scriptTags, suiteId2);
		scriptInfo.setWorker(true);
		scriptInfo.setIsNoise(isNoise);
		scriptInfo.setWorkerInfo(host, port, load, nodeReportId);
		scriptInfo.setAbortedRetryPending(abortedRetryPending);
		scriptInfo.setFailureRetryPending(failureRetryPending);
		scriptInfo.setBrowserName(browserName);
		String scriptDir = getScriptDir(request, suiteInfo);
		scriptInfo.setScriptDirPath(scriptDir);
		Result result = null;
		// Skipping takes precedence over every other status: an unsupported script that is marked
		// toBeSkipped is recorded as SKIPPED. A NOT_SUPPORTED script returns at once, with no
		// report row and no launcherResults entry. The timeout status is applied only to scripts
		// that are supported and not skipped.
		if (toBeSkipped != null && toBeSkipped.equals("toBeSkipped")) {
			scriptInfo.setStatus(Status.SKIPPED);
			status = Status.SKIPPED;
		} else {
			if (status == Status.NOT_SUPPORTED) {
				scriptInfo.setStatus(Status.NOT_SUPPORTED);
				return new NoCacheHttpResponse(status.toString());
			} else if (isTimedOut != null && isTimedOut.equals("true")) {
				status = Status.ABORTED_TIMEOUT;
			}
		}
		// For a preset status, the report row is written directly and a Result is built by hand.
		// This lets later getStatus calls for this launcherId see the status even though playback
		// never started.
		if (status != null) {
			Report report = new Report(scriptInfo, suiteInfo);
			report.addScriptReportToDBWithStatus(status);
			result = new Result();
			result.setSuiteReportId(suiteInfo.suiteReportId());
			result.setScriptReportId(scriptInfo.getScriptReportId());
			result.setStatus(status);
		} else {
			// Only this branch actually starts playback. The thread counter is shared by every
			// script of the same suite.
			result = playbackType.executeAsync(scriptInfo, suiteInfo, getSuiteThreadCounter(suiteInfo));
			status = result.getStatus();
		}
		
		// Stored under launcherId for later calls. Because of the early return above,
		// NOT_SUPPORTED results are never stored.
		launcherResults.put(launcherId, result);
		// Example: with status INITIAL and script report id 42, the body is the status text, then
		// the worker delimiter, then "42". Every other status is sent without an id.
		if (status == Status.INITIAL)
			return new NoCacheHttpResponse(status.toString() + "__SAHIWORKERDELIMITER__" + scriptInfo.getScriptReportId());
		else
			return new NoCacheHttpResponse(status.toString());
	}

	/**
	 * Non-distributed runs use origScriptsPath as given. Distributed runs replace it with
	 * copiedScriptsPath placed under the user data dir; for example, "abc" becomes
	 * "<userDataDir>/abc" in OS-independent form. A blank result falls back to the configured
	 * scripts directory.
	 */
	private String getScriptDir(HttpRequest request, SuiteInfo suiteInfo) {
		String scriptDir = request.getParameter("origScriptsPath");
		if (!suiteInfo.isNonDistributedRun()) {
			scriptDir = Utils.makePathOSIndependent(Configuration.getUserDataDir() + "/" + request.getParameter("copiedScriptsPath"));
		}
		if (Utils.isBlankOrNull(scriptDir)) {
			// Fall back to the default scripts directory.
			scriptDir = Configuration.getAbsoluteUserPath("scripts");
		}
		return scriptDir;
	}

	/**
	 * BROWSER, ANDROID and IOS modes need a non-null value, and the device modes also need the
	 * device to be found. WINDOWS, JAVA and SAP ignore the value. The method returns null for an
	 * unknown mode, a missing value or too many instances; for example, instances 3 against a
	 * capacity of 2 gives null, and getPlaybackTypes turns that into NOT_SUPPORTED.
	 */
	private PlaybackType getPlaybackType(String mode, String value, int instances)
			throws Exception {
		PlaybackType playbackType = null;
		if ("BROWSER".equals(mode) && value != null) {
			playbackType = BrowserTypesLoader.getAvailableBrowserType(value);
		} else if (("ANDROID".equals(mode) || "ANDROID_BROWSER".equals(mode)) && value != null &&
				isAndroidDeviceAvailable(value)) {
			playbackType = AndroidType.getInstance(value, true);
		} else if (("IOS".equals(mode) || "IOS_BROWSER".equals(mode)) && value != null &&
				isIOSDeviceAvailable(value)) {
			playbackType = IOSType.getInstance(value, true);
		} else if ("WINDOWS".equals(mode)) {
			playbackType = WindowsPlaybackType.getInstance();
		} else if ("JAVA".equals(mode) || "JAVA_APPLET".equals(mode)) {
			playbackType = JavaPlaybackType.getInstance();
		} else if ("SAP".equals(mode)) {
			playbackType = SAP_PlaybackType.getInstance();
		}
		if (playbackType != null && instances <= playbackType.getCapacity()) {
			return playbackType;
		}
		return null;
	}

	// Looks up iOS devices through reflection, so the iOS loader class is only loaded when called.
	private boolean xisIOSDeviceAvailable(String iOSDevice) {
		try {
			Class<?> clazz = Class.forName("in.co.torlevia.ios.IOSDevicesLoader");
			Class<?>[] argClasses = {String.class, Boolean.class};
			Object[] argValues = {iOSDevice, true};
			List<?> list = (List<?>)Utils.invokeStaticMethod(clazz, "getIOSDevicesList", argClasses, argValues);
			return list.size() > 0;
		} catch(Exception e){
			logger.warning(Utils.getStackTraceString(e));
			return false;
		}
	}

	

	/**
	 * True when the loader lists at least one device for the given value.
	 */
	private boolean isAndroidDeviceAvailable(String androidDevice) {
		List<?> list = AndroidDevicesLoader.getAndroidDevicesList(androidDevice, true);
		return list.size() > 0;
	}
	/**
	 * Polls up to 10 times and sleeps 1000 ms after each empty answer. An absent device therefore
	 * costs about ten seconds before false is returned, while a device that is present returns on
	 * the first successful poll.
	 */
	private boolean isIOSDeviceAvailable(String iOSDevice) {
		for (int i = 0; i < 10; i++) {
			List<?> list = IOSDevicesLoader.getIOSDevicesList(iOSDevice, true);
			if (list.size() > 0) return true;
			Utils.sleep(1000);
		}
		return false;
	}
	
	/**
	 * Synchronous variant: the script runs to completion before the response is sent, and isNoise
	 * is fixed to false. No Result is stored in launcherResults, so the launcherId-based calls
	 * below cannot find this run.
	 */
	public HttpResponse executeTestInSingleSession(HttpRequest request) {
		BrowserType browserType = getAvailableBrowserType(request);

		String launcherId = request.getParameter("launcherId");
		String proxyId = request.getParameter("proxyId");
		String host = request.getParameter("host");
		String port = request.getParameter("port");
		String load = request.getParameter("load");
		SuiteInfo suiteInfo = SuiteInfo.load(request.getParameters());

		Status status;
		if (browserType == null) {
			status = Status.NOT_SUPPORTED;
		} else {
			String scriptPathRel2Suite = request.getParameter("scriptPathRel2Suite");
			String scriptPath = request.getParameter("scriptPath");
			String startURL = request.getParameter("startURL");
			String scriptArgs = request.getParameter("scriptArgs");
			String scriptTags = request.getParameter("scriptTags");
			String suiteId2 = request.getParameter("suiteId2");
			String nodeReportId = request.getParameter("nodeReportId");
			
			ScriptInfo scriptInfo = new ScriptInfo(scriptPathRel2Suite, scriptPath, startURL, launcherId, proxyId,  Utils.stringToMap(scriptArgs), scriptTags, suiteId2);
			scriptInfo.setBrowserName(browserType.name());
			scriptInfo.setWorker(true);
			scriptInfo.setIsNoise(false);
			scriptInfo.setWorkerInfo(host, port, load, nodeReportId);
			Result result = browserType.executeSync(scriptInfo, suiteInfo, getSuiteThreadCounter(suiteInfo));
			status = result.getStatus();
		}
		return new NoCacheHttpResponse(status.toString());
	}
	
	/**
	 * Creates one counter per suiteId, sized by suiteInfo.threads(), the first time that suite is
	 * seen. Later calls with the same suiteId reuse that counter even if they carry a different
	 * thread count. Synchronization keeps two concurrent first requests from creating two
	 * counters.
	 */
	private static synchronized SuiteThreadCounter getSuiteThreadCounter(SuiteInfo suiteInfo) {
		if (!suiteThreadCounters.containsKey(suiteInfo.suiteId())) {
			suiteThreadCounters.put(suiteInfo.suiteId(), new SuiteThreadCounter(suiteInfo.suiteId(), suiteInfo.threads()));
		}
		return suiteThreadCounters.get(suiteInfo.suiteId());
	}
	
	/**
	 * Does nothing for a suiteId that has no counter.
	 */
	private static synchronized void removeSuiteThreadCounter(String suiteId) {
		if (suiteThreadCounters.containsKey(suiteId)) {
			suiteThreadCounters.remove(suiteId);
		}
	}

	
	/**
	 * Acts only when a Result exists and is neither INTERNAL_RETRY nor done. The flag passed to
	 * launcher.stop is false only when timedOut is exactly "true".
	 */
	public void stop(HttpRequest request) {
		String launcherId = request.getParameter("launcherId");
		Result result = launcherResults.get(launcherId);
		if (result != null) {
			if ((result.getStatus() != Status.INTERNAL_RETRY) && !result.getStatus().isDone()) {
				Session session = Session.getInstance(result.getSessionId());
				TestLauncher launcher = session.getTestLauncher();
				String isTimedOut = request.getParameter("timedOut");
				if(isTimedOut!=null && isTimedOut.equals("true")){
					launcher.stop(session,false);
				}else{
					launcher.stop(session,true);
				}
			}
			
		}
	}
	
	/**
	 * Response layout: the status, the delimiter plus a space, zero or more query texts each
	 * followed by the query marker, the delimiter plus a space again, and finally the last log id
	 * sent. An unknown launcherId reports ERROR.
	 */
	public HttpResponse getStatus(HttpRequest request) {
		String launcherId = request.getParameter("launcherId");
		String lastLogId = request.getParameter("lastLogId");
		Result result = launcherResults.get(launcherId);
		Status status;
		if (result == null) {
			status = Status.ERROR;
		} else {
			status = result.getStatus();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(status.toString());
		sb.append("__SAHIWORKERDELIMITER__ ");
		String newLastId = lastLogId;
		try {
			// Only numeric ids are put into the query
			String lastLogIdSql = (lastLogId != null && lastLogId.matches("-?\\d+")) ? lastLogId : "null";
			// The loop starts at index 1, so row 0 of the returned list is never emitted.
			// newLastId moves to the id of the last row emitted; for example, lastLogId 10 with
			// rows 11 and 12 ends the response with 12, and the next poll then asks for ids above
			// 12.
			ArrayList<ArrayList<String>> list = getReportDB().selectAs2DList("select id, sqlquery from QUERYLOG where  id > " + lastLogIdSql + " and launcherId=" + SQLUtils.sqlString(launcherId) + " order by id ASC");
			for (int i = 1; i < list.size(); i++) {
				ArrayList<String> row = list.get(i);
				sb.append(row.get(1));
				sb.append("__SAHIQUERY__");
				newLastId = row.get(0);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			logger.info("Worker getStatus failed for launcherId: " + launcherId + " & Script ReportID: " + (result == null ? null : result.getScriptReportId()) + ", due to: " + e.getMessage());
			// If the log query fails while the status is already done, the body is rebuilt to say
			// INITIAL and keeps the old lastLogId. A finished status is therefore never reported
			// along with logs that could not be read, and the next poll starts again from the same
			// id.
			if (status.isDone()) {
				sb = new StringBuilder();
				sb.append(Status.INITIAL.toString());
				sb.append("__SAHIWORKERDELIMITER__ ");
				newLastId = lastLogId;
			}
		}
		sb.append("__SAHIWORKERDELIMITER__ ");
		sb.append(newLastId);
		return new NoCacheHttpResponse(sb.toString());
	}

	/**
	 * Always answers SUCCESS, even when no Result existed for the launcherId.
	 */
	public HttpResponse clearResult(HttpRequest request) {
		String launcherId = request.getParameter("launcherId");
		clearResult(launcherId);
		return new NoCacheHttpResponse("SUCCESS");
	}

	private void clearResult(String launcherId) {
		launcherResults.remove(launcherId);
	}

	public HttpResponse runDiagnostics(HttpRequest request) {
		return new NoCacheHttpResponse("");
	}

	/**
	 * Each screenshot entry is a comma-separated list of file names. Empty names, repeated paths
	 * and files missing from the images dir are dropped. The remaining files are zipped to
	 * "<launcherId>.zip" in the images dir, and that zip is read into memory and deleted before
	 * the bytes are returned.
	 */
	public HttpResponse getSnapshotImages(HttpRequest request) {
		String launcherId = request.getParameter("launcherId");
		Result result = launcherResults.get(launcherId);
		List<String> screenShots = result.getScreenShots();
		if (screenShots == null || screenShots.size() == 0) return new SimpleHttpResponse(new byte[0]);
		ArrayList<String> screenShotPaths = new ArrayList<String>();
		for (String image : screenShots) {
			String[] images = image.split(",");
			for (int i = 0; i < images.length; i++) {
				String singleImage = images[i];
				if (!"".equals(singleImage)) {
					String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), singleImage));
					if (!screenShotPaths.contains(filePath) && new File(filePath).exists()) {
						screenShotPaths.add(filePath);
					}
				}
			}
		}
		String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), launcherId + ".zip");
		new ZipUtils().zip(screenShotPaths, Utils.makePathOSIndependent(Configuration.getImagesDir()), outputZipFilePath);
		byte[] bytes = Utils.readFile(outputZipFilePath);
		Utils.deleteFile(outputZipFilePath);
		return new SimpleHttpResponse(bytes);
	}
	
	/**
	 * Picks images by a 1-based, inclusive index that counts only non-empty names across all
	 * entries. Example: entries "a,b" and "c" with from 2 and to 3 give imageIx 1 for a (skipped),
	 * 2 for b (taken) and 3 for c (taken).
	 */
	public HttpResponse getSnapShotImagesInBatches(HttpRequest request) {
		String launcherId = request.getParameter("launcherId");
		int imageBatchFromIx = Integer.parseInt(request.getParameter("imageBatchFromIx"));
		int imageBatchToIx = Integer.parseInt(request.getParameter("imageBatchToIx"));
		Result result = launcherResults.get(launcherId);
		List<String> screenShots = result.getScreenShots();
		if (screenShots == null || screenShots.size() == 0) return new SimpleHttpResponse(new byte[0]);
		ArrayList<String> screenShotPaths = new ArrayList<String>();
		int imageIx = 0;
		for (int i = 0; i < screenShots.size(); i++) {
			String image = screenShots.get(i);
			String[] images = image.split(",");
			for (int j = 0; j < images.length; j++) {
				String singleImage = images[j];
				if (!"".equals(singleImage)) {
					if (++imageIx >= imageBatchFromIx) {
						// This break leaves only the inner loop. In each later entry the first
						// name pushes imageIx past the limit again, so nothing more is added.
						if(imageIx > imageBatchToIx) break;
						String filePath = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), singleImage));
						if (!screenShotPaths.contains(filePath) && new File(filePath).exists()) {
							screenShotPaths.add(filePath);
						}
					}
				}
			}
		}
		
		// Unlike the unbatched method, a range that selects nothing on disk returns an empty body
		// without creating a zip.
		if (screenShotPaths.size() == 0) return new SimpleHttpResponse(new byte[0]);
		String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), launcherId + ".zip");
		new ZipUtils().zip(screenShotPaths, Utils.makePathOSIndependent(Configuration.getImagesDir()), outputZipFilePath);
		byte[] bytes = Utils.readFile(outputZipFilePath);
		Utils.deleteFile(outputZipFilePath);
		return new SimpleHttpResponse(bytes);
	}


	public HttpResponse getJSCodeCoverage(HttpRequest request) {
		// Only the exact text "true" enables the extra prefix-matched data files in
		// getCodeCoverage.
		boolean isSahiScript = "true".equals(request.getParameter("isSahiScript"));
		return getCodeCoverage(request, isSahiScript);
	}

	/**
	 * Gathers the coverage data files for the launcher's Result and zips them with the metadata
	 * they reference. Any exception returns an empty body and logs the file and content being
	 * processed at the time.
	 */
	private HttpResponse getCodeCoverage(HttpRequest request, final boolean isSahiScript) {
		String currentFilename = null;
		String currentCdata = null;
		try {
			String launcherId = request.getParameter("launcherId");
			Result result = launcherResults.get(launcherId);
			final String suiteReportId = result.getSuiteReportId();
			final String scriptReportId = result.getScriptReportId();
			// An empty body is returned only when both report ids are blank; one blank id still
			// leads to a file search.
			if (Utils.isBlankOrNull(suiteReportId) && Utils.isBlankOrNull(scriptReportId)) return new SimpleHttpResponse(new byte[0]);

			List<File> files = new ArrayList<File>();
			if (isSahiScript) {
				File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript), "data"));
				// Matches files named "<suiteReportId>_<scriptReportId>_" followed by anything,
				// which is distinct from the single ".txt" file checked below.
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(suiteReportId + "_" + scriptReportId + "_");
					}
				};
				// File.listFiles returns null when the directory does not exist or cannot be read,
				// hence the null check.
				File[] filteredFileAr = ccDir.listFiles(filter);
				if (filteredFileAr != null && filteredFileAr.length > 0){
					List<File> filteredFiles = Arrays.asList(filteredFileAr);
					if (filteredFiles != null && filteredFiles.size() > 0) files.addAll(filteredFiles);
				}
			}

			String codeCoverageDataPath = Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript),
					"data" + "/" +
							suiteReportId + "_" + scriptReportId + ".txt");
			File codeCoverageData = new File(codeCoverageDataPath);
			if (codeCoverageData.exists()) files.add(codeCoverageData);
			if (files.size() == 0) return new SimpleHttpResponse(new byte[0]);

			// The temporary folder is named per script report id; for example, id 42 gives
			// "temp42" under the coverage dir.
			String tempDestination = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript),
					"temp" + scriptReportId));
			Utils.createDirectory(tempDestination);

			for (File file : files) {
				String ccData = Utils.readFileAsString(file);
				currentFilename = file.getAbsolutePath();
				// Kept outside the try block so the catch can log which file and content were
				// being handled.
				currentCdata = ccData;
				// Each data file must parse as a JSON object whose keys are file hashes. For each
				// hash, the directory "metadata/<hash>" is copied into the temporary folder next
				// to the copied data file.
				NativeObject no = (NativeObject) RhinoJS.parseJSON(ccData);
				Set<Object> fileHashes = no.keySet();
				for (Object key : fileHashes) {
					String fileHash = key.toString();
					String metadataDir = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript),
							"metadata/" + fileHash));
					FileUtils.copyDir(metadataDir, Utils.concatPaths(tempDestination, "metadata/" + fileHash));
				}
				FileUtils.copyFile(file.getAbsolutePath(), Utils.concatPaths(tempDestination, "data/" + file.getName()));
			}
			
			String outputZipFilePath = Utils.concatPaths(tempDestination, "codecoverage.zip");
			// The zip is written inside the folder it packs. The bytes are read before deleteDir
			// removes the whole temporary folder, zip included.
			new ZipUtils().zip(tempDestination, null, outputZipFilePath);
			byte[] bytes = Utils.readFile(outputZipFilePath);
			Utils.deleteDir(tempDestination);

			return new SimpleHttpResponse(bytes);
		} catch (Exception e) {
			logger.warning("getCodeCoverage failed for file, "+ currentFilename + " with ccdata:" + currentCdata );
			logger.warning(Utils.getStackTraceString(e));
			return new SimpleHttpResponse(new byte[0]);
		}
	}

	/**
	 * Does nothing unless the browser type resolves and a Result exists for the launcherId.
	 * Otherwise it drops the suite counter, kills single-session browsers using the Result's
	 * session id, and clears the Result.
	 */
	public void cleanup(HttpRequest request) {
		BrowserType browserType = getAvailableBrowserType(request);
		if (browserType != null) {
			String launcherId = request.getParameter("launcherId");
			String suiteId = request.getParameter("suiteId");
			boolean isSingleSession = "true".equals(request.getParameter("isSingleSession"));
			Result result = launcherResults.get(launcherId);
			if (result != null) {
				removeSuiteThreadCounter(suiteId);
				if (isSingleSession) {
					browserType.killAllBrowsersForSingleSession(result.getSessionId());
				}
				clearResult(launcherId);
			}
		}
	}

	/**
	 * Turns the prerequisite list into playback types and throws "NOT_SUPPORTED" on the first one
	 * the node cannot meet. Example: "b1:2,android:1" with androidDevice d1 gives BROWSER b1 with
	 * 2 instances and ANDROID d1 with 1, provided b1 is an available browser.
	 */
	public List<PlaybackTypeObject> getPlaybackTypes(HttpRequest request) throws Exception {
		String prerequisitesStr = request.getParameter("prerequisites");
		ArrayList<String> availableModes = getAvailableModes();
		String browserType = request.getParameter("browserType");
		String androidDevice = request.getParameter("androidDevice");
		String iOSDevice = request.getParameter("iOSDevice");
		Map<String, String> paramsMap = new HashMap<String, String>();
		if (!Utils.isBlankOrNull(browserType)) paramsMap.put("BROWSER", browserType);
		if (!Utils.isBlankOrNull(androidDevice)) paramsMap.put("ANDROID", androidDevice);
		// The same device value serves both the plain and the _BROWSER variant of the Android
		// mode, and likewise of the iOS mode below.
		if (!Utils.isBlankOrNull(androidDevice)) paramsMap.put("ANDROID_BROWSER", androidDevice);
		if (!Utils.isBlankOrNull(iOSDevice)) paramsMap.put("IOS", iOSDevice);
		if (!Utils.isBlankOrNull(iOSDevice)) paramsMap.put("IOS_BROWSER", iOSDevice);
		Map<String, Map<String, Integer>> prerequisites = getPrerequisites(prerequisitesStr, paramsMap);
		Set<String> prerequisitesSet = prerequisites.keySet();
		// A mode missing from the configured available modes rejects the whole request before any
		// device lookup or capacity check.
		boolean supported = areModesSupported(prerequisitesSet, availableModes);
		if (!supported) {
			throw new Exception("NOT_SUPPORTED");
		}
		List<PlaybackTypeObject> playbackTypes = new ArrayList<PlaybackTypeObject>();
		for (String prerequisite : prerequisitesSet) {
			Map<String, Integer> map = prerequisites.get(prerequisite);
			Set<String> keys = map.keySet();
			for (String value : keys) {
				int instances = map.get(value).intValue();
				// GENERIC entries need no playback type. TAG entries only require a matching node
				// tag and add nothing to the returned list.
				if ("GENERIC".equals(prerequisite)) {
					continue;
				} else if ("TAG".equals(prerequisite)) {
					if (!hasNodeTag(value)) {
						throw new Exception("NOT_SUPPORTED");
					}
					continue;
				}
				PlaybackType playbackType = getPlaybackType(prerequisite, value, instances);
				if (playbackType == null) {
					throw new Exception("NOT_SUPPORTED");
				}
				PlaybackTypeObject obj = new PlaybackTypeObject(prerequisite, instances, playbackType);
				playbackTypes.add(obj);
			}
		}
		return playbackTypes;
	}

	/**
	 * Compares tags case-insensitively by lowercasing both sides.
	 */
	private boolean hasNodeTag(String tag) {
		List<String> nodeTags = Configuration.getNodeTags();
		for (String str : nodeTags) {
			if (tag.toLowerCase().equals(str.toLowerCase())) return true;
		}
		return false;
	}

	/**
	 * Protected, so subclasses can supply a different mode list.
	 */
	protected ArrayList<String> getAvailableModes() {
		ArrayList<String> availableModes = Configuration.getAvailableModes();
		return availableModes;
	}

	/**
	 * TAG is always accepted, and an empty mode set yields true.
	 */
	boolean areModesSupported(Set<String> modes, ArrayList<String> availableModes) {
		boolean support = true;
		Iterator<String> iterator = modes.iterator();
		while (iterator.hasNext()) {
			String mode = iterator.next();
			if (!("TAG".equals(mode)) && !availableModes.contains(mode)) {
				support = false;
				break;
			}
		}
		return support;
	}
	
	/**
	 * Splits on commas, skips empty pieces and reads each piece as "name:count". A known browser
	 * name becomes BROWSER with the name as its value. A name found in all modes,
	 * case-insensitively, becomes that mode in upper case with its value from startParams, which
	 * may be null. Anything else becomes TAG with the name as its value. A piece without ":"
	 * throws ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException.
	 */
	Map<String, Map<String, Integer>> getPrerequisites(String prerequisitesStr, Map<String, String> startParams) {
		Map<String, Map<String, Integer>> map = new HashMap<String, Map<String, Integer>>();
		ArrayList<String> allModes = Configuration.getAllModes();
		List<String> availableBrowsers = getAvailableBrowsers();
		String[] prerequisites = prerequisitesStr.split(",");
		for (int i = 0; i < prerequisites.length; i++) {
			String prerequisite = prerequisites[i];
			if (!"".equals(prerequisite)) {
				String mode = prerequisite.split(":")[0];
				int instance = Integer.parseInt(prerequisite.split(":")[1]); 
				String modeValue; 
				if (availableBrowsers.contains(mode)) {
					modeValue = mode;
					mode = "BROWSER"; 
				} else if (allModes.contains(mode.toUpperCase())) {
					mode = mode.toUpperCase();
					modeValue = startParams.get(mode);
				} else {
					modeValue = mode;
					mode = "TAG";
				}
				Map<String, Integer> map2 = map.get(mode);
				// Values of the same mode merge into one inner map. A repeated mode and value
				// keeps the last count; for example, "b1:1,b1:3" leaves b1 mapped to 3.
				if (map2 == null) map2 = new HashMap<String, Integer>();
				map2.put(modeValue, instance);
				map.put(mode, map2);
			}
		}
		return map;
	}

	protected List<String> getAvailableBrowsers() {
		return BrowserTypesLoader.getAvailableBrowsers();
	}

	public void copyAndRestartNode(HttpRequest request) {
		String support = request.getParameter("isSupport");
		// isSupport is true only for the exact text "true".
		boolean isSupport = (support != null && "true".equals(support)) ? true : false;
		ManageLibraries.copyAndRestartNode(isSupport);
	}

	/**
	 * Returns an empty body when CPU monitoring is disabled or startTime is missing or not
	 * numeric; the parse failure is logged at info level.
	 */
	public HttpResponse getMonitorData(HttpRequest request) {
		String result = "";
		if(Configuration.isCPUMonitoringEnabled()) {
			String startTime = request.getParameter("startTime");
			try {
				result = PerformanceMonitor.getInstance().getCPUMonitorData(Long.parseLong(startTime));
			} catch(Exception e) {
				logger.info("Could not determine Start time: "+ startTime);
			}
		}
		return new NoCacheHttpResponse(result);
	}

	public HttpResponse getNodeInfo(HttpRequest request) {
		boolean isSuiteLevelAutoThreadEnabled = "true".equals(request.getParameter("isSuiteLevelAutoThreadEnabled"));
		int cpuThreshold = Configuration.getThresholdCpuUsageForInstanceLaunch();
		String[] version = Configuration.getVersionAndId();
		// The disabled message is used only when both the suite-level flag and the global
		// auto-thread setting are off. Otherwise the configured CPU threshold is reported as a
		// number.
		String cpu = (!isSuiteLevelAutoThreadEnabled && !Configuration.isAutoThreadEnabled()) ? "Auto Thread is disabled" : "" + cpuThreshold;
		String response = "cpuThreshold=" + cpu +
				";sahi=" + version[0].trim() + ";version=" + version[1] + ";";
		return new NoCacheHttpResponse(response);
	}

	/**
	 * A missing or non-numeric startTime throws NumberFormatException before any files are read.
	 */
	public HttpResponse getNodeLogs(HttpRequest request) {
		byte[] bytes = null;
		String ignorePattern = ".*(svn|copied).*";

		Long startTime = Long.parseLong(request.getParameter("startTime"));

		File logsFolder = new File(Configuration.getLogsRoot());

		ArrayList<String> paths = new ArrayList<String>();
		// Only top-level files modified after startTime are picked; subdirectories are skipped.
		// startTime is compared directly with File.lastModified, which is in epoch milliseconds.
		for(File logFiles : logsFolder.listFiles()) {
			if(!logFiles.isDirectory() && logFiles.lastModified() > startTime) paths.add(logFiles.getAbsolutePath());
		}

		if(!paths.isEmpty()) {
			String zipFilePath = Utils.concatPaths(logsFolder.getAbsolutePath(), "allLogs.zip");
			// The picked paths are zipped into "allLogs.zip" inside the logs folder, with the
			// ignore pattern passed to the zip helper. The zip is read and then deleted.
			ZipUtils.doNotRestrictZipForZipFiePath(logsFolder.getAbsolutePath(), ignorePattern, zipFilePath, paths);
			bytes = Utils.readFile(zipFilePath);
			Utils.deleteFile(zipFilePath);
			return new SimpleHttpResponse(bytes);
		} else {
			// When no log file is newer than startTime, the answer is an empty no-cache text
			// response rather than zip bytes.
			return new NoCacheHttpResponse("");
		}
	}

}
