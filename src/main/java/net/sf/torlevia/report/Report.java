package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;

/**
 * The report of one run of a script. The first logged step adds the script's SCRIPTREPORTS row
 * (no status while it runs) and a SCRIPT_START step; each step goes to STEPREPORTS and is counted
 * in the TestSummary; the end adds a SCRIPT_END step and writes the counts and the status. A
 * script that never ran gets its row with the status at once. When reports are logged
 * asynchronously, the writes run in order on a thread of this report.
 */
public class Report {
	private static ReportDB reportDB = ReportDB.getInstance();
	private final ScriptInfo scriptInfo;
	private final SuiteInfo suiteInfo;
	private final ExecutorService dbPersistExecutor;
	private final TestSummary summary;
	private final long startTime = System.currentTimeMillis();
	private boolean started = false;

	public Report(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		this.scriptInfo = scriptInfo;
		this.suiteInfo = suiteInfo;
		this.dbPersistExecutor = Configuration.isLogReportsAsync() ? Executors.newSingleThreadExecutor() : null;
		this.summary = new TestSummary(scriptInfo, suiteInfo, dbPersistExecutor);
	}

	/**
	 * type is a result type, optionally followed by "$" and a subtype, such as "failure$healed".
	 */
	public synchronized void addResult(String message, String type, String debugInfo, String failureMsg, int stepId) {
		if (!started) {
			started = true;
			persist(() -> ReportHelper2.addScriptReportToDB(scriptInfo, suiteInfo, startTime));
			log(new TestResult(scriptInfo.getScriptName(), ResultType.SCRIPT_START, null, null, 0, "", null));
		}
		String[] types = type.split("\\$");
		ResultType subtype = types.length > 1 ? ResultType.getResultType(types[1]) : null;
		log(new TestResult(message, ResultType.getResultType(types[0]), debugInfo, failureMsg, stepId, "", subtype));
	}

	/**
	 * Sets the screenshot (or comma-separated artifact files) of the step with this id and type.
	 */
	public synchronized void setScreenShot(final String stepId, final String fileName, String type) {
		ResultType resultType = type == null ? null : ResultType.getResultType(type);
		// An error is stored as a failure when errors are logged as failures.
		if (resultType == ResultType.ERROR && Configuration.isLoggingErrorAsFailureEnabled()) {
			resultType = ResultType.FAILURE;
		}
		final String messageType = resultType == null ? null : resultType.toString();
		persist(() -> ReportHelper2.setScreenShotForStep(stepId, fileName, messageType, scriptInfo));
	}

	/** A key and value under an entity name, such as "suiteInfo::<suiteId>". */
	public void addToGenericEntityTable(String type, String key, String value) {
		reportDB.executeSQL("insert into GENERIC_ENTITIES (ENTITYNAME, ENTITYKEY, ENTITYVALUE) values (?, ?, ?)", type,
				key, value);
	}

	/**
	 * Ends the report with this status. The status joins what the steps showed; the summary
	 * decides which one is stored.
	 */
	public synchronized void addScriptReportToDBWithStatus(final Status status) {
		if (!started) {
			persist(() -> ReportHelper2.addScriptReportToDBWithStatus(scriptInfo, suiteInfo, startTime, status));
		} else {
			log(new TestResult(status.toString(), ResultType.SCRIPT_END, null, null, 0, "", null));
			summary.setTimeTaken(System.currentTimeMillis() - startTime);
			if (status == Status.USER_ABORTED) {
				summary.setUserAborted(true);
			} else if (status == Status.ABORTED_TIMEOUT) {
				summary.setTimedOut(true);
			} else if (status == Status.ABORTED) {
				summary.setAborted(true);
			} else if (status == Status.ERROR) {
				summary.setError(true);
			} else if (status == Status.FAILURE) {
				summary.setFail(true);
			}
			persist(() -> summary.persist());
		}
		if (dbPersistExecutor != null) {
			dbPersistExecutor.shutdown();
		}
	}

	private void log(final TestResult result) {
		summary.incrementCounts(result);
		persist(() -> result.persist(scriptInfo, suiteInfo));
	}

	private void persist(Runnable write) {
		if (dbPersistExecutor != null) {
			dbPersistExecutor.submit(write);
		} else {
			write.run();
		}
	}
}
