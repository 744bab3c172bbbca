/*
 * Keeps the counts for one suite run and writes them as a row in the SUITEREPORTS table through a
 * shared ReportDB. The constructor records the start time, and init inserts the row with status
 * RUNNING. Counts then arrive either one script at a time through update, or all at once through
 * setCounts. persist writes the counts back, using either a given status or one worked out from
 * the counts. init must run before persist or addJSCodeCoverageReport, because both read the
 * SuiteInfo that init stores. The sub-suite methods write separate rows keyed by suiteId, and of
 * this object's state they only touch endTime.
 */
package net.sf.torlevia.test;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper;
import in.co.torlevia.util.XSLUtils;

import java.util.Date;
import java.util.Map;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.report.TestCaseCSVDBUpdater;
import net.sf.torlevia.report.TestSummary;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

public class SuiteSummary {

    /**
     * Script-level counts: update adds exactly one to totalCount for each TestSummary and exactly
     * one to one outcome bucket.
     */
    private int totalCount = 0;
    private int failedCount = 0;
    private int passedCount = 0;
    private int skippedCount = 0;
    private int abortedCount = 0;
    private int healedCount = 0;
    private int notSupportedCount = 0;
    private int abortedTimeoutCount = 0;

    /**
     * Test-case-level totals, summed from each script's own test-case counts.
     */
    private int tcCount = 0;
    private int tcPassed = 0;
    private int tcFailed = 0;
    private boolean fail = false;
    /**
     * Set at construction; used for STARTTIME in init and for TIMETAKEN (endTime minus startTime,
     * in milliseconds) in persist.
     */
    private long startTime;
    private long endTime;
    private SuiteInfo suiteInfo;
    /**
     * Created in init only for CSV suites that are not scenario CSVs; otherwise it stays null.
     */
    private TestCaseCSVDBUpdater csvDBUpdater;
    /**
     * Once true, status() reports USER_ABORTED whatever the counts are.
     */
    private boolean hasUserAborted;
    /**
     * One ReportDB instance, shared by every SuiteSummary.
     */
    private static ReportDB reportDB = ReportDB.getInstance();
    private int errorCount = 0;

    private int failedHealedCount = 0;
    private int errorHealedCount = 0;
    private int abortedHealedCount = 0;
    private int abortedTimeoutHealedCount = 0;
    private int tcError = 0;
    private int tcSkipped = 0;
    private int tcAborted = 0;
    private int tcAbortedTimeout = 0;
    private int tcNotSupported = 0;
    private int tcPassedHealed = 0;
    private int tcFailedHealed = 0;
    private int tcErrorHealed = 0;
    private int tcAbortedHealed = 0;
    private int tcAbortedTimeoutHealed = 0;

    /**
     * Set only through setCounts; status() counts it as a finished script.
     */
    private int internalAborted = 0;

    public SuiteSummary() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Replaces every stored count rather than adding to it, so a second call discards earlier
     * values. Once fail is true, it is never reset.
     */
    public void setCounts(int totalCount, int passedCount, int failedCount, int skippedCount, int abortedCount, int notSupportedCount, int abortedTimeOutCount, int tcCount, int tcPassed,
            int tcFailed, int tcError, int tcSkipped, int tcAborted, int tcAbortedTimeout, int tcNotSupported, int errorCount, int healedCount, int failedHealedCount, int errorHealedCount,
            int abortedHealedCount, int abortedTimeoutHealedCount, int tcPassedHealed, int tcFailedHealed, int tcErrorHealed, int tcAbortedHealed, int tcAbortedTimeoutHealed, int internalAborted) {
        this.totalCount = totalCount;
        this.passedCount = passedCount;
        this.failedCount = failedCount;
        this.skippedCount = skippedCount;
        this.abortedCount = abortedCount;
        this.notSupportedCount = notSupportedCount;
        this.abortedTimeoutCount = abortedTimeOutCount;
        this.errorCount = errorCount;
        // For example, a run with 5 passed and 1 error sets fail. A run whose only non-pass
        // outcomes are skipped or abortedTimeout leaves fail unchanged.
        if ((failedCount > 0 || abortedCount > 0 || notSupportedCount > 0) || errorCount > 0) {
            this.fail = true;
        }

        this.tcCount = tcCount;
        this.tcPassed = tcPassed;
        this.tcFailed = tcFailed;

        this.healedCount = healedCount;
        this.failedHealedCount = failedHealedCount;
        this.errorHealedCount = errorHealedCount;
        this.abortedHealedCount = abortedHealedCount;
        this.abortedTimeoutHealedCount = abortedTimeoutHealedCount;
        this.tcError = tcError;
        this.tcSkipped = tcSkipped;
        this.tcAborted = tcAborted;
        this.tcAbortedTimeout = tcAbortedTimeout;
        this.tcNotSupported = tcNotSupported;
        this.tcPassedHealed = tcPassedHealed;
        this.tcFailedHealed = tcFailedHealed;
        this.tcErrorHealed = tcErrorHealed;
        this.tcAbortedHealed = tcAbortedHealed;
        this.tcAbortedTimeoutHealed = tcAbortedTimeoutHealed;

        this.internalAborted = internalAborted;

    }

