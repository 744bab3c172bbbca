/*
 * Records one executed test step: its message, script location, result type and optional subtype,
 * failure text, screenshot path, healed text and a timestamp taken at construction. persist
 * normalises the type and subtype, maps copied-script paths in the debug info back to the suite's
 * debug path, and writes one row to STEPREPORTS through the shared ReportDB under the script's
 * report id.
 */
package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.util.Date;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Each instance denotes a test step.
 */
public class TestResult {
    private static final Logger logger = Logger.getLogger("net.sf.torlevia.report.TestResult");
    String message = null; // 'message' the step executed like e.g. click
    // _link("Navigation: Create New Account"),
    // message of success or failure
    String debugInfo = null; // this is the relative path of the script and
    // line number of the script
    // where the failure/success occurred
    String failureMsg = null; // only set in case of failure
    ResultType type = null; // result type - SUCCESS, FAILURE, ERROR
    ResultType subtype = null; // result subType, e.g. HEALED
    Date time;
    /**
     * Defaults to -1 and is written as-is into STEPID.
     */
    int stepId = -1;
    String lastImageFilePath = "";

    Date timeGrouperStart = null;
    String healedMsg = null;

    private static ReportDB reportDB = ReportDB.getInstance();

    public TestResult(String message, ResultType type, String debugInfo, String failureMsg, int stepId) {
        this.message = message;
        this.type = type;
        this.debugInfo = debugInfo;
        this.failureMsg = failureMsg;
        // This constructor leaves subtype and healedMsg null and the screenshot path empty.
        time = getTimeStamp();
        this.stepId = stepId;
    }

    public TestResult(String message, ResultType type, String debugInfo, String failureMsg, int stepId,
            String lastImageFilePath) {
        this(message, type, debugInfo, failureMsg, stepId, lastImageFilePath, null);
    }

    public TestResult(String message, ResultType type, String debugInfo, String failureMsg, int stepId,
            String lastImageFilePath, ResultType subtype) {
        this(message, type, debugInfo, failureMsg, stepId, lastImageFilePath, subtype, null);
    }

    public TestResult(String message, ResultType type, String debugInfo, String failureMsg, int stepId,
            String lastImageFilePath, ResultType subtype, String healedMsg) {
        this.message = message;
        this.type = type;
        this.debugInfo = debugInfo;
        this.failureMsg = failureMsg;
        time = getTimeStamp();
        this.stepId = stepId;
        this.lastImageFilePath = lastImageFilePath;
        this.subtype = subtype;
        this.healedMsg = healedMsg;
    }

    /**
     * Being synchronized with a one-millisecond sleep serialises callers, so consecutive stamps in
     * this JVM are at least a millisecond apart and steps stay ordered by time. An interrupt is
     * swallowed so the step still gets a stamp.
     */
    public static synchronized Date getTimeStamp() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
        return new Date();
    }

    public void setTimeStamp(Date date) {
        this.time = date;
    }

    public void setGrouperStartTimeStamp(Date date) {
        this.timeGrouperStart = date;
    }

    public Date getGrouperStartTimeStamp() {
        return timeGrouperStart;
    }

    // during each test result call persist
    public void persist(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
         String debugInfoWithOrigPath = debugInfo;
        // The path is rewritten only when both suite paths and the debug info are present.
        // suiteInfo itself must be non-null.
        if (suiteInfo.get("copiedScriptsPath")!=null && suiteInfo.debugScriptsPath()!=null && debugInfoWithOrigPath!=null)
            debugInfoWithOrigPath = debugInfoWithOrigPath.replace(suiteInfo.get("copiedScriptsPath"), suiteInfo.debugScriptsPath());
        // This changes the step's own type, so a repeated persist call sees FAILURE. Setting the
        // subtype too keeps the later null check from copying an ERROR-derived value.
        if (ResultType.ERROR.equals(this.type) && Configuration.isLoggingErrorAsFailureEnabled()) {
            this.type = ResultType.FAILURE;
            this.subtype = ResultType.FAILURE; // Explicitly set else it will be
                                          // considered as subtype
        }

        // A null subtype defaults to the type, so MESSAGESUBTYPE is never null. A null type would
        // fail at toString below.
        if (this.subtype == null)
            this.subtype = this.type;

        // PostgreSQL text columns reject NUL characters. Only the message is filtered.
        if (Configuration.getDBType().equals("postgresql")) {
            this.message = Utils.filterNulCharacter(this.message);
        }
        String sql = "insert into STEPREPORTS (STEPMESSAGE, DEBUGINFORMATION, MESSAGETYPE, MESSAGETIMESTAMP, SCRIPTREPORTID, FAILUREMESSAGE, SCREENSHOT,"
                + " STEPID, MESSAGESUBTYPE, HEALEDMESSAGE) values (";
        // The message and failure text are HTML-escaped and cut to the configured limit. The other
        // values are only quoted.
        sql += SQLUtils.sqlString(Utils.limitString(Utils.escapeHTML(message), Configuration.getSahiDbLogCharactersLimit())) + ", "
                + SQLUtils.sqlString(debugInfoWithOrigPath) + ", " 
                + SQLUtils.sqlString(type.toString()) + ", " 
                + SQLUtils.sqlStringFormat(time, Configuration.isOracle()) + ", "
                + SQLUtils.sqlString(scriptInfo.getScriptReportId()) + ", " 
                + SQLUtils.sqlString(Utils.limitString(Utils.escapeHTML(removeAlreadyLoggedMarker(failureMsg)), Configuration.getSahiDbLogCharactersLimit()))
                + ", " + SQLUtils.sqlString(lastImageFilePath) + ", " 
                + stepId + ", "
                + SQLUtils.sqlString(this.subtype.toString()) + ", " 
                + SQLUtils.sqlString(healedMsg) 
                + ")";

        reportDB.executeAndLogSQL(sql, scriptInfo);
    }

    private String removeAlreadyLoggedMarker(String s) {
        if (s == null)
            return s;
        // Removes every occurrence of the marker. A null input passes through as null.
        return s.replace("ALREADY_LOGGED", "");
    }
}
