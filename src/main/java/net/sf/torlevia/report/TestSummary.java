/*
 * Tracks the outcome of one script run from a stream of TestResult events and writes it to the
 * report database. incrementCounts is the entry point for each event: it counts steps, failures,
 * errors and successes and sets script-level flags. Test-case and group start events push
 * summaries onto stacks, results in between mark the open test case, and end events pop, persist
 * and fold the case's status back into the script flags. persist() tallies per-test-case outcomes
 * into the SCRIPTREPORTS row, and status() derives the overall script status. Step rows that began
 * a test case or group are rewritten in STEPREPORTS with a status string, found by a marker value,
 * either directly or through an executor.
 */
package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

public class TestSummary {
	private static final Logger logger = Logger.getLogger(TestSummary.class.getName());

	private String logFileName = null;
	private boolean addLink = false;
	/**
	 * Counts only real step results; structural events and _log/_artifact messages are excluded in
	 * incrementCounts.
	 */
	private int steps = 0;
	private int failures, errors, successes;
	private boolean fail = false;
	private boolean aborted;
	private boolean userAborted = false;
	private long timeTaken;
	private String suiteName;
	private String suiteDir;
	private List<TestCaseSummary> testCaseSummaries = new ArrayList<TestCaseSummary>();
	/**
	 * Test cases currently open, innermost on top; the top entry receives failure, error and abort
	 * results.
	 */
	private Stack<TestCaseSummary> summaryStack = new Stack<TestCaseSummary>();
	private Stack<GroupSummary> groupSummaryStack = new Stack<GroupSummary>();
	/**
	 * Step IDs already counted as failures, so repeated FAILURE results for one step raise the
	 * failure count only once.
	 */
	private Set<Integer> failureStepIdSet = new HashSet<Integer>();
	private int tcCount;
	private int tcPassed;
	private int tcFailed;
	private final SuiteInfo suiteInfo;
	private final ScriptInfo scriptInfo;
	private boolean isTimedOut;
	private boolean error = false;
	private int tcError;
	private int tcSkipped;
	private int tcAborted;
	private int tcAbortedTimeout;
	private int tcNotSupported;
	
	/**
	 * Stays null with the two-argument constructor, but setStepFailureMessageAsStatus dereferences
	 * it whenever async report logging is enabled, so that mode needs the three-argument
	 * constructor.
	 */
	protected ExecutorService dbPersistExecutor = null;

	/**
	 * Insertion-ordered and duplicate-free, so each status appears once, in order of first
	 * occurrence.
	 */
	private Set<Status> intermediateStatuses = new LinkedHashSet<Status>();

	private static ReportDB reportDB = ReportDB.getInstance();

	public TestSummary(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		this.scriptInfo = scriptInfo;
		this.suiteInfo = suiteInfo;
	}

	public TestSummary(ScriptInfo scriptInfo, SuiteInfo suiteInfo, ExecutorService dbPersistExecutor) {
		this.scriptInfo = scriptInfo;
		this.suiteInfo = suiteInfo;
		this.dbPersistExecutor = dbPersistExecutor;
	}

	public boolean addLink() {
		return addLink;
	}