    /**
     * The buckets are checked in order of precedence: aborted or user-aborted, then error, then
     * failed, then passed. A script that both errored and failed is counted once, as an error.
     * Skipped, not-supported and timeout counts never change here, and of the test-case counts
     * only tcCount, tcPassed, tcFailed and tcError are added to.
     */
    public void update(TestSummary testSummary) {
        this.totalCount++;
        if (testSummary.hasAborted() || testSummary.hasUserAborted()) {
            this.abortedCount++;
            this.fail = true;
        } else if (testSummary.hasError()) {
            this.errorCount++;
            this.fail = true;
        } else if (testSummary.hasFailed()) {
            this.failedCount++;
            this.fail = true;
        } else {
            this.passedCount++;
        }
        this.tcCount += testSummary.getTestCaseCount();
        this.tcPassed += testSummary.getTestCasePassedCount();
        this.tcFailed += testSummary.getTestCaseFailedCount();
        this.tcError += testSummary.getTestCaseErrorCount();
        // A user abort is already counted as aborted above; this flag also makes the computed
        // suite status USER_ABORTED.
        if(testSummary.status() == Status.USER_ABORTED){
            hasUserAborted = true;
        }
    }

    public void persist() {
        persist(null);
    }

    /**
     * A null suiteStatus makes the status come from the counts. The call needs suiteInfo to be set
     * by init first, or the dereferences below throw NullPointerException.
     */
    public void persist(Status suiteStatus) {
        this.endTime = System.currentTimeMillis();
        String statusStr;
        if (suiteStatus != null) {
            statusStr = suiteStatus.toString();
        } else {
            statusStr = status().toString();
        }
        String androidDevice = suiteInfo.androidDevice();
        String iOSDevice = suiteInfo.iOSDevice();
        // Null devices become empty strings, so the columns get an empty SQL string.
        androidDevice = androidDevice == null ? "" : androidDevice;
        iOSDevice = iOSDevice == null ? "" : iOSDevice;

        // The where clause matches the row only when at least one of PASSEDCOUNT, FAILEDCOUNT,
        // SUITESTATUS, ABORTEDCOUNT, NOTSUPPORTEDCOUNT or ABORTEDTIMEOUTCOUNT is null or differs
        // from the new value. A repeat call that changes only other columns, such as ERRORCOUNT or
        // TIMETAKEN, updates nothing.
        String sql = "update SUITEREPORTS set "
            + "ENDTIME=" + SQLUtils.sqlStringFormat(new Date(endTime), Configuration.isOracle()) + ", TIMETAKEN=" + (endTime - startTime) + ", TOTALCOUNT=" + totalCount
            + ", PASSEDCOUNT=" + passedCount + ", FAILEDCOUNT=" + failedCount + ", SKIPPEDCOUNT=" + skippedCount + ", ABORTEDCOUNT=" + abortedCount + ", HEALEDCOUNT=" + healedCount
            + ", NOTSUPPORTEDCOUNT=" + notSupportedCount + ", ABORTEDTIMEOUTCOUNT=" + abortedTimeoutCount + ", ERRORCOUNT=" + errorCount

            + ", FAILEDHEALEDCOUNT=" + failedHealedCount + ", ERRORHEALEDCOUNT=" + errorHealedCount + ", ABORTEDHEALEDCOUNT=" + abortedHealedCount + ", ABORTEDTIMEOUTHEALEDCOUNT="
            + abortedTimeoutHealedCount

            + ", TCCOUNT=" + tcCount + ", TCPASSED=" + tcPassed + ", TCFAILED=" + tcFailed + ", TCERROR=" + tcError + ", TCSKIPPED=" + tcSkipped + ", TCABORTED=" + tcAborted
            + ", TCABORTEDTIMEOUT=" + tcAbortedTimeout + ", TCNOTSUPPORTED=" + tcNotSupported + ", TCPASSEDHEALED=" + tcPassedHealed + ", TCFAILEDHEALED=" + tcFailedHealed
            + ", TCERRORHEALED=" + tcErrorHealed + ", TCABORTEDHEALED=" + tcAbortedHealed + ", TCABORTEDTIMEOUTHEALED=" + tcAbortedTimeoutHealed

            + ", INTERNALABORTED=" + internalAborted

            + ", SUITESTATUS=" + SQLUtils.sqlString(statusStr) + ", SUITEINFO=" + SQLUtils.sqlString(suiteInfo.toStringForDB()) + ", USERDEFINEDID="
            + SQLUtils.sqlString(suiteInfo.userDefinedId()) + ", ANDROIDDEVICE=" + SQLUtils.sqlString(androidDevice) + ", IOSDEVICE=" + SQLUtils.sqlString(iOSDevice) + " where SUITEREPORTID="
            + SQLUtils.sqlString(suiteInfo.suiteReportId()) + " and ((PASSEDCOUNT is NULL or PASSEDCOUNT != " + (passedCount) + ")" + " or (FAILEDCOUNT is NULL or FAILEDCOUNT != " + (failedCount)
            + ")" + " or (SUITESTATUS is NULL or SUITESTATUS != " + (SQLUtils.sqlString(statusStr)) + ")"
            + " or (ABORTEDCOUNT is NULL or ABORTEDCOUNT != " + (abortedCount) + ")" 
            + " or (NOTSUPPORTEDCOUNT is NULL or NOTSUPPORTEDCOUNT != " + (notSupportedCount) + ")" 
            + " or (ABORTEDTIMEOUTCOUNT is NULL or ABORTEDTIMEOUTCOUNT != " + (abortedTimeoutCount) + ")" 
            + ")";
        reportDB.executeSQL(sql);
    }

