/*
 * Holds the outcome of one test case: caller-set flags (failed, error, aborted, skipped, timed
 * out, user aborted), start and end times, an id and description parsed from a message, and a set
 * of intermediate statuses gathered from step results. persist turns these flags, the script's own
 * status and the remaining retry counts into one status string. It writes one row to
 * TESTCASEREPORTS through the shared ReportDB, then ignores later calls until
 * setMarkPersisted(false). getStatus() recomputes a label from the flags alone, while
 * getStatus(boolean) and isRetried read the string that persist stored.
 */
package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

/**
 * Summary of a test case executed.
 */
public class TestCaseSummary {
    private String description;
    private boolean failed = false;
    private String scriptName;
    private Date startTime;
    private Date endTime;
    private String testCaseReportId;

    private boolean markPersisted = false;
    private ScriptInfo scriptInfo;
    private String failureMessage = "";

    private String markerTestCaseStart = "";
    private boolean userAborted = false;
    private boolean isTimedOut;
    private boolean error = false;
    private boolean skipped = false;
    private boolean aborted = false;
    private boolean notSupported = false;
    /**
     * A LinkedHashSet keeps first-insertion order and drops duplicates, so a status reported by
     * many steps appears once in the persisted list.
     */
    private Set<Status> intermediateStatuses = new LinkedHashSet<>();
    private SuiteInfo suiteInfo = null;
    /**
     * Written only by persist, so it stays null until the first persist call.
     */
    private String status;
    
    /**
     * Retry budgets copied from the suite by the two-argument constructor; persist lowers them by
     * one each time it records a retry status. With the one-argument constructor both stay 0, so
     * no retry status is ever produced.
     */
    private int failureRetryPending = 0;
    private int abortedRetryPending = 0;
    
    public int getFailureRetryPending() {
        return failureRetryPending;
    }
    
    public int getAbortedRetryPending() {
        return abortedRetryPending;
    }
    
    private static ReportDB reportDB = ReportDB.getInstance();

    public TestCaseSummary(ScriptInfo scriptInfo) {
        this.scriptInfo = scriptInfo;
    }

    public TestCaseSummary(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
        this.scriptInfo = scriptInfo;
        this.suiteInfo = suiteInfo;
        // suiteInfo must be non-null here.
        this.failureRetryPending = suiteInfo.getTcFailureRetryCount();
        this.abortedRetryPending = suiteInfo.getTcAbortedRetryCount();
    }

    public String getIntermediateStatus() {
        // Takes the set's bracketed, comma-separated text and strips the brackets, so two entries
        // become "A, B" and an empty set yields an empty string.
        return intermediateStatuses.toString().replace("[", "").replace("]", "");
    }

    public void resetIntermediateStatuses() {
        intermediateStatuses.clear();
    }

    /**
     * The type picks FAILURE or ERROR, and the subtype can add HEALED on top. Other types add
     * nothing, so a healed success records only HEALED.
     */
    public void updateIntermediateStatuses(ResultType type, ResultType subtype) {
        // Map ERROR to Failure/Error based on configuration
        if (type == ResultType.ERROR) {
            if (Configuration.isLoggingErrorAsFailureEnabled()) {
                intermediateStatuses.add(Status.FAILURE);
            } else {
                intermediateStatuses.add(Status.ERROR);
            }
        } else if (type == ResultType.FAILURE) {
            intermediateStatuses.add(Status.FAILURE);
        }

        // HEALED subtype needs to be mapped to HEALED status irrespective of
        // type
        if (subtype == ResultType.HEALED) {
            intermediateStatuses.add(Status.HEALED);
        }

    }