	public void setAddLink(boolean addLink) {
		this.addLink = addLink;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public int getSuccesses() {
		return successes;
	}

	public void setSuccesses(int successes) {
		this.successes = successes;
	}

	public int getFailures() {
		return failures;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}

	public String getScriptName() {
		return scriptInfo.getScriptName();
	}

	/**
	 * A script that did not run reports 0 steps whatever has been counted.
	 */
	public int getSteps() {
		if (!scriptInfo.isRan()) {
			return 0;
		}
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public void incrementFailures() {
		this.failures++;
	}

	public boolean hasFailed() {
		return fail;
	}

	public boolean hasError() {
		return error;
	}

	public boolean hasAborted() {
		return aborted;
	}

	public boolean hasUserAborted() {
		return userAborted;
	}

	public void incrementErrors() {
		this.errors++;
	}

	public void incrementSuccesses() {
		this.successes++;
	}

	public void setFail(boolean fail) {
		this.fail = fail;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public void setUserAborted(boolean userAborted) {
		this.userAborted = userAborted;
	}

	public long getTimeTaken() {
		if (!scriptInfo.isRan()) {
			return 0;
		}
		return timeTaken;
	}

	public String getSuiteName() {
		return suiteName;
	}

	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	public void setSuiteName(String suiteName) {
		this.suiteName = suiteName;
	}

	public void setSuiteDir(String suiteDir) {
		this.suiteDir = suiteDir;
	}

	public String getSuiteDir() {
		return suiteDir;
	}

	public void setTestCaseSummaries(List<TestCaseSummary> testCaseSummaries) {
		this.testCaseSummaries = testCaseSummaries;
	}

	public List<TestCaseSummary> getTestCaseSummaries() {
		return testCaseSummaries;
	}

	/**
	 * Skipped and not-supported script states win outright; otherwise flags are checked in order
	 * userAborted, timed out, aborted, error, fail. For example, with userAborted and fail both
	 * set the result is USER_ABORTED; with only fail set and one failure retry pending it is
	 * FAILURE_RETRY.
	 */
	public Status status() {
		if (scriptInfo.getStatus() == Status.SKIPPED || scriptInfo.getStatus() == Status.NOT_SUPPORTED) {
			// skipped or not supported
			return scriptInfo.getStatus();
		} else {
			final Status status = userAborted ? Status.USER_ABORTED : isTimedOut ? Status.ABORTED_TIMEOUT : aborted ? Status.ABORTED : error ? Status.ERROR
					: fail ? Status.FAILURE : Status.SUCCESS;
			if ((status == Status.FAILURE || status == Status.ERROR) && scriptInfo.getFailureRetryPending() > 0) {
				return Status.FAILURE_RETRY;
			}
			if (status == Status.ABORTED && scriptInfo.getAbortedRetryPending() > 0) {
				return Status.ABORTED_RETRY;
			}
			return status;
		}

	}

	/**
	 * ERROR is recorded as FAILURE when logging errors as failures is enabled; a HEALED subtype is
	 * added independently of the main type.
	 */
	public void updateIntermediateStatuses(ResultType type, ResultType subtype) {
		if (type == ResultType.ERROR) {
			if (Configuration.isLoggingErrorAsFailureEnabled()) {
				intermediateStatuses.add(Status.FAILURE);
			} else {
				intermediateStatuses.add(Status.ERROR);
			}
		} else if (type == ResultType.FAILURE) {
			intermediateStatuses.add(Status.FAILURE);
		}
		if (subtype == ResultType.HEALED) {
			intermediateStatuses.add(Status.HEALED);
		}
	}

	public String getIntermediateStatuses() {
		// Strips the set's brackets, e.g. [FAILURE, HEALED] becomes "FAILURE, HEALED".
		return intermediateStatuses.toString().replace("[", "").replace("]", "");
	}

	public void incrementSteps() {
		this.steps++;
	}

	/**
	 * The test case most recently closed by TESTCASE_END; reused by the next TESTCASE_START if it
	 * was marked retried. Local variables named lastSummary inside incrementCounts shadow this
	 * field.
	 */
	private TestCaseSummary lastSummary;

	public void incrementCounts(TestResult result) {
		// Test-case, group and script markers, RAW output and _log/_artifact messages are not
		// counted as steps.
		if (!ResultType.TESTCASE_START.equals(result.type) && !ResultType.TESTCASE_END.equals(result.type)
				&& !ResultType.GROUP_START.equals(result.type) && !ResultType.GROUP_END.equals(result.type)
				&& !ResultType.SCRIPT_START.equals(result.type) && !ResultType.SCRIPT_END.equals(result.type) && !ResultType.RAW.equals(result.type) && !result.message.startsWith("_log")
				&& !result.message.startsWith("_artifact")) {
			incrementSteps();
		}

		if (!summaryStack.isEmpty()) {
			final TestCaseSummary lastSummary = summaryStack.peek();
			lastSummary.updateIntermediateStatuses(result.type, result.subtype);
		}

		// ERROR falls into this failure branch only when errors are logged as failures; otherwise
		// it reaches the error/abort branch below.
		if (ResultType.FAILURE.equals(result.type) || (ResultType.ERROR.equals(result.type) && Configuration.isLoggingErrorAsFailureEnabled())) {
			boolean prevFail = fail;
			if (!failureStepIdSet.contains(result.stepId)) {
				incrementFailures();
				failureStepIdSet.add(result.stepId);
			}
			fail = true;
			if (!summaryStack.isEmpty()) {
				final TestCaseSummary lastSummary = summaryStack.peek();
				// On the first failure, if the open test case still has failure retries pending,
				// the script fail flag is put back to false so a case that will be retried does
				// not fail the script; the failure count is still raised.
				if (!prevFail && lastSummary.getFailureRetryPending() > 0) {
					fail = prevFail;
				}
				lastSummary.setFailed(true);
				lastSummary.setFailureMessage(result.failureMsg);
				// The start row is rewritten once and the marker cleared, so later events in the
				// same case do not rewrite it again.
				if (!lastSummary.getMarkerTestCaseStart().isEmpty()) {
					setStepFailureMessageAsStatus("FAILURE", lastSummary.getMarkerTestCaseStart(), false);
					lastSummary.setMarkerTestCaseStart("");
				}

			}
		} else if (ResultType.ERROR.equals(result.type) || ResultType.ABORTED.equals(result.type) || ResultType.USER_ABORTED.equals(result.type) || ResultType.ABORTED_TIMEOUT.equals(result.type)) {
			// Stays FAILURE only for USER_ABORTED; the other branches replace it.
			String status = "FAILURE";
			boolean prevAborted = aborted, prevError = error;
			// User abort, timeout and abort each add a failure, while ERROR adds an error instead;
			// user abort sets no script flag here, since userAborted is set only through its
			// setter.
			if (ResultType.USER_ABORTED.equals(result.type)) {
				incrementFailures();
			} else if (ResultType.ABORTED_TIMEOUT.equals(result.type)) {
				incrementFailures();
				isTimedOut = true;
				status = "ABORTED_TIMEOUT";
			} else if (ResultType.ABORTED.equals(result.type)) {
				incrementFailures();
				aborted = true;
				status = "ABORTED";
			} else if (ResultType.ERROR.equals(result.type)) {
				error = true;
				incrementErrors();
				status = "ERROR";
			}

			// An error or abort closes out the open test case (end time, persist, final status)
			// without popping it; the later TESTCASE_END pops it and persists it again.
			if (!summaryStack.isEmpty()) {
				final TestCaseSummary lastSummary = summaryStack.peek();
				if (ResultType.USER_ABORTED.equals(result.type)) {
					lastSummary.setUserAborted(true);
				} else if (ResultType.ABORTED_TIMEOUT.equals(result.type)) {
					lastSummary.setTimedOut(true);
				} else if (ResultType.ABORTED.equals(result.type)) {
					lastSummary.setAborted(true);
					// As with failures, an abort is not raised to the script while the test case
					// still has abort retries pending.
					if (!prevAborted && lastSummary.getAbortedRetryPending() > 0) {
						aborted = prevAborted;
					}
				} else if (ResultType.ERROR.equals(result.type)) {
					if (Configuration.isLoggingErrorAsFailureEnabled()) {
						lastSummary.setFailed(true);
					} else {
						lastSummary.setError(true);
					}
					// Failure retries pending also suppress the script-level error flag, the same
					// way as for failures.
					if (!prevError && lastSummary.getFailureRetryPending() > 0) {
						error = prevError;
					}
				} else {
					lastSummary.setFailed(true);
				}
				lastSummary.setEndTime(result.time);
				lastSummary.setFailureMessage(result.failureMsg);
				lastSummary.persist(scriptInfo.getScriptReportId(), suiteInfo.suiteReportId());
				setFinalStatus(lastSummary);

				if (!lastSummary.getMarkerTestCaseStart().isEmpty()) {
					setStepFailureMessageAsStatus(status, lastSummary.getMarkerTestCaseStart(), false);
					lastSummary.setMarkerTestCaseStart("");
				}

			}
			// update status on groups
			if (!groupSummaryStack.isEmpty()) {
				if (ResultType.ABORTED_TIMEOUT.equals(result.type) || ResultType.USER_ABORTED.equals(result.type)) {
					final GroupSummary lastKeywordSummary = groupSummaryStack.peek();
					if (!lastKeywordSummary.getMarkerTestCaseStart().isEmpty()) {
						setStepFailureMessageAsStatus(status, lastKeywordSummary.getMarkerTestCaseStart(), true);
						lastKeywordSummary.setMarkerTestCaseStart("");
					}
				}
			}

		} else if (ResultType.SUCCESS.equals(result.type)) {
			incrementSuccesses();
		} else if (ResultType.TESTCASE_START.equals(result.type)) {
			// Start messages beginning with "[//" open no summary.
			if (!result.message.startsWith("[//")) {
				TestCaseSummary testCaseSummary;
				// A retried test case reuses its summary with flags, intermediate statuses and
				// persisted mark reset, so the rerun replaces it instead of adding a second list
				// entry.
				if (lastSummary != null && lastSummary.isRetried()) {
					testCaseSummary = lastSummary;
					lastSummary.setFailed(false);
					lastSummary.setError(false);
					lastSummary.resetIntermediateStatuses();
					lastSummary.setAborted(false);
					lastSummary.setMarkPersisted(false);
				} else {
					testCaseSummary = new TestCaseSummary(scriptInfo, suiteInfo);
					testCaseSummaries.add(testCaseSummary);
				}
				testCaseSummary.setIdAndDescription(result.message);
				testCaseSummary.setStartTime(result.time);
				testCaseSummary.setScriptName(getScriptName());
				// The start event's failureMsg carries the marker later used to find this case's
				// start row in STEPREPORTS.
				testCaseSummary.setMarkerTestCaseStart(result.failureMsg);
				summaryStack.push(testCaseSummary);
			}
		} else if (ResultType.TESTCASE_END.equals(result.type)) {
			if (!summaryStack.isEmpty()) {
				lastSummary = summaryStack.pop();
				lastSummary.setEndTime(result.time);
				lastSummary.persist(scriptInfo.getScriptReportId(), suiteInfo.suiteReportId());
				setFinalStatus(lastSummary);
				if (!lastSummary.getMarkerTestCaseStart().isEmpty()) {
					// Error outranks failure, which outranks success.
					final String status = lastSummary.isError() ? "ERROR" : lastSummary.isFailed() ? "FAILURE" : "SUCCESS";
					setStepFailureMessageAsStatus(status, lastSummary.getMarkerTestCaseStart(), false);
					lastSummary.setMarkerTestCaseStart("");
				}
			}
		} else if (ResultType.GROUP_START.equals(result.type)) {
			if (!result.message.startsWith("[//")) {
				// Group summaries exist only to carry the start marker; GROUP_END pops them
				// without persisting.
				GroupSummary keywordSummary = new GroupSummary();
				keywordSummary.setIdAndDescription(result.message);
				keywordSummary.setStartTime(result.time);
				keywordSummary.setScriptName(getScriptName());
				keywordSummary.setMarkerTestCaseStart(result.failureMsg);
				groupSummaryStack.push(keywordSummary);
			}
		} else if (ResultType.GROUP_END.equals(result.type)) {
			if (!groupSummaryStack.isEmpty()) {
				groupSummaryStack.pop();
			}
		}
	}

	/**
	 * Raises at most one script flag from the summary's status name and never clears any, so a
	 * script flag, once set here, stays set.
	 */
	public void setFinalStatus(TestCaseSummary summary) {
		if (summary.getStatus(true).equals(Status.ABORTED.getName())) {
			aborted = true;
		} else if (summary.getStatus(true).equals(Status.ERROR.getName())) {
			error = true;
		} else if (summary.getStatus(true).equals(Status.FAILURE.getName())) {
			fail = true;
		}
	}

	private void setStepFailureMessageAsStatus(String status, String timestamp, boolean isGroup) {
		final String messageType = isGroup ? "GROUP_START" : "TESTCASE_START";

		// Matches the start row by script report id, marker value and message type, so only that
		// script's test-case or group start row is updated.
		final String sql = "update STEPREPORTS set FAILUREMESSAGE=" + SQLUtils.sqlString(status) + " where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptInfo.getScriptReportId())
				+ " and FAILUREMESSAGE=" + SQLUtils.sqlString(timestamp) + " and MESSAGETYPE=" + SQLUtils.sqlString(messageType);

		if (Configuration.isLogReportsAsync()) {
			// Once the executor is shut down the update is dropped silently.
			if (dbPersistExecutor.isShutdown()) {
				return;
			}
			dbPersistExecutor.submit(new Runnable() {
				public void run() {
					reportDB.executeAndLogSQL(sql, scriptInfo);
				}
			});
		} else {
			reportDB.executeAndLogSQL(sql, scriptInfo);
		}
	}

	public void persist() {
		// tcCount includes retried entries, but the loop skips them, so the outcome counts can sum
		// to less than tcCount.
		tcCount = testCaseSummaries.size();
		tcPassed = 0;
		tcFailed = 0;
		tcError = 0;
		tcSkipped = 0;
		tcAborted = 0;
		tcAbortedTimeout = 0;
		tcNotSupported = 0;
		for (int i = 0; i < tcCount; i++) {
			if (testCaseSummaries.get(i).isRetried()) {
				continue;
			}
			// Each case lands in exactly one bucket, checked in this order: not supported,
			// skipped, timed out, aborted or user aborted, error, failed, passed.
			if (testCaseSummaries.get(i).isNotSupported()) {
				tcNotSupported++;
			} else if (testCaseSummaries.get(i).isSkipped()) {
				tcSkipped++;
			} else if (testCaseSummaries.get(i).isTimedOut()) {
				tcAbortedTimeout++;
			} else if (testCaseSummaries.get(i).isAborted() || testCaseSummaries.get(i).isUserAborted()) {
				tcAborted++;
			} else if (testCaseSummaries.get(i).isError()) {
				if (Configuration.isLoggingErrorAsFailureEnabled()) {
					tcFailed++;
				} else {
					tcError++;
				}
			} else if (testCaseSummaries.get(i).isFailed()) {
				tcFailed++;
			} else {
				tcPassed++;
			}
		}

		// getSteps and getTimeTaken give 0 for a script that did not run, and status() applies the
		// retry-pending rules.
		final String sql = "update SCRIPTREPORTS set TOTALSTEPS=" + getSteps() + ", FAILURES=" + getFailures() + ", ERRORS=" + getErrors() + ", TCCOUNT=" + tcCount
				+ ", TCPASSED=" + tcPassed + ", TCFAILED=" + tcFailed + ", TCERROR=" + tcError + ", TCSKIPPED=" + tcSkipped + ", TCABORTED=" + tcAborted + ", TCABORTEDTIMEOUT=" + tcAbortedTimeout
				+ ", TCNOTSUPPORTED=" + tcNotSupported + ", TIMETAKEN=" + getTimeTaken() + ", SCRIPTSTATUS=" + SQLUtils.sqlString(status().toString()) + ", SCRIPTINFO="
				+ SQLUtils.sqlString(scriptInfo.toStringForDB()) + ", SCRIPTINTERMEDIATESTATUSES=" + SQLUtils.sqlString(getIntermediateStatuses()) + ", THREADNO=" + scriptInfo.getThreadNo()
				+ ", NODEREPORTID=" + SQLUtils.sqlString(scriptInfo.getNodeReportId()) + " where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptInfo.getScriptReportId());
		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	public static int getCountOfScriptReport(String scriptReportId) {
		// Reads the cell at row index 1, column 0 of the result; any exception, such as a missing
		// row or a non-numeric value, is logged and 0 is returned.
		final String sql = "select count(*) from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId);
		try {
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList(sql);
			return Integer.parseInt(result.get(1).get(0));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return 0;
	}

	public static void updateScriptReport(String scriptReportId, Status status, long timeTaken) {
		// Updates only time taken and status, and goes through executeSQL rather than the logging
		// variant used elsewhere.
		final String sql = "update SCRIPTREPORTS set TIMETAKEN=" + timeTaken + ", SCRIPTSTATUS=" + SQLUtils.sqlString(status.toString()) + "where SCRIPTREPORTID="
				+ SQLUtils.sqlString(scriptReportId);
		reportDB.executeSQL(sql);
	}

	/**
	 * These test-case counts hold 0 until persist() has computed them.
	 */
	public int getTestCaseCount() {
		return tcCount;
	}

	public int getTestCasePassedCount() {
		return tcPassed;
	}

	public int getTestCaseFailedCount() {
		return tcFailed;
	}

	public int getTestCaseErrorCount() {
		return tcError;
	}

	public boolean isTimedOut() {
		return isTimedOut;
	}

	public void setTimedOut(boolean isTimedOut) {
		this.isTimedOut = isTimedOut;
	}
}