    /**
     * With 10 scripts, 7 passed and 3 failed, the finished total is 10, so the suite is not
     * running. The pass percentage is (7*100)/10 = 70, which is FAILURE under a threshold of 80
     * and SUCCESS under 70. The division is integer division before the result is widened to
     * float, so 2 of 3 gives 66, not 66.67.
     */
    private Status status() {
        if(hasUserAborted){
            return Status.USER_ABORTED;
        }else if (totalCount > (passedCount + failedCount + errorCount + skippedCount + abortedCount + notSupportedCount + abortedTimeoutCount + internalAborted) ) {
            return Status.RUNNING;
        } else {
            float passPercentage = 0;
            // An empty suite counts as SUCCESS rather than dividing by zero.
            if (totalCount == 0)
                return Status.SUCCESS;
            passPercentage = (passedCount * 100) / totalCount;

            int thresholdPercentage = Configuration.getPassThresholdPercentage();
            return (passPercentage < thresholdPercentage) ? Status.FAILURE : Status.SUCCESS;
        }
    }

    /**
     * Stores suiteInfo for later persist and coverage calls, and inserts the row with the start
     * time from construction and status RUNNING.
     */
    public void init(SuiteInfo suiteInfo) {
        this.suiteInfo = suiteInfo;
        String suitePath = suiteInfo.suitePath();
        String originalPath = suiteInfo.originalSuitePath();
        // When the suite uses a different master, that path replaces the original suite path.
        if (suiteInfo.isDifferentMaster())
            originalPath = suiteInfo.originalPath();
        if (originalPath != null) {
            // Backslashes become slashes, then each non-overlapping "//" becomes "/" in one pass:
            // "a\\b" becomes "a//b" and then "a/b", while "a///b" only shrinks to "a//b".
            originalPath = originalPath.replace("\\", "/");
            originalPath = originalPath.replace("//", "/");
        }

        // The title is used unless it is blank or null, in which case the suite name is used.
        String suiteName = Utils.isBlankOrNull(suiteInfo.suiteTitle()) ? suiteInfo.suiteName() : suiteInfo.suiteTitle();
        String sql = "insert into SUITEREPORTS (SUITENAME, SUITEREPORTID, SUITEPATH, BROWSERTYPE, STARTTIME, SUITEINFO, USERDEFINEDID, SUITESTATUS, ORIGINALPATH) values ("
            + SQLUtils.sqlString(suiteName) + ", " + SQLUtils.sqlString(suiteInfo.suiteReportId()) + ", " + SQLUtils.sqlString(suitePath) + ", "
            + SQLUtils.sqlString(suiteInfo.browserType()) + ", " + SQLUtils.sqlStringFormat(new Date(startTime), Configuration.isOracle()) + ", "
            + SQLUtils.sqlString(suiteInfo.toStringForDB()) + ", " + SQLUtils.sqlString(suiteInfo.userDefinedId()) + ", " + SQLUtils.sqlString("RUNNING") + ", " + SQLUtils.sqlString(originalPath)
            + ")";
        reportDB.executeSQL(sql);

        // Test-case rows for a plain CSV suite are handled by the updater, initialized from the
        // absolute form of the suite path.
        if (suiteInfo.isCSV() && !suiteInfo.isScenarioCSV()) {
            csvDBUpdater = new TestCaseCSVDBUpdater(suiteInfo.suiteReportId());
            this.csvDBUpdater.initialize(Configuration.getAbsoluteUserPath(suitePath));
        }
    }