    public void setIdAndDescription(String msg) {
        // Example: "[TC-12] Login works" gives id "TC-12" and description "Login works". find()
        // searches anywhere, so text before the first bracket is dropped. The lazy group stops at
        // the first "]". Without brackets, the whole message becomes the description untrimmed and
        // the id is left unchanged.
        Pattern pattern = Pattern.compile("\\[(.*?)\\](.*)".toString());
        Matcher matcher = pattern.matcher(msg);
        if (matcher.find()) {
            testCaseReportId = matcher.group(1).trim();
            description = matcher.group(2).trim();
        } else {
            description = msg;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getStatus() {
        // Precedence is not supported, then skipped, aborted, error and failed. Timeout and user
        // abort are not considered here, unlike in persist.
        String status = "SUCCESS";
        if (isNotSupported()) {
            status = "NOT_SUPPORTED";
        } else if (isSkipped()) {
            status = "SKIPPED";
        } else if (isAborted()) {
            status = "ABORTED";
        } else if (isError()) {
            status = "ERROR";
        } else if (isFailed()) {
            status = "FAILURE";
        }
        return status;
    }

    /**
     * The argument is ignored. This returns the string stored by persist, or null before the first
     * persist call.
     */
    public String getStatus(boolean isPersisted) {
        return status;
    }

    

    public void setFailureMessage(String failureMessage) {
        // Appends rather than replaces, each time with a trailing newline: calls with "a" then "b"
        // leave "a\nb\n".
        this.failureMessage += failureMessage + "\n";
    }

    public void setMarkerTestCaseStart(String timestamp) {
        markerTestCaseStart = timestamp;
    }

    public String getMarkerTestCaseStart() {
        return markerTestCaseStart;
    }

    public long getTime() {
        // Duration in milliseconds, or -1 when either bound is missing. For example, start 1000
        // and end 3500 give 2500.
        if ((startTime != null) && (endTime != null)) {
            return endTime.getTime() - startTime.getTime();
        }
        return -1;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isUserAborted() {
        return userAborted;
    }

    public void setUserAborted(boolean userAborted) {
        this.userAborted = userAborted;
    }

    public Object toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<testCaseSummary>");
        sb.append(Utils.createSimpleXMLTag("testCaseReportId", testCaseReportId));
        sb.append(Utils.createSimpleXMLTag("description", description));
        // Status here comes from the failed flag only, so error, aborted or skipped cases still
        // show SUCCESS in the XML.
        sb.append(Utils.createSimpleXMLTag("status", failed ? "FAILURE" : "SUCCESS"));
        sb.append(Utils.createSimpleXMLTag("timeTaken", "" + getTime()));
        sb.append(Utils.createSimpleXMLTag("scriptName", scriptName));
        sb.append(Utils.createSimpleXMLTag("failureMessage", failureMessage));
        sb.append("</testCaseSummary>");
        return sb.toString();
    }

    public String getId() {
        return testCaseReportId;
    }

    public void setMarkPersisted(boolean markPersisted) {
        this.markPersisted = markPersisted;
    }
    

    public void persist(String scriptReportId, String suiteReportId) {
	
        // Guards against a second insert. Only setMarkPersisted(false) re-enables persisting.
        if (markPersisted) {
            return;
        }

        // A user abort outranks the script status and every flag.
        if (isUserAborted()) {
            this.status = "USER_ABORTED";
        } else if (this.scriptInfo.getStatus() == Status.SKIPPED || this.scriptInfo.getStatus() == Status.NOT_SUPPORTED) {
            this.status = this.scriptInfo.getStatus().getName();

            // Sets the matching flag so that getStatus() agrees with the persisted status.
            if (this.status == "SKIPPED") {
                this.setSkipped(true);
            } else if (this.status == "NOT_SUPPORTED") {
                this.setNotSupported(true);
            }
        } else {
            // A timeout outranks abort and failure, and it consumes no retry.
            if (this.isTimedOut) {
                this.status = Status.ABORTED_TIMEOUT.toString();
            } else if (this.isAborted()) {
                // Example: with abortedRetryPending 2, the first two aborted persists record
                // ABORTED_RETRY and the third records ABORTED.
                if (this.abortedRetryPending > 0 ) {
                    this.status = Status.ABORTED_RETRY.getName() ;
                    this.abortedRetryPending -- ;
                } else {
                    this.status = "ABORTED"; 
                }
            } else if ((this.error || this.failed) && this.failureRetryPending > 0) {
                
                // Error and failure share the failure budget. Both flags are cleared so the next
                // attempt, persisted after setMarkPersisted(false), starts from a clean state.
                this.status = Status.FAILURE_RETRY.getName() ;
                this.failureRetryPending -- ;
                //Reset Failure nad Error flag if retry is required
                if (this.error) this.error = false;
                if (this.failed) this.failed = false;
            } else if (this.error) {
                this.status = "ERROR";
            } else if (this.failed) {
                this.status = "FAILURE";
            } else {
                this.status = "SUCCESS";
            }            
        }
        // Set before the insert runs, so a failing insert is not repeated by calling persist
        // again.
        markPersisted = true;
        String sql = "insert into TESTCASEREPORTS (TESTCASEREPORTID, SCRIPTREPORTID, SUITEREPORTID, DESCRIPTION, TCSTATUS, TIMETAKEN, " + "SCRIPTNAME, FAILUREMESSAGE, SUITEID, TCINTERMEDIATESTATUSES) values ("
                + SQLUtils.sqlString(Utils.escapeHTML(testCaseReportId))
                + ", " + SQLUtils.sqlString(scriptReportId)
                + ", " + SQLUtils.sqlString(suiteReportId)
                + ", " + SQLUtils.sqlString(description)
                + ", " + SQLUtils.sqlString(status)
                + ", " + getTime()
                + ", " + SQLUtils.sqlString(scriptName)
                + ", " + SQLUtils.sqlString(Utils.limitString(failureMessage, Configuration.getSahiDbLogCharactersLimit()))
                + ", " + SQLUtils.sqlString(scriptInfo.getSuiteId().length() == 0 ? suiteInfo.suiteReportId() : scriptInfo.getSuiteId())
                + ", " + SQLUtils.sqlString(getIntermediateStatus()) + ")";
        reportDB.executeAndLogSQL(sql, scriptInfo);
    }
    
    public boolean isRetried() {
        // True only after persist has stored FAILURE_RETRY or ABORTED_RETRY.
        if (status != null && ( status.equals(Status.FAILURE_RETRY.getName()) || status.equals(Status.ABORTED_RETRY.getName()))) {
            return true;
        }
        return false;
    }

    public boolean isTimedOut() {
        return isTimedOut;
    }

    public void setTimedOut(boolean isTimedOut) {
        this.isTimedOut = isTimedOut;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setNotSupported(boolean notSupported) {
        this.notSupported = notSupported;
    }

    public boolean isNotSupported() {
        return notSupported;
    }
    

}
