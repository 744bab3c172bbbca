/*
 * Runs one suite of test scripts across a list of remote nodes and keeps its report tables up to
 * date. execute loads the launchers through DSuiteLoader and hands each one to a node in rotation,
 * honouring script depends and sequential mode. A monitor thread polls launcher statuses every two
 * seconds, re-dispatches retries and enforces the suite deadline, and execute blocks on it before
 * building the final report. The final report is assembled from grouped SCRIPTREPORTS and
 * TESTCASEREPORTS queries, and execute then rewrites the failed-scripts suite and cleans up copies
 * and logs on the nodes. The nodes list, the killed and isTimedOut flags and skippedScripts are
 * shared by the dispatch loop, the monitor, the sync thread and timer tasks. startSingleSession,
 * executeTestInSingleSession and stopSingleSession or killSingleSession form a separate entry path
 * that reuses the same reporting.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.command.JSCodeCoverage;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.report.ReportHelper2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.SuiteLoader;
import net.sf.torlevia.test.SuiteSummary;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.ForbiddenException;
import net.sf.torlevia.util.TriggerEmailTimer;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DSuiteRunner {
	private static final Logger logger = Logger.getLogger(DSuiteRunner.class.getName());
	/**
	 * Status names used as keys into the count maps built from SCRIPTSTATUS and TCSTATUS columns
	 * and inside SQL IN lists; they must match the stored status strings exactly.
	 */
	private final String SKIPPED = "SKIPPED";
	private final String ABORTED = "ABORTED";
	private final String SUCCESS  = "SUCCESS";
	private final String FAILURE = "FAILURE";
	private final String ERROR = "ERROR";
	private final String CONFIG_DEST_FOLDER  = "temp/config";
	private final String SAHI_ = "sahi_";
	/**
	 * Key in a launcher's timeout map for the script's own time limit; manageTimeOuts skips it and
	 * addTimeOutForCurrentScript measures it from the moment a node accepts the script.
	 */
	private static final String CURRENT = "current";
	/**
	 * Script id to launcher, filled only during execute's first pass; getCurrentStatusOfScript
	 * treats any id missing here as already SUCCESS, so a depend on a script listed later in the
	 * suite is satisfied at once.
	 */
	protected Map<String, DTestLauncher> dependsInfo = new HashMap<String, DTestLauncher>();
	protected List<DTestLauncher> scripts;
	/**
	 * Launchers whose depends were still running; execute sweeps them again every second, and
	 * executeOnAnyNode also appends GENERIC scripts that a node asked to re-execute.
	 */
	protected List<DTestLauncher> skippedScripts = new ArrayList<DTestLauncher>();
	protected HashMap<DTestLauncher, Boolean> reportedScripts = new HashMap<DTestLauncher, Boolean>();
	/**
	 * Additions happen under nodesAccessLock; loops that may run while nodes are being added
	 * iterate over cloneNodes instead. Index 0 is used as the master for single sessions and local
	 * CPU data.
	 */
	protected ArrayList<DNode> nodes = new ArrayList<DNode>();
	protected Status suiteStatus = Status.INITIAL;
	protected SuiteSummary suiteSummary = new SuiteSummary();
	protected SuiteInfo suiteInfo;
	private Map<String, Map<String, String>> jsToArgsMap;
	protected TriggerEmailTimer triggerEmail;
	private boolean killed;
	protected boolean logsWritten = false;
	protected ArrayList<String> zipPaths = new ArrayList<String>();
	protected ArrayList<String> autoHealZipPaths = new ArrayList<String>();
	/**
	 * Position in the node list where the next dispatch starts when rotating; set to one past the
	 * accepting node and reset to 0 after a pass in which no node accepted.
	 */
	protected int nextNodeIndex = 0;
	protected boolean runScriptsInRotation = true;
	/**
	 * When true, scripts are copied to nodes through DSync, unsynced nodes are retried
	 * periodically and cleanup deletes the copies again.
	 */
	private boolean syncNodes = false;
	/**
	 * Cleared by syncToMaster; cleanup then removes the master's own copied scripts or, in debug
	 * mode, copies the master logs.
	 */
	protected boolean masterIsNode = true;
	private boolean stoppedSyncing = false;
	/**
	 * Held both around the killed check plus dispatch in executeOnAnyNode and while kill sets the
	 * flag, so a kill cannot land between the check and the start of a script.
	 */
	private Object executeLock = new Object();
	private Object nodeRegistrationLock = new Object();
	private boolean readyForNodeRegistration = false;
	private Object nodesAccessLock = new Object();
	protected static Object stagingCopyLock= new Object();
	/**
	 * Replaced on every delayed update, so only the most recently scheduled report update runs.
	 */
	private Timer suiteReportUpdateTimer = new Timer();
	private List<String> messages = Collections
			.synchronizedList(new ArrayList<String>()); // keeps messages to send
														// to UI.
	private boolean updateCount = false;
	private Properties emailProps = null;
	/**
	 * The first entry for a suite id wins; later scripts from the same suite reuse it, so their
	 * deadlines share one origin.
	 */
	protected Map<String, Long> startTimes = new HashMap<String, Long>(); // suiteIDs
																			// and
																			// their
																			// corresponding
																			// startTimes
	private long timeOut;
	/**
	 * Set only by monitor once the deadline passes; read by dispatch, status and report code
	 * alongside killed.
	 */
	private boolean isTimedOut;
	private Thread singleSessionMonitorThread;
	private static ReportDB reportDB = ReportDB.getInstance();

	/**
	 * Only the rotation flag is set here; nodes come from addNode or addAndSyncNodes, and
	 * setSuiteInfo must be called before execute or startSingleSession.
	 */
	public DSuiteRunner() {
		runScriptsInRotation = Configuration.getDrunRunScriptsInRotation();
	}

	/**
	 * Blocks until every dispatched script has finished and the final report is written, then
	 * returns the suite status, with a user kill taking precedence over a timeout.
	 */
	public Status execute() {
		suiteSummary.init(suiteInfo);
		initNodes();
		// Must follow suiteSummary.init, because the deadline is computed from the summary's start
		// time.
		processSuiteTimeOut();
		DSuiteLoader suiteLoader = new DSuiteLoader(suiteInfo, this);
		List<SuiteInfo> subSuiteList = suiteLoader.getSuiteInfoList();
		for (SuiteInfo suiteInfo : subSuiteList) {
			suiteSummary.initSubSuite(suiteInfo);
		}
		scripts = suiteLoader.getDTestLaunchers();
		jsToArgsMap = suiteLoader.getJsToArgsMap();
		// Computed after initNodes because sequential mode depends on how many nodes are
		// registered.
		boolean isSequential = checkIsSequential();
		suiteStatus = Status.RUNNING;
		if (suiteInfo.isSendEmail() && suiteInfo.isSendEmailPeriodically()) {
			this.triggerEmail = new TriggerEmailTimer(
					suiteInfo.suiteReportId(), suiteInfo.emailProp(),
					suiteInfo.suiteId(), true,
					suiteInfo.getSendEmailPeriodicallyTime());
			triggerEmail.trigger();
		}
		// Syncing starts and registration opens before dispatch, so nodes added during the run can
		// receive scripts in later passes.
		syncUnsyncedNodesPeriodically();
		setReadyForNodeRegistration(true);
		// The monitor runs alongside dispatch so retries and the suite deadline are handled while
		// scripts are still being handed out.
		Thread monitorThread = startMonitor();
		if (scripts != null) {
			boolean completeScripts = true;
			// The first pass covers all scripts; each later pass takes a snapshot of
			// skippedScripts and clears it, so only scripts re-queued in that pass survive.
			// Example: B depends on A, which is still running; B is queued, and after a one-second
			// pause the next pass retries B alone.
			do {
				List<DTestLauncher> scriptIterator = new ArrayList<DTestLauncher>();
				if (completeScripts) {
					scriptIterator.addAll(scripts);
				} else {
					scriptIterator.addAll(skippedScripts);
					skippedScripts.clear();
				}
				for (int i = 0; i < scriptIterator.size(); i++) {
					// After a kill, the next pass breaks at its first item without queuing
					// anything, so the do-while ends within one more pass.
					if (killed || isTimedOut) {
						logger.info("Distributed suite run killed");
						break;
					}
					DTestLauncher dTestLauncher = scriptIterator.get(i);
					if (completeScripts) {
						dependsInfo.put(dTestLauncher.getScriptId(), dTestLauncher);
					}
					// Before each script after the first in this pass, wait for the previous one
					// in the list to finish.
					if (isSequential && i != 0) {
						waitForSequential(scriptIterator.get(i - 1));
					}
					Status dependsStatus = getDependStatus(dTestLauncher);
					// A FAILURE result still dispatches the script, but it is first marked to be
					// skipped; RUNNING puts it back in the queue.
					if (dependsStatus.isDone()) {
						if (dependsStatus == Status.FAILURE) {
							dTestLauncher.markScriptAsToBeSkipped();
						}
						// The configured pause is taken between scripts, never before the first
						// one of a pass.
						if (i != 0) {
							try {
								Thread.sleep(Configuration
										.getTimeBetweenTestsInSuite());
							} catch (InterruptedException e) {
								logger.warning(Utils.getStackTraceString(e));
							}
						}
						// The deadline is computed at dispatch time from every suite-level limit
						// the script carries, so suites whose first script starts later get a
						// later origin.
						dTestLauncher.setTimeOut(manageTimeOuts(
								dTestLauncher.getAllTimeOuts(),
								System.currentTimeMillis()));
						// Blocks until a node accepts the script or executeOnAnyNode gives up; see
						// that method.
						executeOnAnyNode(dTestLauncher);
					} else {
						skippedScripts.add(dTestLauncher);
					}
				}
				if (completeScripts) {
					completeScripts = false;
				}
				if (skippedScripts.size() != 0) {
					Utils.sleep(1000);
				}
			} while (skippedScripts.size() != 0);
		} else {
			logger.info("There are NO scripts to run.");
		}
		try {
			// The monitor thread ends only once getCurrentStatus stops reporting RUNNING, so this
			// join is what makes execute wait for all scripts.
			monitorThread.join();
		} catch (InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		stopSyncing();
		dinitNodes();
		// A kill wins over a timeout, and both override whatever status the monitor settled on.
		suiteStatus = killed ? Status.USER_ABORTED
				: isTimedOut ? Status.ABORTED_TIMEOUT : suiteStatus;
		if (isJSCodeCoverageEnabled(suiteInfo)) {
			addAndWriteCodeCoverageReport(false);
		}
		if (isSahiCodeCoverageEnabled(suiteInfo)) {
			addAndWriteCodeCoverageReport(true); 
		}
		// Cancels any pending delayed update first, so this synchronous write is the last one.
		updateSuiteReport();
		ReportHelper2.writeSuiteAnalysisToFS(suiteInfo);
		ReportHelper2.writeCommonStylesAndScriptsToFS(suiteInfo);
		updateSubSuiteReportImpl(suiteInfo, suiteInfo.suiteReportId());
		cleanup();
		ReportHelper2.copyConsoleLogs(suiteInfo);
		// From here on getStatus reports the real suite status instead of RUNNING.
		logsWritten = true;
		return suiteStatus;
	}
	
	/**
	 * Collects coverage rows for this run into the summary, then writes the coverage report files
	 * for the chosen kind.
	 */
	private void addAndWriteCodeCoverageReport(boolean isSahiScript) {
		addJSCodeCoverageReport(suiteInfo, suiteSummary, isSahiScript);
		ReportHelper2.writeJSCodeCoverageReportToFS(suiteInfo, isSahiScript);
	}

	/**
	 * The limit is in minutes measured from the summary start time; "1.5" gives start + 90000 ms.
	 * "0", "0.0" or null leave timeOut at 0, and a value that cannot be parsed is logged and
	 * ignored.
	 */
	private void processSuiteTimeOut() {
		// Fetch SuiteTimeOut from suiteInfo
		String suiteTimeOut = suiteInfo.suiteTimeOut();
		if (suiteTimeOut != null && !"0.0".equals(suiteTimeOut)
				&& !"0".equals(suiteTimeOut)) {
			double value = 0.0;
			try {
				value = Double.parseDouble(suiteTimeOut);
			} catch (Exception e) {
				logger.info("Please provide valid number for timeOut");
				return;
			}
			this.timeOut = suiteSummary.getStartTime() + (long) (60000 * value);
			startTimes.put(suiteInfo.suiteId(), this.timeOut);
		}
	}

	/**
	 * Returns the earliest absolute deadline among the suite-level limits in allTimeOuts, then
	 * lowers it to the suite deadline if that is earlier. Example: {A:60000, B:30000} with A
	 * started at 1000 and B at 5000 gives 61000 and 35000, so 35000; with this.timeOut 20000 the
	 * result is 20000. Zero durations and the CURRENT entry are skipped. If nothing yields a
	 * deadline the result stays 0, because the suite deadline only lowers an existing one.
	 */
	protected long manageTimeOuts(Map<String, Long> allTimeOuts,
			long currentTime) {
		if (allTimeOuts == null) {
			return 0;
		}
		long finalTimeOut = 0;
		for (Entry<String, Long> eachTimeOut : allTimeOuts.entrySet()) {
			String suiteId = eachTimeOut.getKey();
			long timeOut = eachTimeOut.getValue();
			if (timeOut == 0 || suiteId.equals(CURRENT)) {
				continue;
			}
			// A suite seen for the first time takes the current dispatch time as its start.
			if (!startTimes.containsKey(suiteId)) {
				startTimes.put(suiteId, currentTime);
			}
			finalTimeOut = getTimeOut(startTimes.get(suiteId), timeOut,
					finalTimeOut);
		}
		if (this.timeOut != 0 && this.timeOut < finalTimeOut) {
			return this.timeOut;
		}
		return finalTimeOut;
	}

	/**
	 * Returns now plus the script's own CURRENT limit, or 0 when there is none; it is called only
	 * after a node has accepted the script.
	 */
	protected long addTimeOutForCurrentScript(Map<String, Long> allTimeOuts) {
		if (allTimeOuts != null && allTimeOuts.containsKey(CURRENT)) {
			return getTimeOut(System.currentTimeMillis(),
					allTimeOuts.get(CURRENT), 0);
		}
		return 0;
	}

	/**
	 * Returns startTime + timeOut unless a nonzero finalTimeOut comes earlier, treating 0 as no
	 * deadline. Example: start 1000, timeOut 500, final 1200 gives 1200; with final 0 it gives
	 * 1500.
	 */
	private long getTimeOut(long startTime, long timeOut, long finalTimeOut) {
		if (timeOut == 0) {
			return 0;
		}
		long endTime = startTime + timeOut;
		if (finalTimeOut != 0 && endTime >= finalTimeOut) {
			return finalTimeOut;
		}
		return endTime;
	}

	/**
	 * Returns whether scripts in the suite are to be run sequentially: for a
	 * single session, or when Threads=1 AND (the run is non distributed OR
	 * Nodes.length=1).
	 * 
	 */
	private boolean checkIsSequential() {
		try {
			if (suiteInfo.isSingleSession()) {
				return true;
			}
			// Threads must be exactly the string "1"; any other text, including null, means
			// parallel.
			if (!"1".equals(suiteInfo.threads()))
				return false;
			if (suiteInfo.isNonDistributedRun())
				return true;
			if (nodes.size() != 1)
				return false;
			return true;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return false;
		}
	}

	/**
	 * Has effect only with a single registered node; it polls every second until the given
	 * launcher reports a done status, treating a null status as not started. An interrupt is
	 * logged and the wait continues.
	 */
	private void waitForSequential(DTestLauncher launcher) {
		if (nodes.size() != 1)
			return;
		if (launcher == null)
			return;

		while ((launcher.getStatus() == null) || !launcher.getStatus().isDone()) {

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.info(e.getMessage());
			}
		}
	}

	/**
	 * Writes a script report row with the given status for a launcher that never ran, such as one
	 * rejected by every node.
	 */
	private void addToScriptReport(DTestLauncher dTestLauncher, Status status) {
		ScriptInfo scriptInfo = dTestLauncher.getScriptInfo("", "");
		Report report = new Report(scriptInfo,suiteInfo);
		report.addScriptReportToDBWithStatus(status);
	}
	
	/**
	 * A suite-level value, when present, decides by exact match with "true"; otherwise the global
	 * configuration flag applies. isSahiCodeCoverageEnabled follows the same rule for its own
	 * flag.
	 */
	public boolean isJSCodeCoverageEnabled(SuiteInfo suiteInfo) {
		if((suiteInfo != null) && (suiteInfo == null || suiteInfo.isJSCodeCoverageEnabled() != null)) {
			return "true".equals(suiteInfo.isJSCodeCoverageEnabled());
		}
		return Configuration.isJSCodeCoverageEnabled();
	}
	
	public boolean isSahiCodeCoverageEnabled(SuiteInfo suiteInfo) {
		if(suiteInfo != null && suiteInfo.isSahiCodeCoverageEnabled()!= null) {
			return "true".equals(suiteInfo.isSahiCodeCoverageEnabled());
		}
		return Configuration.isSahiCodeCoverageEnabled();
	}

	/**
	 * Setting the flag under executeLock waits for any dispatch in progress; stopping the scripts
	 * happens on a separate thread, so the caller does not block on remote stops.
	 */
	public void kill() {
		logger.info("kill called");
		synchronized (executeLock) {
			killed = true;
		}
		stopAllScripts(false);
	}

	/**
	 * Calls stop on every launcher, including ones already finished or never dispatched; an
	 * exception from one is logged and does not prevent stopping the rest.
	 */
	private void stopAllScripts(final boolean timedOut) {
		new Thread(new Runnable() {
			public void run() {
				if (scripts != null) {
					for (DTestLauncher script : scripts) {
						try {
							script.stop(timedOut);
						} catch (Exception e) {
							logger.warning(Utils.getStackTraceString(e));
						}
					}
				}
			}
		}).start();
	}

	public boolean isKilled() {
		return killed || isTimedOut;
	}

	public void setSyncNodes(boolean syncNodes) {
		this.syncNodes = syncNodes;
	}

	public void setReadyForNodeRegistration(boolean ready) {
		synchronized (nodeRegistrationLock) {
			readyForNodeRegistration = ready;
		}
	}

	public boolean readyForNodeRegistration() {
		synchronized (nodeRegistrationLock) {
			return readyForNodeRegistration;
		}
	}

	public void setSuiteInfo(SuiteInfo suiteInfo) {
		this.suiteInfo = suiteInfo;
	}

	public SuiteInfo getSuiteInfo() {
		return suiteInfo;
	}

	/**
	 * These zip paths are passed to DSync when the master is not a different host, both at
	 * registration and in the periodic sync.
	 */
	public void setZipPaths(ArrayList<String> zipPaths) {
		this.zipPaths = zipPaths;
	}
	
	public void setAutoHealZipPaths(ArrayList<String> autoHealZipPaths) {
		this.autoHealZipPaths = autoHealZipPaths;
	}
	
	public ArrayList<String> getZipPaths() {
		return zipPaths;
	}

	/**
	 * Node monitoring is switched on only for distributed runs with node monitoring enabled in
	 * configuration; dinitNodes derives the same flag so init and deinit match.
	 */
	protected void initNodes() {
		boolean monitor = !suiteInfo.isNonDistributedRun()
				&& Configuration.isDrunNodesMonitoringEnabled();
		for (DNode node : nodes) {
			node.init(suiteInfo.suiteReportId(), monitor,
					suiteInfo.isAutoThreadEnabled());
		}
	}

	protected void dinitNodes() {
		boolean monitor = !suiteInfo.isNonDistributedRun()
				&& Configuration.isDrunNodesMonitoringEnabled();
		for (DNode node : nodes) {
			node.dinit(monitor);
		}
	}

	public void updateReconciledReport(SuiteInfo reconciledSuiteInfo) {
		ReportHelper2.writeReconciledReportToFS(reconciledSuiteInfo);
	}

	/**
	 * After cancel the old Timer accepts no further tasks; updateSuiteReportDelayed installs a
	 * fresh one if it is called again. Being synchronized, this also waits for an update already
	 * in progress.
	 */
	private synchronized void updateSuiteReport() {
		// Cancel any previous timer task. Only last one should stay.
		suiteReportUpdateTimer.cancel();
		updateSuiteReportImpl(null);
	}

	public void updateSuiteReportDelayed() {
		updateSuiteReportDelayed(null);
	}

	/**
	 * Debounces report writes: each call cancels the pending task and schedules a new one after
	 * the configured delay. Example: calls at 0 and 200 ms with a 1000 ms delay produce a single
	 * update at about 1200 ms.
	 */
	public synchronized void updateSuiteReportDelayed(final Status reportStatus) {
		// Cancel any previous timer task. Only last one should stay.
		suiteReportUpdateTimer.cancel();
		suiteReportUpdateTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				updateSuiteReportImpl(reportStatus);

			}
		};
		suiteReportUpdateTimer.schedule(timerTask,
				Configuration.getSuiteReportUpdateDelayTime());
	}

	/**
	 * Rolls the run's script and test case counts up into the suite summary, persists it with the
	 * effective status, writes the results files and, once the status is done, stops periodic
	 * email and handles TFC cleanup.
	 */
	private synchronized void updateSuiteReportImpl(Status reportStatus) {
		// Sub-suites are evaluated first, so their done flags and completion emails are settled
		// before the main totals.
		updateSubSuiteReportImpl(suiteInfo, suiteInfo.suiteReportId());
		
		// Calculating normal scripts count
		HashMap<String, Integer> scriptCounts = getSuiteScriptCounts(suiteInfo);
		int passed = getStatusCount(scriptCounts, SUCCESS);
		int failed = getStatusCount(scriptCounts, "FAILURE");
		int error = getStatusCount(scriptCounts, "ERROR");
		int skipped = getStatusCount(scriptCounts, "SKIPPED");
		int notSupported = getStatusCount(scriptCounts, "NOT_SUPPORTED");
		int aborted = getStatusCount(scriptCounts, "ABORTED");
		int abortedTimeOut = getStatusCount(scriptCounts, "ABORTED_TIMEOUT");
		int userAborted = getStatusCount(scriptCounts, "USER_ABORTED");
		int internalAborted = getStatusCount(scriptCounts, "INTERNAL_ABORTED"); 

		// Calculating healed script count
		scriptCounts = getHealedScriptCounts(suiteInfo);
		int healed = getStatusCount(scriptCounts, SUCCESS);
		int failedHealed = getStatusCount(scriptCounts, FAILURE);
		int errorHealed = getStatusCount(scriptCounts, ERROR);
		int abortedHealed = getStatusCount(scriptCounts, ABORTED);
		int abortedTimeoutHealed = getStatusCount(scriptCounts, "ABORTED_TIMEOUT");
		int userAbortedHealed = getStatusCount(scriptCounts, "USER_ABORTED");

		// User-aborted scripts are folded into the aborted total, and a kill or any user abort
		// forces USER_ABORTED ahead of a timeout.
		if (userAborted > 0 || this.killed) {
			aborted += userAborted;
			reportStatus = Status.USER_ABORTED;
		} else if (isTimedOut) {
			reportStatus = Status.ABORTED_TIMEOUT;
		}

		if (userAbortedHealed > 0) {
			abortedHealed += userAbortedHealed;
		}
		
		// Calculating Testcase details
		int[] tcCounts = getTCCounts();

		int scriptsSize = (scripts==null)?0:scripts.size();

		int[] tcHealedCounts = getTCHealedCounts();

		suiteSummary.setCounts(scriptsSize, passed, failed, skipped, aborted,
				notSupported, abortedTimeOut, tcCounts[0], tcCounts[1],
				tcCounts[2], tcCounts[3], tcCounts[4], tcCounts[5],
				tcCounts[6], tcCounts[7], error, healed, failedHealed, errorHealed, 
				abortedHealed, abortedTimeoutHealed, tcHealedCounts[0], tcHealedCounts[1], 
				tcHealedCounts[2], tcHealedCounts[3], tcHealedCounts[4], internalAborted); 
		

		// reconcile suiteInfo with updated report info
		suiteInfo.map.putAll(getUpdatedSuiteInfo());
		suiteSummary.persist(reportStatus);
		// Without an explicit status, the runner's current suiteStatus is reported.
		Status currSuiteStatus = reportStatus == null ? suiteStatus
				: reportStatus;
		if (currSuiteStatus.isDone() && this.triggerEmail != null) {
			this.triggerEmail.stopEmailTimer();
		} 
		ReportHelper2
				.writeSuiteResultsToFS(suiteInfo, currSuiteStatus.isDone(),currSuiteStatus.toString());
		
		// Auto-sync the suite report in the background.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReportHelper2.autoSyncSuiteReport(suiteInfo, currSuiteStatus.isDone(),currSuiteStatus.toString());
			}
		}).start();
		
		// The failed-scripts suite is regenerated on every update, so it always reflects the
		// latest counts.
		createFailedSuite(); // For rerun failed
		// TFC cleanup runs once the suite is done, and only if it passed or TFC retry of failures
		// is not enabled.
		if(currSuiteStatus.isDone() && suiteInfo.isFlowchartsSuite() && (currSuiteStatus == Status.SUCCESS || !"true".equals(suiteInfo.isTFCRetryFailuresEnabledS()))) {
			updateScriptStatusForTFC(suiteInfo);
		}
	}

	/**
	 * For a suite generated under the flowcharts directory, a background thread deletes its
	 * directory, trying up to 10 times one second apart and stopping once it is gone. For a suite
	 * loaded from a URL, it finds the x-tfc-key query parameter and asks the same protocol, host
	 * and port to delete that key. A URL without a query string ends in the catch block.
	 */
	public void updateScriptStatusForTFC(SuiteInfo suiteInfo) {
		try {
			final String suitePath = suiteInfo.suitePath();
			if(suiteRunFromFlowchartsDir()) {
				final String origSuitePath = Utils.makePathOSIndependent(suiteInfo.originalSuitePath());
				final String suiteDir = origSuitePath.substring(0,origSuitePath.lastIndexOf("/"));
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < 10; i++) {
							Utils.sleep(1000);
							Utils.deleteDir(suiteDir);
							if (!new File(suiteDir).exists()) {
								break;
							}
						}
					}
				}).start();
			
			} else if (Utils.isURL(suitePath)) {
				URL url = new URL(suitePath);
				String[] params = url.getQuery().split("&");
				for (String parameter : params) {
					String[] pair = parameter.split("=");
					if (pair[0].equals("x-tfc-key")) {
						// A port of -1 means the URL uses its protocol's default port, so no port
						// is appended.
						Utils.readURLThrowException(url.getProtocol()+"://"+url.getHost()+(url.getPort()!=-1?":"+url.getPort():"")+"/tfc/artifact/deleteTFCKey?x-tfc-key=" + pair[1]);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Recursively computes a count map for this suite node plus all its descendants, in
	 * post-order. Keys are script statuses, "TC"-prefixed test case statuses and TOTAL. For nodes
	 * other than the main suite, it also persists status and counts and sends a completion email.
	 */
	public HashMap<String, Integer> updateSubSuiteReportImpl(SuiteInfo suiteInfoNode, String mainSuiteId) {
	
		Status suiteStatus = Status.RUNNING;
		HashMap<String, Integer> allSubsuiteDetails = new HashMap<String, Integer>();
		List<SuiteInfo> childSuites = suiteInfoNode.getChildSuites();
		for (SuiteInfo childSuiteInfo : childSuites) {
			HashMap<String, Integer> subsuiteDetails =updateSubSuiteReportImpl(childSuiteInfo, mainSuiteId);
			addScriptCounts(subsuiteDetails,allSubsuiteDetails);
		}

		// Only this node's own rows are queried, by SUITEID; descendant totals are added
		// afterwards.
		HashMap<String, Integer> scriptCounts = getSubsuiteScriptCounts(suiteInfoNode);
		scriptCounts.putAll(getSubsuiteTCCounts(suiteInfoNode));
		scriptCounts.put("TOTAL", suiteInfoNode.count());
		
		// Every child map is summed into this node's map, so the returned map covers the whole
		// subtree, TOTAL included.
		addScriptCounts(allSubsuiteDetails,scriptCounts);
		int passed = getStatusCount(scriptCounts, SUCCESS);
		int failed = getStatusCount(scriptCounts, FAILURE);
		int error = getStatusCount(scriptCounts, ERROR);
		int skipped = getStatusCount(scriptCounts, SKIPPED);
		int notSupported = getStatusCount(scriptCounts, "NOT_SUPPORTED");
		int internalAborted = getStatusCount(scriptCounts, "INTERNAL_ABORTED"); 
		int aborted = getStatusCount(scriptCounts, ABORTED);
		int abortedTimeOut = getStatusCount(scriptCounts, "ABORTED_TIMEOUT");
		int userAbortedCount = getStatusCount(scriptCounts, "USER_ABORTED");
		
		int tcPassed = getStatusCount(scriptCounts, "TCSUCCESS");
		int tcFailed = getStatusCount(scriptCounts, "TCFAILURE");
		int tcError = getStatusCount(scriptCounts, "TCERROR");
		int tcSkipped = getStatusCount(scriptCounts, "TCSKIPPED");
		int tcNotSupported = getStatusCount(scriptCounts, "TCNOT_SUPPORTED");
		int tcAborted = getStatusCount(scriptCounts, "TCABORTED");
		int tcAbortedTimeOut = getStatusCount(scriptCounts, "TCABORTED_TIMEOUT");
		int subsuitesTCCount = tcPassed+tcFailed+tcError+tcSkipped+tcNotSupported+tcAborted+tcAbortedTimeOut;
		
		int totalScriptCount = getStatusCount(scriptCounts, "TOTAL");
		// The node stays RUNNING until the finished counts add up to TOTAL. It then becomes
		// FAILURE if any failing kind is present, SUCCESS if any passed, and SKIPPED otherwise.
		// Example: TOTAL 5 with 3 passed, 1 failed and 1 skipped gives FAILURE; with only 4
		// finished it stays RUNNING.
		if (userAbortedCount > 0 || this.killed) {
			aborted += userAbortedCount;
			suiteStatus = Status.USER_ABORTED;
		} else if (isTimedOut) {
			suiteStatus = Status.ABORTED_TIMEOUT;
		} else {
			int totalCount = passed + failed + error + skipped + aborted + notSupported
					+ abortedTimeOut+internalAborted;
			if (totalCount == totalScriptCount) {
				if (failed > 0 || error > 0 || aborted > 0 || abortedTimeOut > 0 || notSupported > 0 || (internalAborted > 0) ) { 
					suiteStatus = Status.FAILURE;
				} else if (passed > 0) {
					suiteStatus = Status.SUCCESS;
				} else {
					suiteStatus = Status.SKIPPED;
				}
			}
		}

		// The main suite is skipped here because updateSuiteReportImpl persists it with richer
		// counts.
		if (!mainSuiteId.equals(suiteInfoNode.suiteReportId())) {
			// A sub-suite is persisted until it reaches a done status, after which done(true)
			// freezes it against later rewrites.
			if (!suiteInfoNode.isDone()) {
				suiteSummary.persistSubSuitesInfo(suiteInfoNode, suiteStatus, 
						totalScriptCount, passed, failed, skipped, aborted, notSupported,
						abortedTimeOut,error, internalAborted, subsuitesTCCount,tcPassed,tcFailed,tcError,
						tcSkipped,tcNotSupported,tcAborted,tcAbortedTimeOut);
				if (suiteStatus.isDone()) {
					suiteInfoNode.done(true);
				}
			}
			
			// The email properties are parsed once from the suite's text and reused for every
			// sub-suite.
			if (emailProps == null && suiteInfo.emailProp() != null) {
				emailProps = new Properties();
				try {
					emailProps.load(new StringReader(suiteInfo.emailProp()));
				} catch (IOException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			// Clearing the send flag after triggering ensures each sub-suite sends its completion
			// email only once.
			if (suiteStatus.isDone() && suiteInfoNode.isSendEmail()) {
				ReportHelper2.callTriggerEmailThread(mainSuiteId,
						suiteStatus.toString(), emailProps);
				suiteInfoNode.setIsSendEmailS("false");
			}
		}
		return scriptCounts;
	}

	/**
	 * Adds each entry of subScriptCount into scriptCounts in place and returns scriptCounts.
	 * Example: {SUCCESS:2} into {SUCCESS:1, FAILURE:1} gives {SUCCESS:3, FAILURE:1}.
	 */
	private HashMap<String, Integer> addScriptCounts(HashMap<String, Integer> subScriptCount, HashMap<String, Integer> scriptCounts) {
			Iterator<Entry<String, Integer>> iterator = subScriptCount.entrySet().iterator();
			
			while(iterator.hasNext()) {
				Entry<String, Integer> entry = iterator.next();
				scriptCounts.put(entry.getKey(), entry.getValue()+scriptCounts.getOrDefault(entry.getKey(), 0)); 
			}
		return scriptCounts;
	}

	/**
	 * Missing keys are written back as 0, so reading a count also adds that key to the map, and
	 * later summing carries the zero along.
	 */
	public int getStatusCount(HashMap<String, Integer> scriptCounts,
			String status) {
		if (scriptCounts.get(status) == null) { 
			scriptCounts.put(status, 0);
		}
		return scriptCounts.get(status);
	}

	/**
	 * Loads key/value pairs stored for this suite as a generic entity. As with every 2D result in
	 * this class, row 0 is skipped; columns 2 and 3 give key and value. Errors are logged and
	 * yield an empty map.
	 */
	public Map<String, String> getUpdatedSuiteInfo() {
		Map<String, String> extra = new HashMap<String, String>();
		String entityName = "suiteInfo::" + suiteInfo.suiteId(); 
		String sql1 = "SELECT * FROM GENERIC_ENTITIES where ENTITYNAME = "
				+ SQLUtils.sqlString(entityName);
		try {
			ArrayList<ArrayList<String>> res = reportDB
					.selectAs2DList(sql1);
			for (int i = 1; i < res.size(); i++) {   
				extra.put(res.get(i).get(2),
						res.get(i).get(3));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return extra;
	}

	/**
	 * Not written when the run uses a temporary staging copy, or when no failed-scripts suite path
	 * is set.
	 */
	private void createFailedSuite() {
		if (! suiteRunFromTempStagingDir()) {
			String failedScriptsSuiteAbs = suiteInfo.autoFailedScriptsSuiteAbs();
			if(failedScriptsSuiteAbs == null) {
				return;
			}
			try {
				writeToFailedSuite(failedScriptsSuiteAbs);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}	
	}
	
	/**
	 * Delete, create and write are serialized, so overlapping report updates cannot interleave
	 * their writes to the same file.
	 */
	private synchronized void writeToFailedSuite(String failedScriptsSuiteAbs) {
		Utils.deleteFile(failedScriptsSuiteAbs);
		try {
			Utils.createNewFile(failedScriptsSuiteAbs);
		} catch (IOException e1) {
			logger.warning(Utils.getStackTraceString(e1));
		}
		String failedContent = getFailedScriptsSuiteContent(); 
		Utils.writeFile(failedContent, failedScriptsSuiteAbs, false);
	}

	/**
	 * Selects scripts of this run that ended FAILURE, SKIPPED, ABORTED, NOT_SUPPORTED or ERROR,
	 * and formats them by the failed suite's extension: ".suite" lines or ".dd.csv" rows. Any
	 * other extension, or a query error, returns null.
	 */
	public String getFailedScriptsSuiteContent() {
		String failedContent = null;
		String sql = 
			"select SCRIPTRELPATH, STARTURL, SCRIPTARGS, SCRIPTREPORTID from SCRIPTREPORTS " +
			"where SCRIPTSTATUS in (" + SQLUtils.sqlString("FAILURE") + "," + SQLUtils.sqlString("SKIPPED") + "," + SQLUtils.sqlString(ABORTED) + "," 
				+ SQLUtils.sqlString("NOT_SUPPORTED") + "," + SQLUtils.sqlString("ERROR") +
			") and SUITEREPORTID=" + SQLUtils.sqlString(suiteInfo.suiteReportId());
		try {
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			if (suiteInfo.failedScriptsSuite().endsWith(".suite")) {
				failedContent = failedSuiteContent(result);
			} else if (suiteInfo.failedScriptsSuite().endsWith(".dd.csv")) { 
				failedContent = failedDDCSVContent(result);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return failedContent;
	}
	
	/**
	 * True when the path ends with any configured scenario extension.
	 */
	private boolean isSahiScenarioFile(String path) {
		String[] sahiScriptExtensions = Configuration.getScenarioExtensions();
		for (String extension : sahiScriptExtensions) {
			if (path.endsWith(extension)) return true;
		}
		return false;
	}
	
	/**
	 * Row columns are script path, start URL, script args and script report id; the args string
	 * looks up the original column map. A row that fails is logged and dropped without losing the
	 * others.
	 */
	private String failedDDCSVContent(ArrayList<ArrayList<String>> result) {
		StringBuilder content = new StringBuilder();
		for (int i = 1; i < result.size(); i++) {
			try {
				ArrayList<String> row = result.get(i);
				Map<String, String> scriptArgsMap = jsToArgsMap.get(row.get(2));
				content.append(SuiteLoader.recreateDDCSVRow(row, modifyScriptArgsMap(row, scriptArgsMap), Configuration.getCSVWordSeparator()));	
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return content.toString();
	}
	
	/**
	 * For scenario files, replaces the value of any argument whose key, with spaces removed and
	 * lowercased, starts with "testcase" with the comma-joined ids of this script's FAILURE or
	 * ERROR test cases. Example: a "Test Cases" column becomes "tc1,tc2", so a rerun repeats only
	 * those. Without such a column, "testcases" is appended when configuration asks to retry only
	 * failed test cases.
	 */
	private Map<String, String> modifyScriptArgsMap(ArrayList<String> row, Map<String, String> scriptArgsMap) {
		String scriptPath = row.get(0);
		
		// if not sahi scenario, don't apply below logic
		if (!isSahiScenarioFile(scriptPath)) { 
			return scriptArgsMap; 
		}
		
        String scriptReportId = row.get(3);
		
        String tcSql = "select TESTCASEREPORTID from TESTCASEREPORTS " +
                "where "
				+ "(TCSTATUS=" + SQLUtils.sqlString("FAILURE") + 
				" OR TCSTATUS=" + SQLUtils.sqlString("ERROR") + ") " +
				"and SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId);
		
        ArrayList<String> tcResult = new ArrayList<String>();
        String failedTcs = "";
		try {
			tcResult = reportDB.selectAs1DList(tcSql);
			// Starts at 1 to skip the first row, adding a comma after every id but the last; rows
			// ["x", "a", "b"] give "a,b".
			for (int i = 1; i < tcResult.size(); i++) {
				String failedTc = tcResult.get(i);
				failedTcs += failedTc;
				if (i != tcResult.size() - 1) {
					failedTcs += ",";
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		
		if (scriptArgsMap == null || scriptArgsMap.isEmpty()) return scriptArgsMap; 
		
		// A linked map keeps the original column order, so the recreated CSV row lines up with its
		// header.
		LinkedHashMap<String, String> newScriptArgsMap = new LinkedHashMap<String, String>();
		boolean addTestcasesFieldExplicitly = true;
		for (Entry<String, String> entry : scriptArgsMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (entry.getKey().replaceAll(" ","").toLowerCase().matches("testcase.*")) {
				addTestcasesFieldExplicitly = false;
			}
			if (entry.getKey().replaceAll(" ","").toLowerCase().matches("testcase.*")) {
				value = failedTcs;
			}
			newScriptArgsMap.put(key, value);
		}

		if (addTestcasesFieldExplicitly && Configuration.retryOnlyFailedTestcasesForScenario()) {
			newScriptArgsMap.put("testcases", failedTcs);
		}
		
		return newScriptArgsMap;
	}

	/**
	 * One line per failed script: its relative path, a space, then its start URL.
	 */
	private String failedSuiteContent(ArrayList<ArrayList<String>> result) {
		StringBuilder content = new StringBuilder();
		for (int i = 1; i < result.size(); i++) {
			ArrayList<String> row = result.get(i);
			String spath = row.get(0);
			content.append(spath + " " + row.get(1) + "\n");
		}
		return content.toString();
	}

	/**
	 * One row of sums over the run's scripts; a null sum, as when no rows match, counts as 0. Rows
	 * with FAILURE_RETRY or ABORTED_RETRY are excluded, so only the final attempt of a retried
	 * script is counted. On error all eight counts stay 0.
	 */
	private int[] getTCCounts() {
		int[] counts = new int[8];
		try {
			String sql = "select sum(TCCOUNT) as total, sum(TCPASSED) as passed, " +
					"sum(TCFAILED) as failed, sum(TCERROR) as error, sum(TCSKIPPED) as skipped, " +
					"sum(TCABORTED) as aborted, sum(TCABORTEDTIMEOUT) as abortedTimeout, "+
					"sum(TCNOTSUPPORTED) as notSupported " +
					" from SCRIPTREPORTS where suiteReportId=" + SQLUtils.sqlString(suiteInfo.suiteReportId()) + " AND SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY')";
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			ArrayList<String> row = result.get(1);
			for (int i = 0; i < row.size(); i++) {
				counts[i] = (row.get(i)==null?0:Integer.parseInt(row
						.get(i)));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return counts;
	}
	
	/**
	 * Same as getTCCounts but limited to healed scripts, with columns passed, failed, error,
	 * aborted and aborted-timeout, in the order setCounts expects.
	 */
	private int[] getTCHealedCounts() {
		int[] counts = new int[5];
		try {
			String sql = "select sum(TCPASSED) as passed," +
					" sum(TCFAILED) as failed, sum(TCERROR) as error, sum(TCABORTED) as aborted, " +
					"sum(TCABORTEDTIMEOUT) as abortedTimeout from SCRIPTREPORTS" +
					" where suiteReportId=" + SQLUtils.sqlString(suiteInfo.suiteReportId()) + " AND SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') AND SCRIPTINTERMEDIATESTATUSES LIKE '%HEALED%'";
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			ArrayList<String> row = result.get(1);
			for (int i = 0; i < row.size(); i++) {
				counts[i] = (row.get(i)==null?0:Integer.parseInt(row
						.get(i)));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return counts;
	}

	/**
	 * Grouped by SUITEREPORTID, so it covers the whole run; getSubsuiteScriptCounts groups by
	 * SUITEID for one sub-suite only.
	 */
	private HashMap<String, Integer> getSuiteScriptCounts(SuiteInfo suiteInfo) {
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		try {
			String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SUITEREPORTID="
					+ SQLUtils.sqlString(suiteInfo.suiteReportId()) + " GROUP BY SCRIPTSTATUS";
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			scriptCountMap = scriptCountsMap(result);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return scriptCountMap;
	}
	
	private HashMap<String, Integer> getHealedScriptCounts(SuiteInfo suiteInfo) {
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		try {
			String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SUITEREPORTID="
					+ SQLUtils.sqlString(suiteInfo.suiteReportId()) + " AND SCRIPTINTERMEDIATESTATUSES LIKE '%HEALED%' GROUP BY SCRIPTSTATUS";
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			scriptCountMap = scriptCountsMap(result);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return scriptCountMap;
	}
	
	/**
	 * Column 0 is the count and column 1 the status; a null count becomes 0, and a repeated status
	 * keeps the last row.
	 */
	private HashMap<String, Integer> scriptCountsMap(ArrayList<ArrayList<String>> scriptCountWithStatuses) {
		ArrayList<String> row = new ArrayList<String>();
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		for (int i = 1; i < scriptCountWithStatuses.size(); i++) {
			row = scriptCountWithStatuses.get(i);
			scriptCountMap.put(row.get(1), 
					(row.get(0)==null?0:Integer.parseInt(row.get(0))));
		}
		return scriptCountMap;
	}
	
	/**
	 * The "TC" prefix keeps test case statuses apart from script statuses once both are merged
	 * into one map; FAILURE becomes TCFAILURE.
	 */
	private HashMap<String, Integer> tcCountsMap(ArrayList<ArrayList<String>> scriptCountWithStatuses) {
		ArrayList<String> row = new ArrayList<String>();
		HashMap<String, Integer> tcCountMap = new HashMap<String, Integer>();
		for (int i = 1; i < scriptCountWithStatuses.size(); i++) {
			row = scriptCountWithStatuses.get(i);
			tcCountMap.put("TC"+row.get(1), 
					(row.get(0)==null?0:Integer.parseInt(row.get(0))));
		}
		return tcCountMap;
	}
	
	private HashMap<String, Integer> getSubsuiteScriptCounts(SuiteInfo suiteInfo) {
		HashMap<String, Integer> scriptCountMap = new HashMap<String, Integer>();
		try {
			String sql = "select COUNT(*), SCRIPTSTATUS from SCRIPTREPORTS where SUITEID="
					+ SQLUtils.sqlString(suiteInfo.suiteId()) + "  GROUP BY SCRIPTSTATUS";
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			scriptCountMap = scriptCountsMap(result);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return scriptCountMap;
	}
	
	private HashMap<String, Integer> getSubsuiteTCCounts(SuiteInfo suiteInfo) {
		HashMap<String, Integer> tcCountMap = new HashMap<String, Integer>();
		try {
			String sql = "select COUNT(*), TCSTATUS from TESTCASEREPORTS where SUITEID="
					+ SQLUtils.sqlString(suiteInfo.suiteId()) + "  GROUP BY TCSTATUS";
			ArrayList<ArrayList<String>> result = reportDB
					.selectAs2DList(sql);
			tcCountMap = tcCountsMap(result);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return tcCountMap;
	}

	/**
	 * The thread is returned so execute can join it; single sessions keep it in a field instead.
	 */
	protected Thread startMonitor() {
		Thread monitorThread = new Thread(new Runnable() {
			public void run() {
				monitor();
			}
		});
		monitorThread.start();
		return monitorThread;
	}

	private boolean isFlowchartsSingleSession() {
		return suiteInfo.isFlowchartsSuite() && suiteInfo.isSingleSession() && !"true".equals(suiteInfo.get("useSingleSession")) && !"true".equals(suiteInfo.isAnt()); 
	}
	
	/**
	 * Every two seconds it reads the aggregate status and stops once that is no longer RUNNING. A
	 * flowcharts single session keeps polling until it is killed. Past the deadline it marks the
	 * run timed out and asks every script to stop, repeating on each poll while any dispatched
	 * script is still running.
	 */
	private void monitor() {
		while (true) {
			Status currentStatus = getCurrentStatus();
			if(killed && isFlowchartsSingleSession()) {
				break;
			}
			if (currentStatus != Status.RUNNING) {
				suiteStatus = currentStatus;
				if (! isFlowchartsSingleSession()) { // flowcharts single sessions keep being monitored
					break;
				}
			}
			if (timeOut != 0 && System.currentTimeMillis() >= timeOut) {
				isTimedOut = true;
				stopAllScripts(true);
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	/**
	 * Cleans launchers first. With synced nodes it either deletes the copied scripts, autoheal and
	 * config folders on each node in background threads, or, in debug mode, gathers node and
	 * master logs. It then refreshes the staging copy and collects CPU data. Without syncing, CPU
	 * data comes from the local monitor and is stored against the first node.
	 */
	protected void cleanup() {
		if (scripts != null) {
			for (DTestLauncher script : scripts) {
				try {
					script.cleanup();
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}

		final boolean isCPUMonitoringEnabled = Configuration.isCPUMonitoringEnabled();
		if (syncNodes) {
			final boolean isSyncConfig = "true".equalsIgnoreCase(suiteInfo.isSyncConfig());
			if (!Configuration.isDrunDebuggingEnabled()) {
				final String copiedAutohealDir = Autoheal.getAutohealDirPath(suiteInfo.copiedScriptsPath());
				for (final DNode node : nodes) {
					if (node.getSynced()) {
						// Asynchronous
						new Thread(new Runnable() {
							public void run() {
								try {
									Utils.readURLThrowException("http://"+ node.getHost() +":"+ node.getPort() +"/_s_/dyn/pro/Synchronizer_delete?filePath="+ Utils.encode(DSuiteRunner.this.suiteInfo.copiedScriptsPath()));
									if (DSuiteRunner.this.suiteInfo.isAutohealEnabled()) { // to delete autoheal temp directory
										Utils.readURLThrowException("http://"+ node.getHost() +":"+ node.getPort() +"/_s_/dyn/pro/Synchronizer_delete?filePath="+ Utils.encode(copiedAutohealDir));
									}
									if (isSyncConfig) {
										Utils.readURLThrowException("http://"+ node.getHost() +":"+ node.getPort() +"/_s_/dyn/pro/Synchronizer_delete?filePath="+ Utils.encode(CONFIG_DEST_FOLDER));
									}
								} catch (Exception e) {
									logger.warning("Failed to delete copied scripts from node: "+ node.getHost() + ":" + node.getPort() +" due to "+ e.toString());
								}
							}
						}).start();
					}
				} 
				if (! masterIsNode) { 
					Utils.deleteDir(Configuration.getAbsoluteUserPath(suiteInfo.copiedScriptsPath())); 
				}				
			} else {
				// Blocks for up to ten minutes while logs are fetched from the nodes in parallel.
				pullLogsFromNodes(); 
				if (! masterIsNode) {
					copyMasterLogs();
				}
			}
			if(suiteRunFromTempStagingDir() && ! suiteRunFromFlowchartsDir()) {
				// The lock is static, so concurrent runners never copy into staging folders at the
				// same time.
				synchronized (stagingCopyLock) {
					try {
						FileUtils.copyDir(Configuration.getAbsoluteUserPath(suiteInfo.origScriptsPath()),
								Configuration.getAbsoluteUserPath(suiteInfo.debugScriptsPath()));
					} catch (Exception e) {
						logger.info("Failed to copy over scripts to staging folder. Exception is "+ e.getMessage());
					}
				}
			}
			if (isCPUMonitoringEnabled) {
				for (final DNode node : nodes) {
					if (node.getSynced()) {
						// Asynchronous
						new Thread(new Runnable() {
							public void run() {
								byte[] bytes = null;
								String data = null;
								if (isCPUMonitoringEnabled) {
									try {
										bytes = Utils.readURLThrowException("http://"+ node.getHost() +":"+ node.getPort() +"/_s_/dyn/pro/Worker_getMonitorData?startTime="+ DSuiteRunner.this.suiteSummary.getStartTime());
										data = new String(bytes);
										populateCPUDataForNode(data, node.getNodeReportid());
									} catch (Exception e) {
										logger.warning("Could not fetch monitoring data for node: "+ node.getHost() + ":" + node.getPort() +" due to "+ e.toString());
									}
								}
							}
						}).start();
					}
				}
			}
		} else {
			if (isCPUMonitoringEnabled) {
				DNode master = nodes.get(0);
				String data = PerformanceMonitor.getInstance().getCPUMonitorData(suiteSummary.getStartTime());
				populateCPUDataForNode(data, master.getNodeReportid());
			}
			if (Configuration.isDrunDebuggingEnabled()) {
				copyMasterLogs();
			}
		}
	}

	/**
	 * Fetches logs from every synced node in parallel and returns once all are done or after ten
	 * minutes, even if some fetches are still running.
	 */
	private void pullLogsFromNodes() {
		ExecutorService es = Executors.newCachedThreadPool();
		int time = 10;
		for (final DNode node : nodes) {
			if (node.getSynced()) {
				es.execute(new Runnable() {
					public void run() {
						fetchNodeLogs(node);
					}});
			}
		}
		es.shutdown();
		try {
			boolean finished = es.awaitTermination(time, TimeUnit.MINUTES);
			if(finished) {
				logger.info("Fetching logs from node completed"); 
			} else { 
				logger.warning("Fetching logs from node did not complete in "+ time +" min");
			}
		} catch (InterruptedException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
	/**
	 * An empty or failed response is logged or ignored; nothing is written for that node.
	 */
	private void fetchNodeLogs(final DNode node) {
		byte[] bytes = null;
		try {
			bytes = Utils.readURLThrowException("http://"+ node.getHost() +":"+ node.getPort() +"/_s_/dyn/pro/Worker_getNodeLogs?startTime="+ suiteSummary.getStartTime());
			if(bytes != null && bytes.length != 0) {
				saveLogData(bytes, node.getHost() + "_" + node.getPort());
			}
		} catch (Exception e) {
			logger.warning("Could not fetch logs from node: "+ node.getHost() + ":" + node.getPort() +" due to "+ e.toString());
		}
	}

	/**
	 * Zips log files modified after the suite started, leaving out paths that match the pattern,
	 * copies the archive into the run's Master log folder, then deletes the temporary zip.
	 */
	private void copyMasterLogs() {
		String ignorePattern = ".*(svn|copied).*";
		Long startTime = suiteSummary.getStartTime();
		File logsFolder = new File(Configuration.getLogsRoot());
		ArrayList<String> paths = new ArrayList<String>();
		for (File logFiles : logsFolder.listFiles()) {
			if (logFiles.lastModified() > startTime) { 	
				paths.add(logFiles.getAbsolutePath());
			}
		}
		if (!paths.isEmpty()) {
			String zipFilePath = Utils.concatPaths(logsFolder.getAbsolutePath(),"allLogs.zip");
			ZipUtils.doNotRestrictZipForZipFiePath(logsFolder.getAbsolutePath(), ignorePattern, zipFilePath, paths);
			try {
				FileUtils.copyFile(zipFilePath, getLogSavingDirectory("Master"));
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			Utils.deleteFile(zipFilePath);
		}
	}

	/**
	 * Overwrites any earlier archive for the same node.
	 */
	private void saveLogData(byte[] bytes, String nodeName) throws IOException { 
		String zipFilePath = getLogSavingDirectory(nodeName);
		File file = new File(zipFilePath);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			out.flush();
		}
	}

	/**
	 * Despite the name it returns a file path, <logs root>/<suite report
	 * id>/consoleLogs/<nodeName>/AllLogs.zip, creating each folder on the way.
	 */
	private String getLogSavingDirectory(String nodeName) {
		String logDir = Configuration.appendLogsRoot(suiteInfo.suiteReportId());
		new File(logDir).mkdirs();
		logDir = Utils.concatPaths(logDir, "consoleLogs"); 
		new File(logDir).mkdirs();
		logDir = Utils.concatPaths(logDir, nodeName);
		new File(logDir).mkdirs();
		return Utils.concatPaths(logDir, "AllLogs.zip"); 
	}

	/**
	 * Data is a series of records separated by "__NEXT__", each a usage value and a timestamp
	 * separated by "__TIME__", and each becomes one PERFORMANCEREPORT row. BigDecimal turns
	 * exponent forms such as "1E+1" into "10" before the value goes into the SQL. A record that
	 * fails to parse or insert is logged and skipped.
	 */
	private void populateCPUDataForNode(String data, String nodeReportId) {
	    Scanner scanner = new Scanner(data).useDelimiter("__NEXT__");
        String insetSqlPrefix = "INSERT INTO PERFORMANCEREPORT (CPUUSAGE, MONITORTIME , NODEREPORTID) VALUES (";
        while (scanner.hasNext()) {
        	String cpuData = scanner.next();
            if (!Utils.isBlankOrNull(cpuData)) {
            	String cpuUsage = null;
            	String startTime = null;
            	try(Scanner cpuScanner = new Scanner(cpuData).useDelimiter("__TIME__")) {
            		cpuUsage = cpuScanner.next().trim();
            		startTime = cpuScanner.next().trim();
            		Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(startTime);
            		String cpuUsageValue = new BigDecimal(cpuUsage).toPlainString();
            		String insertSql = insetSqlPrefix + cpuUsageValue + ", " + SQLUtils.sqlStringFormat(startDate, Configuration.isOracle())
            		+", " + SQLUtils.sqlString(nodeReportId) + ")";
            		reportDB.executeSQL(insertSql);
                }  catch (Exception e) {
                	logger.info("Could not insert data into PERFORMANCEREPORT for time "
                			+ startTime + " ,cpuUsage " + cpuUsage +" and nodeReportId "+nodeReportId+", due to "+e.getMessage());
                }
            }
        }
        scanner.close();
	}
	
	/**
	 * True when a different master runs from a debug path that differs, ignoring case, from the
	 * original scripts path.
	 */
	protected boolean suiteRunFromTempStagingDir() {
		return suiteInfo.isDifferentMaster() && !(new File(suiteInfo.debugScriptsPath())).getPath().equalsIgnoreCase(
				(new File(suiteInfo.origScriptsPath())).getPath()); 	
	}
	
	protected boolean suiteRunFromFlowchartsDir() {
		String flowchartsRegex = ".*/flowchartsdata/.*/generated/.*.(flowcharts|project).*";
		// Backslashes become forward slashes first, so Windows paths match the slash-based
		// pattern.
		String origSuitePath = Utils.makePathOSIndependent(suiteInfo.originalSuitePath());
		return origSuitePath.matches(flowchartsRegex);
	}

	/**
	 * Aggregates launcher statuses into RUNNING, SUCCESS or FAILURE, and re-dispatches retry
	 * statuses from the monitor thread. With no scripts it returns SUCCESS, which ends monitoring
	 * at once.
	 */
	private Status getCurrentStatus() {
		if (scripts == null || scripts.size() == 0)
			return Status.SUCCESS;
		int totalCount = scripts.size();
		int failedScriptsCount = 0;
		int skippedScriptsCount = 0;
		Status overallStatus = Status.SUCCESS; 
		for (int i = 0; i < totalCount; i++) {
			DTestLauncher dTestLauncher = scripts.get(i);
			Status status = dTestLauncher.getStatus(); 

			// After a kill or timeout, only launchers that have started and not finished keep the
			// suite RUNNING; never-dispatched ones, with a null status, are ignored so monitoring
			// can end.
			if(killed || isTimedOut) {
				if(status != null && !status.isDone()) {
					return Status.RUNNING;
				}
				continue;
			}
			if (status == null || !status.isDone()) {
				overallStatus = Status.RUNNING;
			}
			// Failures are tallied only while no earlier script is running; the tally is used only
			// when the final result is not RUNNING.
			if (overallStatus != Status.RUNNING) {
				if (status == Status.ERROR || status == Status.FAILURE
						|| status == Status.ABORTED || status == Status.ABORTED_TIMEOUT || status == Status.INTERNAL_ABORTED
						|| status == Status.NOT_SUPPORTED) { 
					failedScriptsCount++; }
				}
			// Retries are dispatched again immediately. Each dispatch charges the failing host or
			// decrements the launcher's pending retry count, which its shouldExecutionStop check
			// relies on.
			if (status == Status.INTERNAL_ABORTED_RETRY) {
				logger.info("Script " + dTestLauncher.getScriptName()+" INTERNAL_ABORTED_RETRY on "+ dTestLauncher.getHost() +":"+ dTestLauncher.getPort() +"; RETRYING");
				dTestLauncher.incrementAbortedNodeRetryCount(dTestLauncher.getHost());
				executeOnAnyNode(dTestLauncher);
				overallStatus = Status.RUNNING;
			} else if (status == Status.ABORTED_RETRY || status == Status.FAILURE_RETRY) {
				if (status == Status.ABORTED_RETRY) {
					logger.info("Script " + dTestLauncher.getScriptName() + " aborted on "+ dTestLauncher.getHost() +":"+ dTestLauncher.getPort() +"; RETRYING");
					dTestLauncher.decrementAbortedRetriesPending(); 
				} else {
					logger.info("Script " + dTestLauncher.getScriptName() + " failed on "+ dTestLauncher.getHost() +":"+ dTestLauncher.getPort() +"; RETRYING");
					dTestLauncher.decrementFailureRetriesPending(); 
				}
				executeOnAnyNode(dTestLauncher);
				overallStatus = Status.RUNNING;
			} else { 
				if (status == Status.SKIPPED) { 
					skippedScriptsCount++; 
				} else if (status == Status.USER_ABORTED) { 
					// A user abort seen in any launcher marks the whole run killed, which stops
					// further dispatch in execute.
					killed = true;
					overallStatus = status;
				}
			}
		}
		// Skipped scripts count neither as passed nor as failed, and the division is integer
		// division. Example: 10 scripts with 2 failed and 1 skipped gives 7 passed and 70 percent,
		// which is FAILURE against a threshold of 80. A USER_ABORTED overall status is also
		// replaced by this verdict.
		int passedCount = totalCount - failedScriptsCount - skippedScriptsCount; 
		float passPercentage = totalCount == 0 ? 0 : (passedCount * 100)/ totalCount;
		int thresholdPercentage = Configuration.getPassThresholdPercentage(); 
		if (overallStatus != Status.RUNNING) {
			if (passPercentage < thresholdPercentage) { 
				overallStatus = Status.FAILURE;
			} else {
				overallStatus = Status.SUCCESS; 
			}
		}
		return overallStatus;
	}
	
	/**
	 * A shallow copy taken under the lock: the list can be iterated while nodes are added, but the
	 * DNode objects are shared.
	 */
	private ArrayList<DNode> cloneNodes() {
		synchronized (nodesAccessLock) {
			return (ArrayList<DNode>) (nodes.clone());
		}
	}

	// periodically sync the nodes that are not yet synced
	protected void syncUnsyncedNodesPeriodically() {
		// The thread loops every two seconds until stopSyncing. Each round it builds a
		// "host:port,host:port" list of unsynced nodes, syncs them in one DSync call and marks the
		// nodes DSync reports back as synced.
		if (syncNodes && Configuration.isDrunNodesMonitoringEnabled()) {
			new Thread(new Runnable() {
				public void run() {
					while (!stoppedSyncing) {
						ArrayList<DNode> nodes = cloneNodes();
						String unSyncedNodes = "";
						for (DNode node : nodes) {
							if (!node.getSynced()) {
								if (!unSyncedNodes.equals("")) {
									unSyncedNodes += ",";
								}
								unSyncedNodes += node.getHost() + ":" + node.getPort();
							}
						}
						List<String> syncedNodes = null;
						if (!unSyncedNodes.equals("")) {
							logger.info("Nodes to be synced: " + unSyncedNodes);
							String orig = Utils.concatPaths(Configuration.getUserDataDir(), suiteInfo.get("origScriptsPath"));
							if (suiteInfo.isDifferentMaster()) {
								syncedNodes = new DSync().syncNodes(unSyncedNodes, suiteInfo.get("copiedScriptsPath"), orig, suiteInfo.get("ignorePattern"));
							} else {
								syncedNodes = new DSync().syncNodes(unSyncedNodes, suiteInfo.get("copiedScriptsPath"), orig, suiteInfo.get("ignorePattern"), zipPaths);
							}
						}

						if (syncedNodes != null && syncedNodes.size() > 0) {
							for (DNode node : nodes) {
								if (syncedNodes.contains(node.getHost() + ":" + node.getPort())) {
									node.setSynced(true);
								}
							}
						}
						Utils.sleep(2000);
					}
				}
			}).start();
		}
	}

	protected void stopSyncing() {
		this.stoppedSyncing = true;
	}

	/**
	 * Executes test on available nodes.
	 */
	
	protected boolean executeOnAnyNode(DTestLauncher dTestLauncher) {		
		return executeOnAnyNode(dTestLauncher, false);
	}

	/**
	 * Loops until a node accepts the script or a stop condition is met, sleeping one second
	 * between full passes. A pass scans from the rotation index to the end without wrapping.
	 * Example: 3 nodes with nextNodeIndex 2 try only node 2; if it refuses, the index resets and
	 * the next pass starts at node 0. Returns true when accepted or settled by the launcher, and
	 * false when killed, stopped as NOT_SUPPORTED, or refused for load by every node. With an
	 * empty node list, the load check returns false after the first pass.
	 */
	protected boolean executeOnAnyNode(DTestLauncher dTestLauncher, boolean loadTest) {
		while (true) {
			ArrayList<DNode> nodes = cloneNodes();
			int loadExhaustedCount = 0;
			boolean isScriptToBeReexecuted = false;
			int startIndex = (suiteInfo.isNonDistributedRun() ? 0 : (runScriptsInRotation ? (nextNodeIndex >= nodes.size() ? 0: nextNodeIndex) : 0));
			for (int j = startIndex; j < nodes.size(); j++) { 
				DNode node = nodes.get(j); 			
				String nodeHost = node.getHost();
				// Gives the launcher a chance to update the node's active flag before the flag is
				// read.
				dTestLauncher.checkInactiveNode(node);
				if (!node.getActive()) {
					logger.info("Node " + nodeHost + " is inactive. Ignoring node");
					continue;
				}
				if (dTestLauncher.ignoreNodeForExecution(nodeHost)) continue;
				if (loadTest && node.getLoadExhausted()) {
					loadExhaustedCount++;
					continue;
				}
				Status status = null;
				try {
					synchronized (executeLock) {
						if (killed || isTimedOut) return false;
						status = dTestLauncher.execute(nodeHost, node.getPort(), node.getNodeReportid());
					}
				} catch (Exception e) { // Request refused etc
					logger.warning(Utils.getStackTraceString(e));
				}
				// INITIAL means the node accepted the script, so the script's own limit starts now
				// and the rotation advances past this node.
				if (status == Status.INITIAL) {
					dTestLauncher.resetTimeOut(addTimeOutForCurrentScript(dTestLauncher.getAllTimeOuts()));
					node.incrementScriptCount();
					node.persist(suiteInfo.suiteReportId());
					nextNodeIndex = j + 1;
					return true;
				} else if (status == Status.NOT_SUPPORTED) {
					dTestLauncher.addUnsupportedNode(nodeHost);
				} else if (status == null || status == Status.NOT_STARTED) {
					dTestLauncher.incrementAbortedNodeRetryCount(nodeHost);
					if(!suiteInfo.isNonDistributedRun()) {
						if(Configuration.isDrunNodesMonitoringEnabled()) {
							node.setActive(false);
						}
					}
				}
				if (loadTest && status == Status.RETRY) {
					loadExhaustedCount++;
					node.setLoadExhausted(true);
				} else if (status == Status.SKIPPED || status == Status.ABORTED_TIMEOUT) {
					return true;
				} else if (status == Status.INTERNAL_RETRY) {
					isScriptToBeReexecuted = true;
				}
			}
			nextNodeIndex = 0;
			// For GENERIC suites a node's INTERNAL_RETRY re-queues the script for a later pass
			// instead of blocking here.
			if ("GENERIC".equals(suiteInfo.startWith()) && isScriptToBeReexecuted)  {
				skippedScripts.add(dTestLauncher); // Run again later
				return true;
			}
			if (dTestLauncher.shouldExecutionStop(nodes)) {
				dTestLauncher.markFailureBecauseOfMultipleAborts();
				logger.info("Execution stopped for DTestLauncher script " + dTestLauncher.getScriptName());
				addToScriptReport(dTestLauncher, Status.NOT_SUPPORTED);
				String message = "NOT_SUPPORTED: " + dTestLauncher.getScriptName();
				addToMessages(message);
				return false;
			}
			if (loadExhaustedCount == nodes.size()) {
				// Since the request has been rejected by all the
				// nodes due to load, we need to retry.
				return false;
			}
			// When the request is rejected by all nodes other than those with
			// ABORT from dTestLauncher script.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}
	
	public void addAndSyncNodes(String nodes, boolean initNodes) {
		addAndSyncNodes(nodes, initNodes, false);
	}

	
	/**
	 * Drops nodes refused by IP restrictions and those already registered. With syncing on, it
	 * copies scripts, and config when enabled, to all given nodes in one DSync call. A node that
	 * failed to sync is still added, unsynced, only when node monitoring is enabled, so the
	 * periodic sync can retry it; otherwise it is dropped. With isSubjectNode no node is added.
	 */
	public void addAndSyncNodes(String nodes, boolean initNodes, boolean isSubjectNode) {
		nodes = filterPermissionDeniedNodes(nodes);
		if (Utils.isBlankOrNull(nodes)) {
			return;
		}
		String[] nodesAr = getNodesToAdd(nodes);
		// Check syncing needed for monitoring
		if (syncNodes) {
			List<String> syncedNodes = null;
			String orig = Utils.concatPaths(Configuration.getUserDataDir(), suiteInfo.get("origScriptsPath"));
			boolean isAutohealEnabled = suiteInfo.isAutohealEnabled();
			String configPath = null;
			if (("true").equalsIgnoreCase(suiteInfo.isSyncConfig())) {
				if (suiteInfo.isDifferentMaster()) {
					// The config source is derived from the staging scripts path;
					// "/data/scripts/staging" becomes "/data/staging/config".
					configPath = orig.replace("\\","/");
					configPath = configPath.replace("scripts/staging","staging/config");
				} else {
					configPath = Configuration.getUserdataConfigPath();
				}
			}
			if (suiteInfo.isDifferentMaster()) {
				syncedNodes = new DSync().syncNodes(nodes, suiteInfo.get("copiedScriptsPath"), orig, suiteInfo.get("ignorePattern"), configPath, true, isAutohealEnabled);
			} else {
				syncedNodes = new DSync().syncNodes(nodes, suiteInfo.get("copiedScriptsPath"), orig, suiteInfo.get("ignorePattern"), zipPaths, configPath, isAutohealEnabled);
			}
			for (int i = 0; i < nodesAr.length; i++) {
				String node = nodesAr[i];
				DNode dNode = null;
				if (!isSubjectNode) {
					if (syncedNodes.contains(node)) {
						dNode = addNode(node, true);
					} else {
						if (Configuration.isDrunNodesMonitoringEnabled()) {
							dNode = addNode(node, false);
						}
					}
				}
				if (initNodes && dNode != null) {
					nodeInit(dNode);
				}
			}	
		} else {
			for (int i = 0; i < nodesAr.length; i++) {
				String node = nodesAr[i];
				DNode dNode = null;
				if (!isSubjectNode) {
					dNode = addNode(node, true);
				}
				if (initNodes) {
					nodeInit(dNode);
				}
			}
		}
	}

	/**
	 * Splits on "|" or ",", runs a health check on each node and returns the survivors joined by
	 * commas. Only a ForbiddenException removes a node; any other error keeps it. Example:
	 * "a:1|b:2" with b forbidden gives "a:1".
	 */
	private String filterPermissionDeniedNodes(String nodes) {
		StringBuilder filteredNodes = new StringBuilder();
		String[] nodesAr = nodes.split("[|,]");
		for (int i = 0; i < nodesAr.length; i++) {
			String[] hostPortAr = getHostAndPort(nodesAr[i]);
			String url = "http://" + hostPortAr[0] + ":" + hostPortAr[1]
					+ "/_s_/dyn/in.co.torlevia.command.NodeHealthChecker_checkHealth";
			try {
				Utils.readURLThrowException(url, true);
				filteredNodes.append(nodesAr[i] + ",");
			} catch (ForbiddenException e) {
				logger.info("---------------------------------------------------------------------------------------------------");
				logger.info("Node "	+ nodesAr[i] + " cannot be used as a slave due to IP restrictions. Hence removing from node list");
				logger.info("---------------------------------------------------------------------------------------------------");
			} catch (Exception e) {
				logger.fine("Caught exception while checking permission. Hence adding to monitoring node");
				filteredNodes.append(nodesAr[i] + ",");
			}
		}
		return filteredNodes.length() > 0 ? filteredNodes.substring(0, filteredNodes.length() - 1) : "";
	}

	/**
	 * Removes exact duplicates within the input and nodes already registered; nodeAlreadyAdded
	 * compares hosts case-insensitively and ports as numbers.
	 */
	private String[] getNodesToAdd(String nodesStr) {
		ArrayList<String> nodesToAdd = new ArrayList<String>();
		String[] nodesAr = nodesStr.split("[|,]");
		for (String node : nodesAr) {
			if (!nodeAlreadyAdded(node) && !nodesToAdd.contains(node)) {
				nodesToAdd.add(node);
			}
		}
		return nodesToAdd.toArray(new String[nodesToAdd.size()]);
	}
	private boolean nodeAlreadyAdded(String node) {
		boolean added = false;
		String[] hostPortAr = getHostAndPort(node);
		for (DNode dNode : nodes) {
			if (dNode.getHost().equalsIgnoreCase(hostPortAr[0]) && dNode.getPort() == Integer.parseInt(hostPortAr[1])) {
				added = true;
				break;
			}
		}
		return added;
	}

	/**
	 * Splits at the first colon and trims both parts; without a colon the port defaults to "9999".
	 * "h:8080" gives ["h", "8080"], and "h" gives ["h", "9999"].
	 */
	public static String[] getHostAndPort(String hostPort) {
		int ix = hostPort.indexOf(":");
		String host = hostPort;
		String port = "9999";
		if (ix != -1) {
			host = hostPort.substring(0, ix).trim();
			port = hostPort.substring(ix + 1).trim();
		}
		return new String[] { host, port };
	}
	/**
	 * Adds the given host to the list of nodes
	 * 
	 * @param hostPort
	 *            Address of the node in the format "<Host>:<Port>". Port is
	 *            optional, then considered as 9999.
	 * @return the DNode added.
	 */
	public DNode addNode(String hostPort, boolean synced) {
		String[] hostPortAr = getHostAndPort(hostPort);
		DNode node = addNode(hostPortAr[0], Integer.parseInt(hostPortAr[1]),synced);
		return node;
	}

	/**
	 * Adds the given host to the list of nodes
	 * 
	 * @param host
	 *            Host of the node
	 * @param port
	 *            Port of the node
	 * @return the DNode added.
	 */
	public DNode addNode(String host, int port, boolean synced) {
		logger.info("Adding " + host + ":" + port);
		// Only the list insertion is locked; the node is not initialised here, which is left to
		// initNodes or nodeInit.
		DNode node = new DNode(host, port, synced);
		synchronized (nodesAccessLock) {
			nodes.add(node);
		}
		return node;
	}

	private void nodeInit(DNode node){
		// The monitoring flag here depends on syncNodes, unlike initNodes, which tests whether the
		// run is distributed.
		boolean monitor = syncNodes && Configuration.isDrunNodesMonitoringEnabled();
		node.init(suiteInfo.suiteReportId(), monitor, suiteInfo.isAutoThreadEnabled());

	}
	
	/**
	 * Syncs the scripts to the master host and marks the master as not being
	 * a node.
	 */
	public void syncToMaster() {
		logger.info("Adding " + suiteInfo.host() + ":" + suiteInfo.port());
		String orig = Utils.concatPaths(Configuration.getUserDataDir(),
				suiteInfo.get("origScriptsPath"));
		if (suiteInfo.isDifferentMaster()) {
			new DSync().syncNodes(suiteInfo.host() + ":" + suiteInfo.port(),
					suiteInfo.get("copiedScriptsPath"), orig,
					suiteInfo.get("ignorePattern"));
		} else {
			new DSync().syncNodes(suiteInfo.host() + ":" + suiteInfo.port(),
					suiteInfo.get("copiedScriptsPath"), orig,
					suiteInfo.get("ignorePattern"), zipPaths);
		}
		// From here cleanup treats the master as separate, deleting its copied scripts or copying
		// its logs.
		this.masterIsNode = false;
	}

	/**
	 * Until logsWritten is set, any started run reports RUNNING, so callers never see a final
	 * status before the report files exist.
	 */
	public Status getStatus() {
		return logsWritten ? suiteStatus : (suiteStatus == Status.INITIAL ? suiteStatus : Status.RUNNING);
	}
	
	/**
	 * Asks the first registered node whether the single-session browser is still up.
	 */
	public boolean isSingleSessionRunning() {
		DNode node = nodes.get(0);
		boolean success = DSingleSessionBrowserLauncher.isBrowserForSingleSessionRunning(node.getHost(), node.getPort(), 
				suiteInfo.singleSessionChildSessionId(), suiteInfo.browserType());
		return success;
	}
	
	/**
	 * Starts a browser on the first node and an empty script list that executeTestInSingleSession
	 * appends to. The monitor then sees no scripts and returns SUCCESS on its first poll, so it
	 * keeps running only for a flowcharts single session.
	 */
	public boolean startSingleSession() {
		scripts = new ArrayList<DTestLauncher>();
		suiteSummary.init(suiteInfo);
		initNodes(); 

		DNode node = nodes.get(0);
		boolean success = DSingleSessionBrowserLauncher.startBrowserForSingleSession(node.getHost(), node.getPort(), 
				suiteInfo.singleSessionChildSessionId(), suiteInfo.browserType(), suiteInfo.baseURL());
		
		// Monitor the single session in parallel.
		singleSessionMonitorThread = startMonitor();
		return success;
	}
	
	public void stopSingleSession() {
		stopSingleSession(false);
	}
	
	public void stopSingleSession(boolean fromKill) {
		// Stops the browser on the first node; without a kill, a delayed report update is
		// scheduled and the run is marked finished.
		DNode node = nodes.get(0);
		DSingleSessionBrowserLauncher.stopBrowserForSingleSession(node.getHost(), node.getPort(), 
				suiteInfo.singleSessionChildSessionId(), suiteInfo.browserType());
		
		if (!fromKill) { // On kill, killSingleSession writes the report.
			updateSuiteReportDelayed();
			logsWritten = true;
		}
	}
	
	/**
	 * Order matters: stop the live session's launcher, stop the browser without a report, mark the
	 * run killed, then write the final report synchronously.
	 */
	public void killSingleSession(String childSessionId) {
		Session session = Session.getExistingInstance(childSessionId);
		if (session != null) { 
			TestLauncher launcher = session.getTestLauncher();
			launcher.stop(session, true);
		}
		
		stopSingleSession(true);

		kill();
		suiteStatus = killed ? Status.USER_ABORTED
				: isTimedOut ? Status.ABORTED_TIMEOUT : suiteStatus;
		
		updateSuiteReport();
		logsWritten = true;
	}
	
	/**
	 * Loads the given suite under the parent's report id, so its results land in the same suite
	 * report. Only the first loaded launcher is run on the first node, but all are added to
	 * scripts so the monitor and cleanup see them. An earlier ERROR or FAILURE is sticky: a later
	 * SUCCESS does not overwrite it.
	 */
	public Status executeTestInSingleSession(SuiteInfo testSuiteInfo) {
		testSuiteInfo.put("suiteReportId", suiteInfo.suiteReportId());
		
		DSuiteLoader suiteLoader = new DSuiteLoader(testSuiteInfo, this);
		List<DTestLauncher> dTestLaunchers = suiteLoader.getDTestLaunchers();
		scripts.addAll(dTestLaunchers);
		jsToArgsMap = suiteLoader.getJsToArgsMap();
		
		DNode node = nodes.get(0);
		DTestLauncher dTestLauncher = dTestLaunchers.get(0);		
		Status status = dTestLauncher.executeTestInSingleSession(node.getHost(), node.getPort(), node.getNodeReportid());
		node.incrementScriptCount();
		node.persist(testSuiteInfo.suiteReportId());
		if (suiteStatus != Status.ERROR && suiteStatus != Status.FAILURE) {
			suiteStatus = status;
		}
		return status;
	}
	
	/**
	 * Gets pending messages and clears the list
	 */
	public String getMessages() {
		// Locking the synchronized list keeps an add from slipping in between reading and clearing
		// it; the text is the list's standard form, such as "[a, b]".
		synchronized (this.messages) {
			String msg = this.messages.toString();
			this.messages.clear();
			return msg;
		}
	}
	
	/**
	 * Adds a message to the messages list
	 */
	public void addToMessages(String message) {
		this.messages.add(message);
		this.updateCount = true;
	}
	
	/**
	 * Returns text only after a new message has arrived, such as "Testcases: 4/5, Scripts: 2/3
	 * BROWSER: x". PostgreSQL returns column labels in lowercase, hence the separate key set. The
	 * flag is cleared even when the query fails.
	 */
	public String getSummaryInfo() {
		if (!this.updateCount) {
			return "";
		}
		String suiteId = suiteInfo.suiteReportId();
		String msg = "";
		try {
			String suiteReportId = SQLUtils.sqlString(suiteId);
			String sql = "select TCCOUNT as TTOTAL, TCPASSED as TSUC, PASSEDCOUNT as SSUC, " +
					"(select count('SCRIPTREPORTID') from SCRIPTREPORTS where suiteReportId="+suiteReportId+
					") as STOTAL, BROWSERTYPE as BROWSER from SUITEREPORTS where suiteReportId="+suiteReportId;
			ArrayList<LinkedHashMap<String, String>> map = reportDB
					.selectAsMapList(sql);
			LinkedHashMap<String, String> row = map.get(0);
			if (Configuration.getDBType().equals("postgresql")) {
				if (row.get("ttotal") != null) {
					msg += "Testcases: " + (row.get("tsuc") == null?"0":row.get("tsuc")) + "/" + (row.get("ttotal")==null?"0":row.get("ttotal")) + ", ";
				}
				msg += "Scripts: " + (row.get("ssuc")==null?"0":row.get("ssuc")) + "/" + (row.get("stotal")==null?"0":row.get("stotal"));
				if (!Utils.isBlankOrNull(row.get("browser"))) {
					msg += " BROWSER: " + row.get("browser");
				}
			} else {
				if (row.get("TTOTAL") != null) {
					msg += "Testcases: " + (row.get("TSUC") == null?"0":row.get("TSUC")) + "/" + (row.get("TTOTAL")==null?"0":row.get("TTOTAL")) + ", ";
				}
				msg += "Scripts: " + (row.get("SSUC")==null?"0":row.get("SSUC")) + "/" + (row.get("STOTAL")==null?"0":row.get("STOTAL"));
				if (!Utils.isBlankOrNull(row.get("BROWSER"))) {
					msg += " BROWSER: " + row.get("BROWSER");
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		this.updateCount = false;
		return msg;
	}
	
	/**
	 * Adds one coverage entry per file key returned for this run; no data adds nothing, and errors
	 * are logged.
	 */
	public void addJSCodeCoverageReport(SuiteInfo suiteInfo, SuiteSummary suiteSummary, boolean isSahiScript) {
		try {
			String suiteReportId = suiteInfo.suiteReportId();
			JSCodeCoverage jsCodeCoverage = new JSCodeCoverage(isSahiScript);
			Map<String, Map <String, Object>> codeCoverageData = jsCodeCoverage.getCodeCoverageData(suiteReportId);
			if(codeCoverageData.size() == 0) { 
				return;
			}
			Set<String> keySet = codeCoverageData.keySet();
			for(String md5Hex:keySet) {
				suiteSummary.addJSCodeCoverageReport(md5Hex,codeCoverageData.get(md5Hex));
			}
		} catch(Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
	/**
	 * Run only after all this script's depends have completed
	 */
	public Status getDependStatus(DTestLauncher dTestLauncher) { 
		if (dTestLauncher == null || dTestLauncher.getScriptDepends() == null || dTestLauncher.getScriptDepends().isEmpty()) {
			return Status.SUCCESS;
		}
		Set<String> dependsTemp = new HashSet<String>();
		dependsTemp.addAll(dTestLauncher.getScriptDepends()); 
		String avoidSkipping = suiteInfo.isAvoidSkipping();
		boolean isAvoidSkipping = false;
		if (!Utils.isBlankOrNull(avoidSkipping)
				&& avoidSkipping.equalsIgnoreCase("true")) {
			isAvoidSkipping = true;
		}
		for (String eachDepends : dependsTemp) {
			// An entry is either "id" or "id:STATUS", and the required status defaults to SUCCESS.
			// "ALL" or "ANY", and the suite's avoid-skipping setting, accept any finished status.
			String dependStatus = Status.SUCCESS.toString();
			int ix = eachDepends.indexOf(":");
			if (ix != -1) {
				dependStatus = eachDepends.substring(ix + 1);
				eachDepends = eachDepends.substring(0, ix);
			}
			Status status = getCurrentStatusOfDepend(eachDepends.trim());
			// In sequential mode, waits up to three more seconds for the depend to finish before
			// deciding.
			if (checkIsSequential() && !statusIsDoneOrKilledOrTimedOut(status)) { 
				for (int i = 0; i < 3; i++) { 
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						logger.info(e.getMessage());
					}
					status = getCurrentStatusOfDepend(eachDepends.trim());
					if (statusIsDoneOrKilledOrTimedOut(status)) {
						break;
					}
				}
			}
			// A depend still running yields RUNNING, so execute re-queues the script; after a kill
			// or timeout it yields FAILURE instead, so nothing waits forever.
			if(!status.isDone()) { 
				if(killed || isTimedOut){
					return Status.FAILURE;
				} else {
					return Status.RUNNING; 
				}
			}
			if(isAvoidSkipping || dependStatus.equalsIgnoreCase("ALL") || dependStatus.equalsIgnoreCase("ANY")) {
				// Satisfied depends are removed from the launcher's list, so later calls check
				// only the remaining ones; iterating the copy keeps this removal safe.
				dTestLauncher.getScriptDepends().remove(eachDepends);
				continue;
			}
			// A finished depend whose status differs from the required one yields FAILURE, and
			// execute marks the script to be skipped.
			if (!status.equals(dependStatus)) {
				return Status.FAILURE;
			}
			dTestLauncher.getScriptDepends().remove(eachDepends);
		}
		return Status.SUCCESS;
	}

	public boolean statusIsDoneOrKilledOrTimedOut(Status status) {
		return status.isDone() || killed || isTimedOut;
	}
	
	public Status getCurrentStatusOfDepend(String depends) {
		// Ids starting with the SAHI_ prefix are suite report ids looked up in SUITEREPORTS; all
		// others are script ids of this run.
		if (depends.startsWith(SAHI_)) {
			return getCurrentStatusOfSuite(depends);
		} else {
			return getCurrentStatusOfScript(depends);
		}
	}
	
	public Status getCurrentStatusOfSuite(String depends) {
		// Checks are substring matches in a fixed order, so "ABORTED_TIMEOUT" and "USER_ABORTED"
		// map to ABORTED. A status matching none of them, such as a running suite, gives RUNNING.
		String sql = "SELECT SUITESTATUS FROM SUITEREPORTS WHERE SUITEREPORTID = " + SQLUtils.sqlString(depends);
		String result = reportDB.selectSQL(sql);
		if(result.contains(SUCCESS)) {
			return Status.SUCCESS;
		} else if(result.contains(FAILURE)) {
			return Status.FAILURE;
		} else if(result.contains(SKIPPED)) {
			return Status.SKIPPED;
		} else if(result.contains(ABORTED)) {
			return Status.ABORTED;
		} else if(result.contains(ERROR)) { 
			return Status.ERROR;
		} 
		return Status.RUNNING;
	}

	/**
	 * An id not registered in dependsInfo counts as SUCCESS; a registered launcher with no status
	 * yet, or one whose status cannot be read, counts as RUNNING.
	 */
	public Status getCurrentStatusOfScript(String depends) {
		Status status = Status.RUNNING;
		if(dependsInfo.containsKey(depends)) {
			try {
				status = dependsInfo.get(depends).getStatus();
				if(status == null) {
					status = Status.RUNNING;
				}
			} catch (Exception exception) {
				logger.warning(Utils.getStackTraceString(exception));
			}
		} else { 
			status =  Status.SUCCESS;
		}
		return status;
	}
}