    /**
     * Inserts a child row keyed by suiteId and linked to its parent through PARENTSUITEID. It has
     * an end time of now, zero time and test-case counts, and no status. This object's fields are
     * left unchanged.
     */
    public void initSubSuite(SuiteInfo suiteInfo) {
        String suiteName = Utils.isBlankOrNull(suiteInfo.suiteTitle()) ? suiteInfo.suiteName() : suiteInfo.suiteTitle();
        String sql = "insert into SUITEREPORTS (SUITENAME, SUITEREPORTID, SUITEPATH, ORIGINALPATH, ENDTIME, TIMETAKEN, TCCOUNT, TCPASSED, TCFAILED, SUITEINFO, PARENTSUITEID) values ("
            + SQLUtils.sqlString(suiteName) + ", " + SQLUtils.sqlString(suiteInfo.suiteId()) + ", " + SQLUtils.sqlString(suiteInfo.suitePath()) + ", "
            + SQLUtils.sqlString(suiteInfo.originalSuitePath()) + ", " + SQLUtils.sqlStringFormat(new Date(), Configuration.isOracle()) + ", " + 0 + ", " + 0
            + ", " + 0 + ", " + 0 + ", " + SQLUtils.sqlString(suiteInfo.suiteArgs()) + ", " + SQLUtils.sqlString(suiteInfo.suiteParent()) + ")";
        reportDB.executeSQL(sql);
    }

