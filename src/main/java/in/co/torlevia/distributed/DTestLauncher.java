/*
 * Runs one script on a remote worker node over HTTP and tracks its outcome. execute builds a query
 * string from the suite info and the script's settings, sends it to the node and turns the reply
 * into a Status. When the run starts, a background monitor thread polls the node's status endpoint
 * every few seconds. Each poll replays the SQL statements the node returns into the shared report
 * database and advances lastLogId; once a done status arrives, it pulls snapshot images, coverage
 * and autoheal files back. Per-node bookkeeping (unsupported nodes, abort retry counts,
 * long-inactive nodes) tells the caller whether any node can still take the script. execute, stop
 * and cleanup all synchronize on executeLock.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.report.ReportHelper2;
import in.co.torlevia.report.XMLReport;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.Proxy;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.report.TestSummary;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class DTestLauncher {
	private static final Logger logger = Logger.getLogger(DTestLauncher.class.getName());
	private final String scriptPath;
	private final String startURL;
	/**
	 * Generated once per instance and sent as launcherId on every call to the node, so the node
	 * can tell which run execute, getStatus, stop, cleanup and the file downloads refer to.
	 */
	private String launcherId = Utils.generateId();
	private String host;
	private int port;
	/**
	 * Written by the monitor thread through fetchStatus and read by callers. The other writers
	 * (getStatus, markFailureBecauseOfMultipleAborts) lock on this object, not on executeLock, so
	 * volatile is what makes the monitor's writes visible.
	 */
	private volatile Status status;
	private int retryCount = 0;
	/**
	 * Stays -1 until setLoad is called; it is sent as the load parameter and copied into
	 * ScriptInfo.
	 */
	private int load = -1;
	/**
	 * The monitor thread counts consecutive failed polls here, separately for plain failures and
	 * socket timeouts. Both counters are reset by execute and by any poll that returns a normal
	 * status.
	 */
	protected int internalRetries = 0;
	protected int internalWaits = 0;
	/**
	 * Sent to the node with each execute call; callers lower them through the decrement methods as
	 * retries are used up.
	 */
	private int abortedRetriesPending = 0;
	private int failureRetriesPending = 0;
	private XMLReport xmlReport;
	private final SuiteInfo suiteInfo;
	/**
	 * Position in the node's log stream: "0" asks for everything, and each successful poll
	 * replaces it with the third field of the reply, so only newer entries come back next time.
	 */
	private String lastLogId = "0";
	private final DSuiteRunner dSuiteRunner;
	private boolean isNoise;
	private final String scriptPathRel2Suite;
	private Map<String, String> scriptArgs;
	private String scriptTags;
	private Set<String> scriptDepends;
	private String scriptId;
	private String suiteId2;
	private String toBeSkipped;
	/**
	 * These three node maps are created lazily by their first add or remove call, so each may
	 * still be null when read.
	 */
	private HashMap<String, Integer> abortedNodesRetries;
	private ArrayList<String> unsupportedNodes;
	private HashMap<String, Long> longInactiveNodes;
	private Map<String, Integer> prerequisites;
	private Map<String, Long> allTimeOuts;
	/**
	 * Absolute deadline in epoch milliseconds; 0 means no deadline, which is how isTimedOut reads
	 * it.
	 */
	private long timeOut;
	/**
	 * These defaults are overwritten from Configuration each time a run reaches INITIAL.
	 */
	private int fetchStatusFailedRetryCount = 3;
	private int fetchStatusSocketTimeoutRetryCount = 10;
	private boolean executed;
	private Object executeLock = new Object();
	/**
	 * Maps "host:port" to the lastLogId saved when a run ends in a retry status, so a rerun on the
	 * same node resumes the log from that point instead of from "0".
	 */
	Map<String, String> lastLogData;
	/**
	 * Separates the fields of the node's replies, both in the INITIAL reply to execute and in the
	 * three-field reply to getStatus.
	 */
	private final String WORKERDELIMITER = "__SAHIWORKERDELIMITER__";
	/**
	 * Taken from the INITIAL reply and used by the monitor when it gives up, to decide whether to
	 * create or update the script report row.
	 */
	private String scriptReportId;
	private long startTime;
	private long endTime;
	/**
	 * One report database instance is shared by every launcher; fetchStatus feeds it the SQL sent
	 * back by nodes.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	/**
	 * The timeout map is kept as allTimeOuts only; the timeOut deadline field stays 0 until
	 * setTimeOut or resetTimeOut is called.
	 */
	public DTestLauncher(String scriptPathRel2Suite, String scriptPath, String startURL, SuiteInfo suiteInfo, DSuiteRunner dSuiteRunner,
			Map<String, String> scriptArgs, String scriptTags, Set<String> scriptDepends, Map<String, Integer> prerequisites, String scriptId,
			String suiteId2, int abortedRetryCount, int failureRetryCount, Map<String, Long> timeOut) {
		this.scriptPathRel2Suite = scriptPathRel2Suite;
		this.suiteInfo = suiteInfo;
		this.scriptPath = scriptPath;
		this.startURL = startURL;
		this.dSuiteRunner = dSuiteRunner;
		this.scriptArgs = scriptArgs;
		this.scriptTags = scriptTags;
		this.scriptDepends = scriptDepends;
		this.prerequisites = prerequisites;
		this.suiteId2 = suiteId2;
		this.scriptId = scriptId;
		this.abortedRetriesPending = abortedRetryCount;
		this.failureRetriesPending = failureRetryCount;
		this.allTimeOuts = timeOut;
	}

	public DTestLauncher(String scriptPathRel2Suite, String scriptPath, String startURL, SuiteInfo suiteInfo, DSuiteRunner dSuiteRunner,
			String scriptId, String suiteId2, int abortedRetryCount, int failureRetryCount) {
		this(scriptPathRel2Suite, scriptPath, startURL, suiteInfo, dSuiteRunner, null, null, null, null, scriptId, suiteId2, abortedRetryCount,
				failureRetryCount, null);
	}

	/**
	 * Uses "" for suiteId2, zero pending retries and null for every optional map, set and id.
	 */
	public DTestLauncher(String scriptPathRel2Suite, String scriptPath, String startURL, SuiteInfo suiteInfo, DSuiteRunner dSuiteRunner) {
		this(scriptPathRel2Suite, scriptPath, startURL, suiteInfo, dSuiteRunner, null, null, null, null, null, "", 0, 0, null);
	}

	public String launcherId() {
		return this.launcherId;
	}

	public Status execute(String host, int port, String nodeReportId) {
		return execute(host, port, nodeReportId, false);
	}

	private long getTimeTaken() {
		return this.endTime - this.startTime;
	}

	/**
	 * Holds executeLock for the whole HTTP request, so stop and cleanup wait until the node has
	 * answered. When isSynchronous is true and a monitor was started, it also blocks until that
	 * monitor ends. It returns the status parsed from the node's first reply, not the final
	 * outcome.
	 */
	public Status execute(String host, int port, String nodeReportId, boolean isSynchronous) {
		Status status;
		Thread monitorThread = null;
		synchronized (executeLock) {
			// Clears the previous run's result so a monitor or caller does not see it as the
			// outcome of this run.
			this.status = null;
			// Calling getPrerequisitesToString here also adds the start mode to prerequisites if
			// it is absent, and isTimedOut is evaluated at send time so the node learns whether
			// the deadline has already passed.
			String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_execute?" + suiteInfo.getQueryString()
					+ "&scriptPathRel2Suite=" + Utils.encode(scriptPathRel2Suite) + "&scriptPath=" + Utils.encode(scriptPath) + "&startURL="
					+ Utils.encode(startURL) + "&proxyId=" + Utils.encode(Proxy.getId()) + "&host=" + Utils.encode(host) + "&port=" + port + "&load="
					+ load + "&launcherId=" + Utils.encode(launcherId) + "&scriptArgs=" + Utils.encode(Utils.mapToString(scriptArgs)) + "&scriptTags="
					+ Utils.encode(scriptTags) + "&isNoise=" + this.isNoise + "&suiteId2=" + Utils.encode(suiteId2) + "&toBeSkipped="
					+ Utils.encode(toBeSkipped) + "&abortedRetryPending=" + abortedRetriesPending + "&failureRetryPending=" + failureRetriesPending
					+ "&prerequisites=" + Utils.encode(getPrerequisitesToString()) + "&isTimedOut=" + isTimedOut() + "&nodeReportId=" + nodeReportId
					+ "&sahisid=sahi_0";
			internalRetries = 0;
			internalWaits = 0;
			// Never throws; a timeout or any other failure comes back as the NOT_STARTED status
			// text.
			String responseFromURL = readResponseFromURL(url);
			Status resultStatus;
			// The INITIAL reply can carry extra data, so it is matched by prefix rather than
			// parsed whole. For example, "INITIAL" + WORKERDELIMITER + "r42" yields scriptReportId
			// "r42".
			if (responseFromURL.startsWith("INITIAL")) {
				resultStatus = Status.INITIAL;
				// Start of the time measured by getTimeTaken when the monitor gives up.
				startTime = System.currentTimeMillis();
				int delimiterIndex = responseFromURL.indexOf(WORKERDELIMITER);
				if (delimiterIndex > -1)
					scriptReportId = responseFromURL.substring(delimiterIndex + WORKERDELIMITER.length());
			} else {
				resultStatus = Status.getStatus(responseFromURL);
			}
			if (resultStatus == Status.INITIAL) {
				String message = null;
				// mode is the key before the first colon, e.g. "browser:1," gives "browser"; with
				// several prerequisites it is whichever entry the HashMap iterates first.
				String mode = getPrerequisitesToString().split(":")[0];
				if (!Utils.isBlankOrNull(suiteInfo.browserType())) {
					message = "STARTED: " + getScriptName() + ", START MODE: " + mode + ", BROWSER: " + suiteInfo.browserType();
					dSuiteRunner.addToMessages(message);
				} else {
					message = "STARTED: " + getScriptName() + ",  START MODE: " + mode;
					dSuiteRunner.addToMessages(message);
				}
				// A rerun on the same host and port picks up the log position saved by the
				// monitor; any other node starts from "0".
				String hostPort = host + ":" + port;
				if (this.lastLogData != null && this.lastLogData.containsKey(hostPort)) {
					this.lastLogId = this.lastLogData.get(hostPort);
				} else {
					this.lastLogId = "0";
				}
				// host and port are only set on INITIAL, SKIPPED or ABORTED_TIMEOUT. fetchStatus,
				// stop, cleanup and killAll return early while host is null.
				this.host = host;
				this.port = port;
				this.fetchStatusFailedRetryCount = Configuration.getDrunFetchStatusFailedRetryCount();
				this.fetchStatusSocketTimeoutRetryCount = Configuration.getDrunFetchStatusSocketTimeoutRetryCount();
				// The monitor thread is started while the lock is still held, but it runs on its
				// own and takes the lock only when it calls stop.
				monitorThread = monitor();
			} else if (resultStatus == Status.SKIPPED || resultStatus == Status.ABORTED_TIMEOUT) {
				String message = resultStatus.toString() + ": " + getScriptName();
				dSuiteRunner.addToMessages(message);
				this.lastLogId = "0";
				this.host = host;
				this.port = port;
				try {
					fetchStatus();
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			// Set for every outcome, including NOT_STARTED, which lets stop and cleanup proceed to
			// their host check.
			this.executed = true;
			status = resultStatus;
		}
		// The join happens outside the lock because the monitor may call stop, which needs
		// executeLock; joining inside the block would deadlock.
		if (isSynchronous && monitorThread != null) {
			try {
				monitorThread.join();
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return status;
	}

	/**
	 * Sends the same kind of request to the single-session endpoint, without toBeSkipped, pending
	 * retry counts or the timeout flag. It records no host or port and starts no monitor, so any
	 * reply other than INITIAL is reported at once as the final message.
	 */
	public Status executeTestInSingleSession(String host, int port, String nodeReportId) {
		Status status;
		synchronized (executeLock) {
			this.status = null;
			String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_executeTestInSingleSession?" + suiteInfo.getQueryString()
					+ "&scriptPathRel2Suite=" + Utils.encode(scriptPathRel2Suite) + "&scriptPath=" + Utils.encode(scriptPath) + "&startURL="
					+ Utils.encode(startURL) + "&proxyId=" + Utils.encode(Proxy.getId()) + "&host=" + Utils.encode(host) + "&port=" + port + "&load="
					+ load + "&launcherId=" + Utils.encode(launcherId) + "&scriptArgs=" + Utils.encode(Utils.mapToString(scriptArgs)) + "&scriptTags="
					+ Utils.encode(scriptTags) + "&isNoise=" + this.isNoise + "&suiteId2=" + Utils.encode(suiteId2) + "&prerequisites="
					+ Utils.encode(getPrerequisitesToString()) + "&nodeReportId=" + nodeReportId + "&sahisid=sahi_0";
			String responseFromURL = readResponseFromURL(url);
			Status resultStatus;
			if (responseFromURL.startsWith("INITIAL")) {
				resultStatus = Status.INITIAL;
			} else {
				resultStatus = Status.getStatus(responseFromURL);
			}
			if (resultStatus == Status.INITIAL) {
				String message = null;
				String mode = getPrerequisitesToString().split(":")[0];
				if (!Utils.isBlankOrNull(suiteInfo.browserType())) {
					message = "STARTED: " + getScriptName() + ", START MODE: " + mode + ", BROWSER: " + suiteInfo.browserType();
					dSuiteRunner.addToMessages(message);
				} else {
					message = "STARTED: " + getScriptName() + ",  START MODE: " + mode;
					dSuiteRunner.addToMessages(message);
				}
			} else {
				String message = getScriptName();
				String mode = getPrerequisitesToString().split(":")[0];
				String showStatus = resultStatus.toString();
				// SUCCESS and FAILURE are shown as PASSED and FAILED; every other status uses its
				// own name.
				if (resultStatus == Status.SUCCESS)
					showStatus = "PASSED";
				else if (resultStatus == Status.FAILURE)
					showStatus = "FAILED";
				message = showStatus + ": " + message;
				if (mode.equalsIgnoreCase("browser")) {
					message += ", BROWSER: " + suiteInfo.browserType();
				}
				dSuiteRunner.addToMessages(message);
			}
			status = resultStatus;
		}
		return status;
	}

	/**
	 * Does nothing unless execute has run and a node was recorded. Errors from the node propagate
	 * to the caller; the monitor catches and logs them.
	 */
	public void stop(boolean isTimedOut) throws Exception {
		synchronized (executeLock) {
			if (executed) {
				if (host == null) {
					return;
				}
				String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_stop?launcherId=" + Utils.encode(launcherId);
				if (isTimedOut) {
					url += "&timedOut=true";
				}
				Utils.readURLThrowException(url);
			}
		}
	}

	/**
	 * Unlike stop, a failed request is only logged, so callers can clean up several launchers in
	 * turn without one failure stopping the rest.
	 */
	public void cleanup() throws Exception {
		synchronized (executeLock) {
			if (executed) {
				if (host == null) {
					return;
				}
				String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_cleanup?launcherId=" + Utils.encode(launcherId)
						+ "&browserType=" + suiteInfo.browserType() + "&suiteId=" + suiteInfo.suiteId() + "&isSingleSession="
						+ suiteInfo.isSingleSession();
				try {
					Utils.readURLThrowException(url);
				} catch (Exception e) {
					logger.warning("Clean up of script " + scriptPath + " at node: " + host + ":" + port + " failed due to " + e.toString());
				}
			}
		}
	}

	public void resetUnsupportedAndAbortedNodes() {
		if (this.unsupportedNodes != null)
			this.unsupportedNodes.clear();
		if (this.abortedNodesRetries != null)
			this.abortedNodesRetries.clear();
	}

	/**
	 * For example, with a configured timeout of 60000 ms, a node idle for 75000 ms is recorded,
	 * and a later check showing 1000 ms removes it again.
	 */
	public void checkInactiveNode(DNode node) {
		long nodeInactiveTime = node.getInactiveTime();
		String nodeHost = node.getHost();
		if (nodeInactiveTime >= Configuration.getDrunInactiveNodeTimeout()) {
			addToInactiveNodes(nodeHost, nodeInactiveTime);
		} else {
			removeFromInactiveNodes(nodeHost);
		}
	}

	/**
	 * Creates the map even when there is nothing to remove, so later reads find it non-null.
	 */
	public void removeFromInactiveNodes(String node) {
		if (this.longInactiveNodes == null)
			this.longInactiveNodes = new HashMap<String, Long>();
		if (this.longInactiveNodes.containsKey(node)) {
			this.longInactiveNodes.remove(node);
			logger.info("Script " + getScriptName() + " - Node " + node + " removed from inactive nodes");
		}
	}

	/**
	 * Overwrites any earlier time for the node, so the map holds the latest measurement.
	 */
	public void addToInactiveNodes(String node, long time) {
		if (this.longInactiveNodes == null)
			this.longInactiveNodes = new HashMap<String, Long>();
		this.longInactiveNodes.put(node, time);
		logger.info("Script " + getScriptName() + " - Node " + node + " added to inactive nodes, " + "inactive time = " + time + " ms");
	}

	/**
	 * Each node is stored at most once, so repeated reports do not add duplicates.
	 */
	public void addUnsupportedNode(String node) {
		if (this.unsupportedNodes == null)
			this.unsupportedNodes = new ArrayList<String>();
		if (!this.unsupportedNodes.contains(node)) {
			this.unsupportedNodes.add(node);
			logger.info("Script " + getScriptName() + " - Node " + node + " added to unsupported nodes");
		}
	}

	/**
	 * The first abort on a node gives a count of 1, and each later call adds one.
	 */
	public void incrementAbortedNodeRetryCount(String node) {
		if (this.abortedNodesRetries == null)
			this.abortedNodesRetries = new HashMap<String, Integer>();
		int retryCount = this.abortedNodesRetries.get(node) == null ? 1 : this.abortedNodesRetries.get(node) + 1;
		this.abortedNodesRetries.put(node, retryCount);
		logger.info("Script " + getScriptName() + " - Node " + node + " internal abort retry count = " + retryCount);
	}

	/**
	 * A node is skipped if it is unsupported, if its abort count has reached the configured
	 * execute retry limit (e.g. 3 of 3), or if its recorded inactive time has reached the
	 * inactive-node timeout.
	 */
	public boolean ignoreNodeForExecution(String node) {
		boolean ignore = false;
		if ((this.unsupportedNodes != null && this.unsupportedNodes.contains(node))
				|| (this.abortedNodesRetries != null && this.abortedNodesRetries.get(node) != null
						&& this.abortedNodesRetries.get(node) >= Configuration.getDrunExecuteFailedRetryCount())
				|| (this.longInactiveNodes != null && this.longInactiveNodes.get(node) != null
						&& this.longInactiveNodes.get(node) >= Configuration.getDrunInactiveNodeTimeout())) {
			ignore = true;
		}
		return ignore;
	}

	/**
	 * Also returns true for an empty list, since no node can run the script.
	 */
	public boolean shouldExecutionStop(ArrayList<DNode> nodes) {
		for (DNode node : nodes) {
			if (!ignoreNodeForExecution(node.getHost()))
				// at least one node is available for executing script
				return false;
		}
		logger.info("Execution should stop for DTestLauncher script " + getScriptName());
		return true;
	}

	/**
	 * Polls until the run is done, ends in a retry status, or fails to poll too many times in a
	 * row. Giving up is the only path that reaches the code after the loop: it marks the run
	 * internally aborted, writes the script report and posts a message.
	 */
	private Thread monitor() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// The session is looked up on every pass, so a suite switched to an
					// interactive run is polled faster (800 ms instead of 3000 ms); a failure
					// during the check falls back to 3000 ms.
					Session session = Session.getInstance(suiteInfo.get("suiteId"));
					try {
						if (session != null && session.isInteractiveRun()) {
							Utils.sleep(800);
						} else {
							Utils.sleep(3000);
						}
					} catch (Exception e) {
						Utils.sleep(3000);
					}
					try {
						// fetchStatus reports most failures as INTERNAL_RETRY or INTERNAL_WAIT
						// instead of throwing; an exception that still escapes counts as one more
						// retry.
						Status resultStatus = fetchStatus();
						if (resultStatus == Status.INTERNAL_RETRY) {
							internalRetries++;
							logger.info(
									"Received INTERNAL_RETRY for script: " + getScriptName() + " at Node: " + host + " : Count of internalRetries: " + internalRetries);
						} else if (resultStatus == Status.INTERNAL_WAIT) {
							internalWaits++;
							logger.info(
									"Received INTERNAL_WAIT for script: " + getScriptName() + " at Node: " + host + " : Count of internalWaits: " + internalWaits);
						} else {
							// Any normal reply resets both counters, so only consecutive failures
							// count. With the default limits, three failed polls or ten socket
							// timeouts in a row end the loop.
							internalRetries = 0;
							internalWaits = 0;
						}
					} catch (Exception statusFoundButXMLFetchFailed) {
						internalRetries++;
						logger.warning(Utils.getStackTraceString(statusFoundButXMLFetchFailed));
						logger.info("Caught statusFoundButXMLFetchFailed ex for script: " + getScriptName() + " : Count of internalRetries: " + internalRetries);
					}
					if (internalRetries >= fetchStatusFailedRetryCount || internalWaits >= fetchStatusSocketTimeoutRetryCount) {
						break;
					} else if (status != null && status.isDone()) {
						String message = getScriptName();
						String mode = getPrerequisitesToString().split(":")[0];
						String showStatus = status.toString();
						if (status == Status.SUCCESS)
							showStatus = "PASSED";
						else if (status == Status.FAILURE)
							showStatus = "FAILED";
						message = showStatus + ": " + message;
						if (mode.equalsIgnoreCase("browser")) {
							message += ", BROWSER: " + suiteInfo.browserType();
						}
						dSuiteRunner.addToMessages(message);
						return;
					} else if (status == Status.FAILURE_RETRY || status == Status.ABORTED_RETRY) {
						if (lastLogData == null)
							lastLogData = new HashMap<String, String>();
						String hostPort = getHost() + ":" + getPort();
						lastLogData.put(hostPort, lastLogId);
						return;
					} else if (isTimedOut()) {
						try {
							stop(true);
						} catch (Exception e) {
							logger.warning(Utils.getStackTraceString(e));
						}
					}
				}
				// Configuration decides whether an internal abort is rerun or is final; only the
				// final case sets executed.
				if (Configuration.rerunScriptIfInternalAborted()) {
					status = Status.INTERNAL_ABORTED_RETRY;
				} else {
					status = Status.INTERNAL_ABORTED;
					executed = true;
				}
				endTime = System.currentTimeMillis();
				// If no script report row exists for scriptReportId yet, a new one is built from
				// ScriptInfo; otherwise the existing row gets the status and endTime minus
				// startTime.
				if (TestSummary.getCountOfScriptReport(scriptReportId) == 0) {
					addToScriptReport(status);
				} else {
					TestSummary.updateScriptReport(scriptReportId, status, getTimeTaken());
				}
				if (!isNoise)
					ReportHelper2.writeTestResultsToFS(launcherId, suiteInfo, true);

				// The log names whichever limit was hit: the failed-fetch count if that was
				// reached, otherwise the socket-timeout count.
				String loggerTail = " times for Script: " + getScriptName() + " on node " + getHost() + ":" + getPort() + " : Setting to " + status;
				if (internalRetries >= fetchStatusFailedRetryCount) {
					logger.info("Failed to fetch status consecutively more than " + fetchStatusFailedRetryCount + loggerTail);
				} else {
					logger.info("Failed to fetch status consecutively due to Socket Timeout more than " + fetchStatusSocketTimeoutRetryCount + loggerTail);
				}
				String message = getScriptName() + " has been internal aborted on browser " + suiteInfo.browserType();
				dSuiteRunner.addToMessages(message);
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * Builds the report from this launcher's current host and port, so it must run after execute
	 * has set them.
	 */
	private void addToScriptReport(Status status) {
		ScriptInfo scriptInfo = getScriptInfo(host, "" + port);
		Report report = new Report(scriptInfo, suiteInfo);
		report.addScriptReportToDBWithStatus(status);
	}

	/**
	 * For example, with timeOut 5000 the result is true once the clock reads 5000 or more; 0 never
	 * times out.
	 */
	private boolean isTimedOut() {
		if (this.timeOut == 0)
			return false;
		else if (System.currentTimeMillis() >= this.timeOut)
			return true;
		else
			return false;
	}

	protected void clearResult() throws Exception {
		String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_clearResult?launcherId=" + Utils.encode(launcherId) + "&sahisid="
				+ "sahi_0";
		Utils.readURLThrowException(url);
	}

	public synchronized Status getStatus() {
		return status;
	}

	public synchronized void setLoad(int noiseThreads) {
		load = noiseThreads;
	}

	public synchronized void markFailureBecauseOfMultipleAborts() {
		status = Status.FAILURE;
	}

	/**
	 * Returns null if no node was recorded. The node's reply has three fields separated by
	 * WORKERDELIMITER: status text, a batch of SQL statements and the new log id. A reply with
	 * fewer fields makes Scanner.next throw, which ends in INTERNAL_RETRY.
	 */
	private Status fetchStatus() throws Exception {
		if (host == null) {
			return null;
		}
		String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_getStatus?launcherId=" + Utils.encode(launcherId) + "&lastLogId=" + Utils.encode(lastLogId) + "&sahisid=" + "sahi_0";
		byte[] bytes = null;
		String data = null;
		try {
			bytes = Utils.readURLThrowException(url);
			data = new String(bytes);
			Scanner scanner = new Scanner(data).useDelimiter("__SAHIWORKERDELIMITER__");
			String statusStr = scanner.next().trim();
			String queries = scanner.next().trim();
			String newLastId = scanner.next().trim();
			// The queries run before lastLogId advances, so if running them throws, the next poll
			// asks for the same entries again.
			executeQueries(queries);
			lastLogId = newLastId;
			Status resultStatus = Status.getStatus(statusStr);
			// Artifacts are pulled only once, when the node reports a done status, and never for
			// noise runs. A failure here is only logged and does not change the returned status.
			if (resultStatus.isDone() && !isNoise) {
				try {
					// A positive batch size from Configuration selects paged image downloads; zero
					// or less fetches all images in one request.
					int noOfImg = Configuration.getDrunFetchNumberOfImagesInOneRequest();
					if (noOfImg > 0) {
						fetchSnapShotImagesInBatches();
					} else {
						fetchSnapShotImages();
					}
					if (dSuiteRunner.isJSCodeCoverageEnabled(suiteInfo))
						fetchJSCodeCoverage(false); // for javascript
					if (dSuiteRunner.isSahiCodeCoverageEnabled(suiteInfo))
						fetchJSCodeCoverage(true); // for sahi
					if (suiteInfo.isAutohealEnabled())
						fetchAutohealFiles();
					dSuiteRunner.updateSuiteReportDelayed(Status.RUNNING);
					ReportHelper2.writeTestResultsToFS(launcherId, suiteInfo, true);
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			status = resultStatus;
			return resultStatus;
		} catch (SocketTimeoutException socketTimeoutException) {
			logger.warning(Utils.getStackTraceString(socketTimeoutException));
			logger.info("Fetch Status for Script" + getScriptName() + " failed due to " + socketTimeoutException.getMessage()
					+ ". Hence setting INTERNAL_WAIT");
			return Status.INTERNAL_WAIT;
		} catch (Exception e) {
			// The raw reply is printed when it was received but could not be parsed or processed,
			// to help diagnose the problem.
			if (data != null) {
				System.out.println("\n\n\n");
				System.out.println(data);
				System.out.println("\n\n\n");
			}
			logger.warning(Utils.getStackTraceString(e));
			logger.info("Fetch Status for Script" + getScriptName() + " failed due to " + e.getMessage() + ". Hence setting INTERNAL_RETRY");
			return Status.INTERNAL_RETRY;
		}
	}

	/**
	 * Splits the batch on DELIMITER and runs each statement in order against the shared report
	 * database; an empty batch runs nothing.
	 */
	private void executeQueries(String queries) {
		final String DELIMITER = "__SAHIQUERY__";
		Scanner scanner = new Scanner(queries).useDelimiter(DELIMITER);
		while (scanner.hasNext()) {
			String sql = scanner.next();
			// PostgreSQL text values cannot contain NUL characters, so they are replaced with
			// spaces before the statement runs.
			if (Configuration.isPostgresql() && sql.contains("\0")) {
				sql = sql.replace('\0', ' ');
			}
			reportDB.executeSQL(sql);
		}
	}


	/**
	 * An empty reply means the node has no images. Otherwise the zip is written to the temp images
	 * folder under the launcher id, unpacked into the images folder and then deleted. Any error is
	 * logged and the run continues.
	 */
	private void fetchSnapShotImages() {
		try {
			String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_getSnapshotImages?launcherId=" + Utils.encode(launcherId) + "&sahisid=" + "sahi_0";
			byte[] bytes = Utils.readURL(url);
			if (bytes.length == 0) {
				return;
			}
			String destFolder = Configuration.getImagesDir();
			// save file to temp folder.
			new File(Configuration.getTempImagesDir()).mkdirs();
			String tempZipFilePath = Configuration.getTempImagesDir() + "/" + launcherId + ".zip";
			File file = new File(tempZipFilePath);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
				out.flush();
			} finally {
				out.close();
			}
			new ZipUtils().unzip(tempZipFilePath, destFolder);
			Utils.deleteFile(tempZipFilePath);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Requests images in pages: with a batch size of 10, request i asks for indexes i*10 to i*10+9
	 * (0–9, then 10–19). It stops at the first empty reply, and any error ends the loop after
	 * logging.
	 */
	private void fetchSnapShotImagesInBatches() {
		int noOfImg = Configuration.getDrunFetchNumberOfImagesInOneRequest();
		try {
			String destFolder = Configuration.getImagesDir();
			int i = 0;
			while (true) {
				String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_getSnapShotImagesInBatches?launcherId=" + Utils.encode(launcherId) + "&imageBatchFromIx=" + (i * noOfImg) + "&imageBatchToIx=" + (((i + 1) * noOfImg) - 1) + "&sahisid=" + "sahi_0";
				byte[] bytes = Utils.readURL(url);
				if (bytes.length == 0) {
					return;
				}
				if (i == 0)
					new File(Configuration.getTempImagesDir()).mkdirs();
				// The same temp path is reused for each batch, which works because every zip is
				// deleted once it has been unpacked.
				String tempZipFilePath = Configuration.getTempImagesDir() + "/" + launcherId + ".zip";
				File file = new File(tempZipFilePath);
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(bytes);
					out.flush();
				} finally {
					out.close();
				}
				new ZipUtils().unzip(tempZipFilePath, destFolder);
				Utils.deleteFile(tempZipFilePath);
				i++;
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * isSahiScript picks both the coverage type requested from the node and the local folder; the
	 * zip is written straight into that folder, unpacked there and then deleted.
	 */
	private void fetchJSCodeCoverage(boolean isSahiScript) {
		String fileName = null;
		try {
			String url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_getJSCodeCoverage?launcherId=" + Utils.encode(launcherId)
					+ "&sahisid=" + "sahi_0&isSahiScript=" + isSahiScript;
			byte[] bytes = Utils.readURL(url);
			if (bytes.length == 0) {
				return;
			}
			String destFolder = Configuration.getCodeCoverageDir(isSahiScript);
			String tempZipFilePath = destFolder + "/" + launcherId + ".zip";
			File file = new File(tempZipFilePath);
			// Kept so that the error message can name the file involved.
			fileName = file.getAbsolutePath();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
				out.flush();
			} finally {
				out.close();
			}
			new ZipUtils().unzip(tempZipFilePath, destFolder);
			Utils.deleteFile(tempZipFilePath);
		} catch (Exception e) {
			System.out.println("Exception for the file: " + fileName);
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Pulls a zip of the autoheal folder under the scripts copied to the node and unpacks it into
	 * the autoheal folder under the original scripts path; an empty reply means there is nothing
	 * to merge.
	 */
	private void fetchAutohealFiles() {
		try {
			String origScriptDirPath = suiteInfo.origScriptsPath();
			String copiedAutohealPath = Autoheal.getAutohealDirPath(suiteInfo.copiedScriptsPath());
			String url = "http://" + host + ":" + port + "/_s_/dyn/pro/Synchronizer_pullFile?originFolder=" + Utils.encode(copiedAutohealPath);
			byte[] bytes = Utils.readURL(url);
			if (bytes.length == 0) {
				return;
			}
			String autohealDirPath = Autoheal.getAutohealDirPath(Configuration.getAbsoluteUserPath(origScriptDirPath));
			String tempZipFilePath = Utils.concatPaths(autohealDirPath, (launcherId + ".zip"));
			File file = new File(tempZipFilePath);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
				out.flush();
			} finally {
				out.close();
			}
			new ZipUtils().unzip(tempZipFilePath, autohealDirPath, true);
			Utils.deleteFile(tempZipFilePath);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Turns any request failure into the NOT_STARTED status text, so callers always get a string
	 * to parse.
	 */
	private String readResponseFromURL(String url) {
		byte[] bytes = null;
		try {
			bytes = Utils.readURLThrowException(url);
		} catch (SocketTimeoutException socketTimeoutException) {
			logger.warning(Utils.getStackTraceString(socketTimeoutException));
			String host = url.substring(7, url.indexOf("/_s_/"));
			logger.info("Worker:execute for Script: " + getScriptName() + " failed on host " + host + " due to " + socketTimeoutException.getMessage()
					+ ". Setting NOT_STARTED");
			return Status.NOT_STARTED.toString();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			String host = url.substring(7, url.indexOf("/_s_/"));
			logger.info("Worker:execute for Script: " + getScriptName() + " failed on host " + host + " due to " + e.getMessage()
					+ ". Setting NOT_STARTED");
			return Status.NOT_STARTED.toString();
		}
		return new String(bytes);
	}

	/**
	 * Parses the reply with Status.getStatus, so a failed request yields NOT_STARTED.
	 */
	private Status readStatusFromURL(String url) {
		return Status.getStatus(readResponseFromURL(url));
	}

	public String getScriptPath() {
		return scriptPath;
	}

	/**
	 * Only the last path element, e.g. "suite/login.sah" gives "login.sah".
	 */
	public String getScriptName() {
		return new File(scriptPath).getName();
	}

	public void incrementRetryCount() {
		retryCount++;
	}

	public void decrementAbortedRetriesPending() {
		abortedRetriesPending--;
	}

	public void decrementFailureRetriesPending() {
		failureRetriesPending--;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void killAll(String browserType) {
		if (host == null) {
			return;
		}
		Utils.readURL("http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Worker_killAll?browserType=" + browserType + "&sahisid=sahi_0");
	}

	public XMLReport getXMLReport() {
		return xmlReport;
	}

	public void setNoise(boolean isNoise) {
		this.isNoise = isNoise;
	}

	public boolean isNoise() {
		return this.isNoise;
	}

	public Set<String> getScriptDepends() {
		return scriptDepends;
	}

	public void setScriptDepends(Set<String> scriptDepends) {
		this.scriptDepends = scriptDepends;
	}

	public SuiteInfo getSuiteInfo() {
		return this.suiteInfo;
	}

	/**
	 * Once set, the value is sent as toBeSkipped on every later execute call.
	 */
	public void markScriptAsToBeSkipped() {
		toBeSkipped = "toBeSkipped";
	}

	public String getScriptId() {
		return this.scriptId;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Maps startWith to an application type: null or "desktopbrowser" means BROWSER, the listed
	 * names match case-insensitively, and anything else is resolved by
	 * ApplicationType.getApplicationType. The start mode is added with capacity 1 when absent,
	 * then every entry is written as "name:capacity," with a trailing comma, e.g. "browser:1,".
	 * This creates or changes the prerequisites map.
	 */
	private String getPrerequisitesToString() {
		StringBuilder sb = new StringBuilder();
		String startWith = suiteInfo.startWith();
		ApplicationType startMode = (startWith == null || startWith.equalsIgnoreCase("desktopbrowser")) ? ApplicationType.BROWSER : ((startWith
				.equalsIgnoreCase("android")) ? ApplicationType.ANDROID : ((startWith.equalsIgnoreCase("ios")) ? ApplicationType.IOS : ((startWith
				.equalsIgnoreCase("windows")) ? ApplicationType.WINDOWS : ((startWith.equalsIgnoreCase("SAP")) ? ApplicationType.SAP : ((startWith
				.equalsIgnoreCase("androidbrowser")) ? ApplicationType.ANDROID_BROWSER : ((startWith.equalsIgnoreCase("iosbrowser")) ? ApplicationType.IOS_BROWSER
				: ((startWith.equalsIgnoreCase("java")) ? ApplicationType.JAVA : ((startWith.equalsIgnoreCase("none")) ? ApplicationType.GENERIC
						: ApplicationType.getApplicationType(startWith)))))))));
		if (prerequisites == null)
			prerequisites = new HashMap<String, Integer>();
		addStartModeIfNotExist(startMode);
		for (Map.Entry<String, Integer> entry : prerequisites.entrySet()) {
			String mode = entry.getKey();
			int requiredCapacity = entry.getValue();
			sb.append(mode);
			sb.append(":");
			sb.append(requiredCapacity);
			sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * An entry the caller already gave for the start mode keeps its own capacity.
	 */
	private void addStartModeIfNotExist(ApplicationType startMode) {
		Set<String> prerequisitesSet = this.prerequisites.keySet();
		if (!prerequisitesSet.contains(startMode.getName()))
			prerequisites.put(startMode.getName(), 1);
	}

	/**
	 * The port parameter is already a string and is copied as is; the load is sent as its decimal
	 * text, e.g. "-1" before setLoad is called.
	 */
	public ScriptInfo getScriptInfo(String host, String port) {
		ScriptInfo scriptInfo = new ScriptInfo(scriptPathRel2Suite, scriptPath, startURL, launcherId, Proxy.getId(), scriptArgs, scriptTags, suiteId2);
		scriptInfo.setWorkerInfo(host, "" + port, String.valueOf(load), "");
		return scriptInfo;
	}

	/**
	 * Keeps the earliest non-zero deadline: with 5000 stored, 3000 replaces it while 8000 and 0
	 * are ignored.
	 */
	public void resetTimeOut(long timeOut) {
		if (timeOut == 0)
			return;
		else if (this.timeOut == 0 || this.timeOut > timeOut)
			this.timeOut = timeOut;
	}

	public Map<String, Long> getAllTimeOuts() {
		return this.allTimeOuts;
	}

	/**
	 * Overwrites the deadline unconditionally, so passing 0 removes it, unlike resetTimeOut.
	 */
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
}