    /**
     * Unlike persist, this update has no change check, and it takes every count from its arguments
     * rather than from this object's fields. The start time is the earliest STARTTIME among the
     * child suites' script rows and suite rows. If any step of the time lookup throws, the time
     * columns are left out and the counts are still written.
     */
    public void persistSubSuitesInfo(SuiteInfo suiteInfoNode, Status suiteStatus,
            int totalCount, int passedCount, int failedCount, int skippedCount, int abortedCount, int notSupported, int abortedTimeOutCount, int errorCount,
            int internalAborted, int totalTCCount, int tcPassed, int tcFailed, int tcError, int tcSkipped, int tcNotSupported, int tcAborted, int tcAbortedTimeOut) {
        this.endTime = System.currentTimeMillis();
        String suiteReportId = suiteInfoNode.suiteId();
        String timeQuery = "";
        try {
            String childSuites = ReportHelper.getChildSuiteIds(suiteReportId);
            String startTimeQuery = "select min(STARTTIME) from (select STARTTIME from SCRIPTREPORTS where SUITEID in (" + childSuites
                + ") UNION SELECT STARTTIME FROM SUITEREPORTS WHERE SUITEREPORTID IN (" + childSuites + "))";
            if (Configuration.isMysql() || Configuration.isMSSql()) {
                // MySQL and SQL Server require an alias on the derived table in the from clause.
                startTimeQuery += " AS T";
            }
            // A null value at index 1 means no start time was found, so the time columns are
            // skipped.
            String startTimeStr = reportDB.selectAs1DList(startTimeQuery).get(1);

            if (startTimeStr != null) {
                timeQuery += "STARTTIME=" + SQLUtils.sqlString(startTimeStr) + ", ";
                timeQuery += "ENDTIME=" + SQLUtils.sqlStringFormat(new Date(endTime), Configuration.isOracle()) + ", ";
                // TIMETAKEN is this call's endTime minus the parsed child start time, in
                // milliseconds.
                timeQuery += "TIMETAKEN=" + (endTime - Long.valueOf(XSLUtils.getMilliSeconds(startTimeStr))) + ", ";
            }
        } catch (Exception e) {
            timeQuery = "";
            e.printStackTrace();
        }

        String sql = "update SUITEREPORTS set " + timeQuery + "TOTALCOUNT=" + totalCount + ", PASSEDCOUNT=" + passedCount + ", FAILEDCOUNT=" + failedCount + ", SKIPPEDCOUNT="
            + skippedCount + ", ABORTEDCOUNT=" + abortedCount + ", NOTSUPPORTEDCOUNT=" + notSupported + ", ABORTEDTIMEOUTCOUNT=" + abortedTimeOutCount + ", ERRORCOUNT=" + errorCount
            + ", INTERNALABORTED=" + internalAborted + ", TCCOUNT=" + totalTCCount + ", TCPASSED=" + tcPassed + ", TCFAILED=" + tcFailed + ", TCERROR=" + tcError + ", TCSKIPPED=" + tcSkipped
            + ", TCNOTSUPPORTED=" + tcNotSupported + ", TCABORTED=" + tcAborted + ", TCABORTEDTIMEOUT=" + tcAbortedTimeOut + ", SUITESTATUS=" + SQLUtils.sqlString(suiteStatus.toString())
            + " where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId);
        reportDB.executeSQL(sql);
    }

    /**
     * Changes only the status column of the given row, leaving its counts untouched.
     */
    public void persistStatusInSubSuites(String suiteReportId, Status suiteStatus) {
        String sql = "update SUITEREPORTS set SUITESTATUS=" + SQLUtils.sqlString(suiteStatus.toString()) + " where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId);
        reportDB.executeSQL(sql);
    }

    /**
     * Needs init first for suiteInfo. A missing "url" key throws NullPointerException, and a
     * numeric value that is not an Integer throws ClassCastException. A missing numeric key is
     * written as the text null.
     */
    public void addJSCodeCoverageReport(String fileHash, Map<String, Object> metadataInfo) {
        String sql = "insert into CODECOVERAGEREPORTS(SUITEREPORTID, FILEHASH, JSURL, FUNCTIONS, FUNCTIONSCOVERED, DECISIONPOINTS, DECISIONPOINTSCOVERED) values ("
            + SQLUtils.sqlString(suiteInfo.suiteReportId()) + ", " 
            + SQLUtils.sqlString(fileHash) + ", " 
            + SQLUtils.sqlString(metadataInfo.get("url").toString()) + ", " 
            + (Integer) metadataInfo.get("functions") + ", " 
            + (Integer) metadataInfo.get("function_covered") + ", " 
            + (Integer) metadataInfo.get("decision_points") + ", " 
            + (Integer) metadataInfo.get("decision_points_covered") + ")";
        reportDB.executeSQL(sql);
    }

    /**
     * This is the construction time in epoch milliseconds, the same value written as STARTTIME by
     * init.
     */
    public long getStartTime() {
        return startTime;
    }
}
