/*
 * Turns finished test-script results into suite-level reports and builds the XML that report pages
 * and exports are rendered from. An instance is made per suite run. It reads the configured output
 * types, and createReports then writes each finished script once to the database and the file
 * system, writes the suite row, and renders suite files. The static builders query the report
 * tables through the shared ReportDB and wrap each result set in hand-assembled XML tags. The
 * failure-summary path turns grouped failure messages into stack-trace tree JSON and adds
 * pass-rate history drawn from earlier runs of the same scripts. Many lookups treat the first
 * entry of a list result as a header row and skip it.
 */
package in.co.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.util.XSLTransformer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.report.TestCaseCSVDBUpdater;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds per-run state: the suite identity, the output types, the set of scripts already written,
 * and an optional CSV updater. createReports may be called repeatedly for the same run, so
 * anything it writes is guarded by reportedScripts.
 */
public class ReportHelper {

    private static final Logger logger = Logger.getLogger("in.co.torlevia.report.ReportHelper");
    private String suitePath;
    private final String browserType;
    private String suiteName;
    private String suiteReportId;
    private String logDir;
    /**
     * Records which XMLReport objects have already gone to the database and disk, so a later
     * createReports call over the same list only re-adds their summaries and does not insert them
     * a second time.
     */
    protected HashMap<XMLReport, Boolean> reportedScripts = new HashMap<XMLReport, Boolean>();
    /**
     * Captured in the constructor and used as the suite start time in the consolidated XML, so the
     * reported duration covers the time from construction to createReports.
     */
    private long startTime;
    private boolean isCSV;
    private TestCaseCSVDBUpdater csvDBUpdater;
    private List<ReportType> reportTypes = new ArrayList<ReportType>();
    private SuiteInfo suiteInfo;
    /**
     * Absolute path of a file that collects the script paths of failed scripts; it is only written
     * when createFailedScriptsSuite is true.
     */
    private String failedScriptsSuite;
    private boolean createFailedScriptsSuite = false;
    /**
     * Starts as true; while it stays true, createReports and addSuiteReportToDB return at once and
     * nothing is written.
     */
    private boolean disabled = true;
    /**
     * Read once when the class loads and compared against the lowercase names "postgresql",
     * "oracle" and "mssql" to choose SQL dialects; any other value falls through to the
     * GROUP_CONCAT form.
     */
    private static String dbType = Configuration.getDBType();
    private static ReportDB reportDB = ReportDB.getInstance();

    /**
     * Reads everything from suiteInfo and prepares output directories before any results arrive. A
     * load run gets a "LOAD_" prefix on the suite name, so a suite file "smoke.suite" becomes
     * "LOAD_smoke.suite".
     */
    public ReportHelper(SuiteInfo suiteInfo, boolean isLoad) {
        this.suiteInfo = suiteInfo;
        this.suitePath = suiteInfo.suitePath();
        this.browserType = suiteInfo.browserType();
        this.startTime = System.currentTimeMillis();
        this.suiteName = new File(suitePath).getName();
        if (isLoad) {
            this.suiteName = "LOAD_" + this.suiteName;
        }
        this.suiteReportId = suiteInfo.suiteReportId();
        this.logDir = Configuration.appendLogsRoot(suiteReportId);
        // The failed-scripts file is only enabled when it resolves to a different absolute path
        // than the suite itself; otherwise the delete below would remove the suite being run.
        if (!Utils.isBlankOrNull(suiteInfo.failedScriptsSuite())) {
            failedScriptsSuite = Configuration.getAbsoluteUserPath(suiteInfo.failedScriptsSuite());
            createFailedScriptsSuite = !failedScriptsSuite.equals(Configuration.getAbsoluteUserPath(suitePath));
        }
        // The old failed-scripts file is deleted up front so that entries written during this run
        // start from an empty file.
        if (createFailedScriptsSuite) {
            Utils.deleteFile(failedScriptsSuite);
        }
        // Report types must be loaded before any results are written, because writeTestResultsToFS
        // and writeTestResultToDB look up output directories in reportTypes.
        loadReportTypes();
        // Only plain ".csv" suites count as CSV: "cases.csv" turns on the CSV updater, while
        // "cases.s.csv" does not. The updater is given the absolute suite path and is fed test
        // case results by updateCSV.
        if (this.suitePath.endsWith(".csv") && !this.suitePath.endsWith(".s.csv")) {
            this.isCSV = true;
            this.csvDBUpdater = new TestCaseCSVDBUpdater(this.suiteReportId);
            this.csvDBUpdater.initialize(Configuration.getAbsoluteUserPath(this.suitePath));
        }
    }

    /**
     * Parses logsInfo as comma-separated "type:dir" entries. For example,
     * "html:default,xml:out/xml" gives html under logDir + "/html" and xml under "out/xml". A
     * missing, empty or "default" dir falls back to logDir/type. Blank entries are skipped, and a
     * null logsInfo leaves reportTypes empty.
     */
    private void loadReportTypes() {
        String logsInfo = this.suiteInfo.logsInfo();
        logger.info("logsInfo=" + logsInfo);
        if (logsInfo == null) {
            return;
        }
        String[] logConfigs = logsInfo.split(",");
        for (int i = 0; i < logConfigs.length; i++) {
            if ("".equals(logConfigs[i].trim())) {
                continue;
            }
            // The limit of 2 splits only at the first colon, so a directory part that itself
            // contains colons, such as a drive-letter path, stays whole.
            String[] logConfig = logConfigs[i].split(":", 2);
            String typeDir = logConfig.length > 1 ? logConfig[1] : "";
            String type = logConfig[0];
            if ("default".equals(typeDir) || "".equals(typeDir)) {
                typeDir = this.logDir + "/" + type;
            }
            // Each output directory is created here, before any transform writes into it.
            new File(typeDir).mkdirs();
            logger.info("logType=" + type + " logDir=" + typeDir);
            reportTypes.add(new ReportType(type, typeDir));
        }
    }

    /**
     * Walks every script report, tallies the script and test-case counts, writes each newly
     * finished script to the database and disk exactly once, and then stores and renders the suite
     * totals. Null entries are skipped in the tallies but still counted in totalCount, because
     * that value is xmlReports.size().
     */
    public void createReports(List<XMLReport> xmlReports, ArrayList<DNode> nodes, Status suiteStatus) {
        if (this.disabled) {
            return;
        }
        long endTime = System.currentTimeMillis();
        int passed = 0;
        int failed = 0;
        int tcCount = 0, tcPassed = 0, tcFailed = 0;
        StringBuilder summaries = new StringBuilder();
        StringBuilder testCaseSummaries = new StringBuilder();
        for (int i = 0; i < xmlReports.size(); i++) {
            XMLReport xmlReport = xmlReports.get(i);
            if (xmlReport == null) {
                continue;
            }
            Status status = xmlReport.getStatus();
            // Only SUCCESS adds to passed, and only FAILURE or ERROR add to failed; other
            // statuses, such as ABORTED, are counted in neither.
            if (status == Status.SUCCESS) {
                passed++;
            } else if (status == Status.FAILURE || status == Status.ERROR) {
                failed++;
            }
            tcCount += xmlReport.fetchIntContentWithin("tcCount", 0);
            tcPassed += xmlReport.fetchIntContentWithin("tcPassed", 0);
            tcFailed += xmlReport.fetchIntContentWithin("tcFailed", 0);
            // Scripts that are still running, or that were aborted, add to the test-case totals
            // above but are not written and do not appear in the suite summaries.
            if (status != null && status.isDone() && status != Status.ABORTED) {
                if (!this.reportedScripts.containsKey(xmlReport)) {
                    // The script must be written to the database before writeTestResultsToFS,
                    // because that method rebuilds the script page by querying the rows just
                    // inserted.
                    XSLTransformer scriptXmlToSqlTransformer = new XSLTransformer(Configuration.getAbsolutePath("config/db/script_sql_gen.xsl"));
                    writeTestResultToDB(xmlReport.getXML(), xmlReport.getReportId(), scriptXmlToSqlTransformer);
                    this.reportedScripts.put(xmlReport, Boolean.TRUE);
                    writeTestResultsToFS(xmlReport.getReportId());
                    // Only FAILURE adds the script path to the failed-scripts file; ERROR does
                    // not. Each path is written as one line.
                    if (status == Status.FAILURE && this.createFailedScriptsSuite) {
                        logger.info(">>>> " + this.failedScriptsSuite);
                        Utils.writeFile(xmlReport.getScriptPath() + "\n", this.failedScriptsSuite, false);
                    }
                }
                summaries.append(xmlReport.getSummaryXML());
                testCaseSummaries.append(xmlReport.getTestCaseSummaryXML());
                // Every done, non-aborted script's test cases are pushed to the CSV updater on
                // every call, including scripts already written in an earlier call.
                updateCSV(xmlReport.getTestCaseSummaryXML());
            }
        }
        String testCaseResult = fetchAllTestCaseSummaries(testCaseSummaries);
        // An explicit suiteStatus wins. Otherwise the suite is SUCCESS only when nothing failed
        // and at least one script passed: 3 passed and 0 failed gives SUCCESS, while an empty or
        // all-aborted list (0 passed, 0 failed) gives FAILURE.
        Status status = suiteStatus != null ? suiteStatus : ((failed == 0 && passed > 0) ? Status.SUCCESS : Status.FAILURE);
        String suiteXML = getConsolidatedXML(this.suiteReportId, this.suiteName, this.suitePath, this.browserType, startTime, endTime, xmlReports.size(), passed, failed, status, tcCount, tcPassed, tcFailed, nodes, summaries.toString(), testCaseResult);
        // The suite row goes in before writeSuiteResultsToFS, because the suite files are rendered
        // from a fresh database query.
        addSuiteReportToDB(suiteXML, this.suiteReportId);
        writeSuiteResultsToFS();
    }

    /**
     * Removes the wrapper tags from every concatenated per-script fragment, so that
     * getConsolidatedXML can put all test cases under one testCaseSummaries element.
     */
    private String fetchAllTestCaseSummaries(StringBuilder testCaseSummaries) {
        return testCaseSummaries.toString().replace("<testCaseSummaries>", "").replace("</testCaseSummaries>", "");
    }

    /**
     * Parses one script's test case summary XML and passes each testCaseSummary's id, status, time
     * taken and script report id to the CSV updater. It does nothing for non-CSV suites. Parse and
     * encoding errors are logged and do not reach createReports.
     */
    private void updateCSV(String xmlTestCaseSummary) {
        if (!this.isCSV) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // This parser feature rejects any input that carries a DOCTYPE declaration.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder parser = factory.newDocumentBuilder();
            InputStream is = new ByteArrayInputStream(xmlTestCaseSummary.getBytes("UTF-8"));
            Document document = parser.parse(is);
            Element root = document.getDocumentElement();
            NodeList childNodes = root.getElementsByTagName("testCaseSummary");
            for (int i = 0; i < childNodes.getLength(); i++) {
                Element el = (Element) childNodes.item(i);
                String id = XMLUtils.getTextFromXMLNode("testCaseReportId", el);
                String timeTaken = XMLUtils.getTextFromXMLNode("timeTaken", el);
                String status = XMLUtils.getTextFromXMLNode("status", el);
                String scriptReportId = XMLUtils.getTextFromXMLNode("reportId", el);
                this.csvDBUpdater.update(id, status, timeTaken, scriptReportId);
            }

        } catch (SAXException e) {
            logger.warning(Utils.getStackTraceString(e));
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        } catch (ParserConfigurationException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Builds the single-script page XML from four queries: the script row, its test cases ordered
     * by ID, its steps ordered by message timestamp, and its parent suite row found through a
     * subquery. When test-case-wise reports are enabled, the summary and the suite info are
     * wrapped in header and footer comment markers so that later processing can find those
     * sections.
     */
    public static String buildScriptSummaryPageXML(String scriptReportId) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<result>");
        if (Configuration.isTestcaseWiseReportsEnabled()) sb.append("<!--__SAHI_HEADER_START__-->");

        String summary = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId), "summary");
        sb.append(summary);

        if (Configuration.isTestcaseWiseReportsEnabled()) sb.append("<!--__SAHI_HEADER_END__-->");

        sb.append("<testCaseSummaries>");
        String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId) + "  order by ID asc", "testCaseSummary");
        sb.append(testCases);
        sb.append("</testCaseSummaries>");

        sb.append("<steps>");
        String steps = reportDB.selectAsXMLFragment("select * from STEPREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId) + "  order by messageTimestamp asc", "step");
        sb.append(steps);
        sb.append("</steps>");
        if (Configuration.isTestcaseWiseReportsEnabled()) sb.append("<!--__SAHI_FOOTER_START__-->");
        sb.append(reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=(SELECT SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId) + ")", "suiteInfo"));
        if (Configuration.isTestcaseWiseReportsEnabled()) sb.append("<!--__SAHI_FOOTER_END__-->");

        sb.append("</result>");
        String xml = sb.toString();
        return xml;
    }

    /**
     * Returns only the script row, tagged "otherSummary" instead of "summary", with no result
     * wrapper; buildScriptUIComparisonReportXML appends it for each compared script.
     */
    public static String buildScriptSummaryPageTableXML(String scriptReportId) throws Exception {
        StringBuilder sb = new StringBuilder();
        String summary = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId), "otherSummary");
        sb.append(summary);
        String xml = sb.toString();
        return xml;
    }

    public static String buildSuiteSummaryPageXML(String suiteReportId) throws Exception {
        return buildSuiteSummaryPageXML(suiteReportId, suiteReportId);
    }

    /**
     * Emits a suiteSummary with nodes for each id in allIds, then one scriptSummaries block
     * covering every id through an IN list, with screenshot, artifact and output data merged in.
     * Test cases are only fetched for suiteReportId, not for the other ids.
     */
    public static String buildSuiteSummaryPageXML(String suiteReportId, String allIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<suite>");
        String[] ids = allIds.split(",");
        for (String id : ids) {
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(id), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(id), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
        }
        sb.append("<scriptSummaries>");
        String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEREPORTID in (" + sqlInList(allIds) + ") order by SCRIPTREPORTS.suiteid, SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc", "summary");
        scriptSummaries = ReportHelper2.addScreenshotArtifactAndOutput(allIds, scriptSummaries);
        sb.append(scriptSummaries);
        sb.append("</scriptSummaries>");
        sb.append("<testCaseSummaries>");
        String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "testCaseSummary");
        sb.append(testCases);
        sb.append("</testCaseSummaries>");
        sb.append("</suite>");
        String xml = sb.toString();
        return xml;
    }

    public static String buildSuiteSummaryPageXMLNew(String suiteReportIds) throws Exception {
        return buildSuiteSummaryPageXMLNew(suiteReportIds, false);
    }

    /**
     * Builds one suite element per comma-separated id. Each holds the suite and node rows, the
     * script summaries, nested child suites and, when requested, test cases. The query chosen for
     * script rows depends on whether the suite uses the older layout and on the optimized-view
     * setting.
     */
    public static String buildSuiteSummaryPageXMLNew(String suiteReportIds, boolean isIncludeTCReport) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            // A literal "__SAHI_COMMA__" in an id is turned back into a comma after the split, so
            // ids that contain commas can still be passed in one list.
            String suiteReportId = suiteReportIdArr[i].replaceAll("__SAHI_COMMA__", ",");
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
            // Older data links scripts to the suite only through SUITEREPORTID, so those suites
            // are queried that way and get no nested child-suite section.
            boolean isFromOldDB = isFromOldDB(suiteReportId);
            String scriptSummaries = "";
            if (isFromOldDB) {
                scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in (" + SQLUtils.sqlString(suiteReportId) + ") order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc", "summary");
            } else {
                // The optimized view skips the join with suite names, the ordering and the
                // screenshot and artifact merge, and it never adds test cases.
                if (Configuration.isReportOptimizedViewEnabled()) {
                    scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTS.SUITEID in (" + SQLUtils.sqlString(suiteReportId) + ")", "summary");
                } else {
                    String nullOrder = "";
                    String summarySql = "select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in (" + SQLUtils.sqlString(suiteReportId) + ") order by SCRIPTREPORTS.STARTTIME";
                    // Oracle and PostgreSQL get NULLS FIRST, so that scripts with no start time
                    // sort ahead of timed ones.
                    if (Configuration.isOracle() || Configuration.isPostgresql())
                        nullOrder = " NULLS FIRST";
                    summarySql += (nullOrder + ", SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc");
                    scriptSummaries = reportDB.selectAsXMLFragment(summarySql, "summary");
                }
            }
            sb.append("<scriptSummaries>");
            if (!Configuration.isReportOptimizedViewEnabled()) {
                scriptSummaries = ReportHelper2.addScreenshotArtifactAndOutput(suiteReportId, scriptSummaries);
            }
            sb.append(scriptSummaries);
            sb.append("</scriptSummaries>");

            // Child suites are appended inside the parent's suite element, after its own scripts,
            // so nesting in the XML follows the PARENTSUITEID hierarchy.
            if (!isFromOldDB)
                recursivelyAddSuiteInfo(suiteReportId, sb);
            if ((!Configuration.isReportOptimizedViewEnabled() && isIncludeTCReport)) {
                sb.append("<testCaseSummaries>");
                // Scripts with retry statuses (FAILURE_RETRY, ABORTED_RETRY) are excluded, so each
                // retried script's test cases come only from its final attempt.
                String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID in (SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') AND SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + ") AND SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "testCaseSummary");
                sb.append(testCases);
                sb.append("</testCaseSummaries>");
            }
            sb.append("</suite>");
        }
        sb.append("</suites>");
        String xml = sb.toString();
        return xml;
    }

    public static String buildTestcaseSummaryPageXMLNew(String suiteReportIds) throws Exception {
        return buildTestcaseSummaryPageXMLNew(suiteReportIds, null, null);
    }

    /**
     * Builds a test-case view: for each suite, and recursively for its child suites, it lists only
     * scripts that have test cases. The list can be narrowed by optional comma-separated script
     * and sub-suite ids; a null or blank scriptReportIds applies no script filter.
     */
    public static String buildTestcaseSummaryPageXMLNew(String suiteReportIds, String scriptReportIds, String subSuiteIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteReportId = suiteReportIdArr[i];
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");

            sb.append("<scriptSummaries>");
            String scriptReportIdsClause = "";
            if (!Utils.isBlankOrNull(scriptReportIds))
                scriptReportIdsClause = " and SCRIPTREPORTID in (" + sqlInList(scriptReportIds) + ")";
            // Retry attempts are excluded, and the list starts with a header entry, which is why
            // the loop below begins at index 1.
            List<String> allcriptReportIds = reportDB.selectAs1DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEID in (" + SQLUtils.sqlString(suiteReportId) + ") and SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') " + scriptReportIdsClause + " order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc");
            for (int j = 1; j < allcriptReportIds.size(); j++) {
                StringBuilder sbScript = new StringBuilder();
                // The opening scriptSummary and testCaseSummaries tags are staged in a separate
                // builder and only copied into sb when the script has test cases. This way,
                // scripts without test cases leave no empty element.
                sbScript.append("<scriptSummary>");
                String scriptReportId = allcriptReportIds.get(j);
                String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.SCRIPTNAME, SCRIPTREPORTS.SCRIPTREPORTID, SCRIPTREPORTS.SUITEID, SCRIPTREPORTS.SCRIPTSTATUS, SCRIPTREPORTS.SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID =" + SQLUtils.sqlString(scriptReportId), "summary");
                sbScript.append(scriptSummaries);
                sbScript.append("<testCaseSummaries>");
                String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID =" + SQLUtils.sqlString(scriptReportId), "testCaseSummary");
                if (!Utils.isBlankOrNull(testCases)) {
                    sb.append(sbScript);
                    sb.append(testCases);
                    sb.append("</testCaseSummaries>");
                    sb.append("</scriptSummary>");
                }
            }
            sb.append("</scriptSummaries>");
            recursivelyAddTestcaseInfo(suiteReportId, scriptReportIds, subSuiteIds, sb);
            sb.append("</suite>");
        }
        sb.append("</suites>");
        String xml = sb.toString();
        return xml;
    }

    /**
     * Appends every child suite of suiteReportId as a nested suite element, in the same script and
     * test case shape as the top level, and then recurses into that child's own children. Depth
     * follows the PARENTSUITEID chain.
     */
    private static void recursivelyAddTestcaseInfo(String suiteReportId, String scriptReportIds, String subSuiteIds, StringBuilder sb) throws Exception {
        ArrayList<LinkedHashMap<String, String>> subSuitesInfo = reportDB.selectAsMapList("select * from SUITEREPORTS where PARENTSUITEID=" + SQLUtils.sqlString(suiteReportId));
        for (LinkedHashMap<String, String> rows : subSuitesInfo) {
            // The sub-suite filter is a plain substring test of the row's id against the raw
            // subSuiteIds string; a null filter keeps every child.
            if (subSuiteIds != null && !subSuiteIds.contains(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))))
                continue;
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))), null);
            sb.append(suiteSummary);
            sb.append("</suiteSummary>");
            sb.append("<scriptSummaries>");
            String scriptReportIdsClause = "";
            if (!Utils.isBlankOrNull(scriptReportIds))
                scriptReportIdsClause = " and SCRIPTREPORTID in (" + sqlInList(scriptReportIds) + ")";
            List<String> allScriptReportIds = reportDB.selectAs1DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEID in (" + SQLUtils.sqlString(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))) + ") and SCRIPTSTATUS NOT IN ('FAILURE_RETRY', 'ABORTED_RETRY') " + scriptReportIdsClause + "order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc");
            for (int j = 1; j < allScriptReportIds.size(); j++) {
                StringBuilder sbScript = new StringBuilder();
                sbScript.append("<scriptSummary>");
                String scriptReportId = allScriptReportIds.get(j);
                String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.SCRIPTNAME, SCRIPTREPORTS.SCRIPTREPORTID, SCRIPTREPORTS.SUITEID, SCRIPTREPORTS.SCRIPTSTATUS, SCRIPTREPORTS.SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID =" + SQLUtils.sqlString(scriptReportId), "summary");
                sbScript.append(scriptSummaries);
                sbScript.append("<testCaseSummaries>");
                String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SCRIPTREPORTID =" + SQLUtils.sqlString(scriptReportId), "testCaseSummary");
                if (!Utils.isBlankOrNull(testCases)) {
                    sb.append(sbScript);
                    sb.append(testCases);
                    sb.append("</testCaseSummaries>");
                    sb.append("</scriptSummary>");
                }
            }
            sb.append("</scriptSummaries>");
            recursivelyAddTestcaseInfo(rows.get(ReportDB.formatColumnName("SUITEREPORTID")), scriptReportIds, subSuiteIds, sb);
            sb.append("</suite>");
        }
    }

    /**
     * Gathers, per suite, the suite row, its nodes, each script's timing, thread and node, and the
     * CPU samples of every node in the suite, for a node-level analysis view.
     */
    public static String buildNodeAnalysisXml(String suiteReportIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteReportId = suiteReportIdArr[i];
            sb.append("<suite>");
            String suiteSql = "SELECT SUITENAME, STARTTIME, ENDTIME, SUITEREPORTID, SUITEINFO, FAILEDCOUNT FROM SUITEREPORTS WHERE SUITEREPORTID =" + SQLUtils.sqlString(suiteReportId);
            String suiteData = reportDB.selectAsXMLFragment(suiteSql, "suiteSummary");
            sb.append(suiteData);
            sb.append("<nodeSummaries>");
            String nodeReportSql = "SELECT HOSTNAME, PORT, NODEREPORTID, NODEINFO FROM NODEREPORTS WHERE SUITEREPORTID =" + SQLUtils.sqlString(suiteReportId);
            String nodeReports = reportDB.selectAsXMLFragment(nodeReportSql, "nodeSummary");
            sb.append(nodeReports);
            sb.append("</nodeSummaries>");
            sb.append("<scriptSummaries>");
            String scriptDetails = "SELECT SCRIPTREPORTID, SCRIPTNAME, TIMETAKEN, SCRIPTSTATUS, STARTTIME, THREADNO, NODEREPORTID FROM SCRIPTREPORTS WHERE SUITEREPORTID =" + SQLUtils.sqlString(suiteReportId);
            String data = reportDB.selectAsXMLFragment(scriptDetails, "scriptSummary");
            sb.append(data);
            sb.append("</scriptSummaries>");
            sb.append("<cpuReports>");
            String cpuSql = "SELECT CPUUSAGE, MONITORTIME, NODEREPORTID FROM PERFORMANCEREPORT WHERE NODEREPORTID IN (SELECT NODEREPORTID FROM NODEREPORTS WHERE SUITEREPORTID =" + SQLUtils.sqlString(suiteReportId) + ")";
            String cpuData = reportDB.selectAsXMLFragment(cpuSql, "cpuReport");
            sb.append(cpuData);

            sb.append("</cpuReports>");

            sb.append("</suite>");
        }
        sb.append("</suites>");

        return sb.toString();

    }

    /**
     * Returns the ids of the suite's direct children plus the parent itself (added last), each
     * quoted as a SQL literal and joined by commas, ready to use inside an IN clause.
     */
    public static String getChildSuiteIds(String parentSuiteId) throws Exception {
        ArrayList<String> childSuites = reportDB.selectAs1DList("SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID =" + SQLUtils.sqlString(parentSuiteId));
        childSuites.add(parentSuiteId);
        StringBuilder sb = new StringBuilder();
        for (String childSuite : childSuites) {
            if (sb.length() > 0) sb.append(",");
            sb.append(SQLUtils.sqlString(childSuite));
        }
        return sb.toString();
    }

    /**
     * Quotes every comma-separated id for an IN list. The -1 limit keeps trailing empty entries,
     * so "a,b," yields three quoted items instead of two.
     */
    private static String sqlInList(String commaSeparatedIds) {
        StringBuilder sb = new StringBuilder();
        for (String id : commaSeparatedIds.split(",", -1)) {
            if (sb.length() > 0) sb.append(",");
            sb.append(SQLUtils.sqlString(id));
        }
        return sb.toString();
    }

    /**
     * Builds a failure summary per suite. Failing, errored, aborted or healed steps from the suite
     * and its direct children are grouped by their debug-information line and sorted by occurrence
     * count, then reshaped into stack-trace JSON. Failure history and success history for the
     * suite's scripts are appended last.
     */
    public static String buildFailureSummaryPageXML(String suiteReportIds) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[] suiteReportIdArr = suiteReportIds.split(",");
        sb.append("<suites>");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteReportId = suiteReportIdArr[i];
            String childSuites = getChildSuiteIds(suiteReportId);
            // Matches scripts whose SUITEREPORTID is this suite or whose SUITEID is this suite or
            // any direct child, so results filed under sub-suites are included.
            String suiteFilterQuery = "where (sc.suitereportid=" + SQLUtils.sqlString(suiteReportId) + " or sc.suiteid in (" + childSuites + "))";
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), null);
            sb.append(suiteSummary);
            sb.append("<nodes>");
            String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "node");
            sb.append(nodeSummaries);
            sb.append("</nodes>");
            sb.append("</suiteSummary>");
            boolean isFromOldDB = isFromOldDB(suiteReportId);
            if (!isFromOldDB)
                recursivelyAddSuiteInfo(suiteReportId, sb);
            sb.append("<failures>");
            String failures;
            // Each dialect builds the same columns: line, distinct message subtypes, step, failure
            // and healed messages joined with "__SAHIDELIMITER__", the step count, and the failed
            // script ids, count and names. Retry attempts are excluded. The joined messages are
            // split apart again in modifyStepAndFailureMessages.
            if ("postgresql".equals(dbType)) {
                failures = "select debuginformation as line, string_agg(distinct st.messagesubtype, ',') as messagesubtype, string_agg(st.STEPMESSAGE, '__SAHIDELIMITER__' order by sc.STARTTIME) as stepmessage, string_agg(st.FAILUREMESSAGE, '__SAHIDELIMITER__' order by sc.STARTTIME) as failuremessages, string_agg(st.HEALEDMESSAGE, '__SAHIDELIMITER__' order by sc.STARTTIME) as healedmessages, count(*) as num_steps, string_agg(distinct st.scriptreportid, ',' order by st.scriptreportid) as failed_script_reportids, count(distinct sc.scriptreportid) as num_scripts,string_agg(distinct sc.scriptname, ',' order by sc.scriptname) as failed_scripts from stepreports st join scriptreports sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery + " and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED') and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')group by line order by num_steps desc,line desc";
            } else if ("oracle".equals(dbType)) {
                failures = "select debuginformation line, LISTAGG(st.MESSAGESUBTYPE, ',') WITHIN GROUP (ORDER BY st.MESSAGESUBTYPE) as messagesubtype, LISTAGG(st.STEPMESSAGE, '__SAHIDELIMITER__') WITHIN GROUP (ORDER BY sc.STARTTIME) as stepmessage, XMLAGG(XMLELEMENT(E,st.FAILUREMESSAGE,'__SAHIDELIMITER__').EXTRACT('//text()') ORDER BY sc.STARTTIME).GetClobVal() AS failuremessages, XMLAGG(XMLELEMENT(E,st.HEALEDMESSAGE,'__SAHIDELIMITER__').EXTRACT('//text()') ORDER BY sc.STARTTIME).GetClobVal() AS healedmessages, count(*) as num_steps, LISTAGG(st.scriptreportid, ',') WITHIN GROUP (ORDER BY sc.STARTTIME) as failed_script_reportids, count(distinct sc.scriptreportid) as num_scripts, LISTAGG(sc.scriptname, ',') WITHIN GROUP (ORDER BY sc.STARTTIME) as failed_scripts from stepreports st join scriptreports sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery + " and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED') and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')group by debuginformation order by num_steps desc,line desc";
            } else if ("mssql".equals(dbType)) {
                String select = "SELECT debuginformation as line, st.MESSAGESUBTYPE, st.STEPMESSAGE, st.FAILUREMESSAGE, st.HEALEDMESSAGE, sc.STARTTIME, sc.scriptreportid, sc.scriptname ";
                String condition = "from stepreports st join scriptreports sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery + " and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED') and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')";
                String subTable = "(" + select + condition + ")";
                String subTableCondition = "WHERE LINE = FAILURE_REPORT.LINE";
                // SQL Server has no string aggregate here, so each joined column is a correlated
                // FOR XML PATH subquery over the same filtered rows. STUFF removes the leading
                // separator; 17 is the length of "__SAHIDELIMITER__", and 1 is the length of the
                // comma.
                failures = "select line, STUFF((select ',' + MESSAGESUBTYPE from " + subTable + " AS MESSAGESUBTYPE " + subTableCondition + " GROUP BY MESSAGESUBTYPE ORDER BY MIN(STARTTIME) FOR XML PATH ('')), 1, 1, '') as messagesubtype, STUFF((select '__SAHIDELIMITER__' + STEPMESSAGE from " + subTable + " AS STEP " + subTableCondition + " FOR XML PATH ('')), 1, 17, '') as stepmessage, STUFF((select '__SAHIDELIMITER__' + FAILUREMESSAGE from " + subTable + " AS FAILURE " + subTableCondition + " FOR XML PATH ('')), 17, 1, '') as failuremessages, STUFF((select '__SAHIDELIMITER__' + HEALEDMESSAGE from " + subTable + " AS FAILURE " + subTableCondition + " FOR XML PATH ('')), 17, 1, '') as healedmessages, count(*) as num_steps, STUFF((select ',' + scriptreportid  from " + subTable + " AS REPORT " + subTableCondition + " GROUP BY scriptreportid ORDER BY MIN(STARTTIME) FOR XML PATH ('')), 1, 1, '') as failed_script_reportids, count(distinct scriptreportid) as num_scripts, STUFF((select ',' + scriptname from " + subTable + " AS NAME " + subTableCondition + " GROUP BY scriptname ORDER BY MIN(STARTTIME) FOR XML PATH ('')), 1, 1, '') as failed_scripts from " + subTable + " AS FAILURE_REPORT group by line ORDER BY num_steps desc,line desc";
            } else {
                failures = "select debuginformation as line, GROUP_CONCAT(distinct st.MESSAGESUBTYPE separator ',') as messagesubtype, GROUP_CONCAT(st.STEPMESSAGE ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as stepmessage, GROUP_CONCAT(st.HEALEDMESSAGE ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as healedmessages, GROUP_CONCAT(st.FAILUREMESSAGE ORDER BY sc.STARTTIME separator '__SAHIDELIMITER__') as failuremessages, count(*) as num_steps, GROUP_CONCAT(distinct st.scriptreportid ORDER BY sc.STARTTIME separator ',') as failed_script_reportids, count(distinct sc.scriptreportid) as num_scripts,GROUP_CONCAT(distinct sc.scriptname ORDER BY sc.STARTTIME separator ',') as failed_scripts from STEPREPORTS st join SCRIPTREPORTS sc on st.scriptreportid=sc.scriptreportid " + suiteFilterQuery + " and (st.MESSAGETYPE='ERROR' or st.MESSAGETYPE='FAILURE' or st.MESSAGETYPE='ABORTED' or st.MESSAGESUBTYPE='HEALED') and sc.SCRIPTSTATUS NOT IN ('FAILURE_RETRY','ABORTED_RETRY')group by line order by num_steps desc,line desc";
            }
            String failureSummaries = reportDB.selectAsXMLFragment(failures, "failure");
            // Blank results skip parsing, because an empty fragment would produce a root with no
            // failure elements.
            if (!Utils.isBlankOrNull(failureSummaries))
                failureSummaries = splitStepAndFailureMessages(failureSummaries);
            sb.append(failureSummaries);
            sb.append("</failures>");
            sb.append(getFailedScriptsHistory(suiteReportId));
            sb.append(getFailedHistoryForSuccessScripts(suiteReportId));
            sb.append("</suite>");
        }
        sb.append("</suites>");
        String xml = sb.toString();
        return xml;
    }

    /**
     * Wraps the fragments in a temporary root, rewrites each failure element in place, removes the
     * ones emptied because their line had no usable number, and serializes the rest back to a
     * fragment. On any exception the input is returned unchanged and the error is logged.
     */
    public static String splitStepAndFailureMessages(String failureSummaries) {
        try {
            String xml = "<f>" + failureSummaries + "</f>";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder parser = factory.newDocumentBuilder();
            StringReader strReader = new StringReader(xml);
            InputSource is = new InputSource(strReader);
            Document document = parser.parse(is);
            Element root = document.getDocumentElement();
            NodeList childNodes = root.getElementsByTagName("failure");
            for (int i = 0; i < childNodes.getLength(); i++) {
                Element el = (Element) childNodes.item(i);
                el = modifyStepAndFailureMessages(el, document);
                if (!el.hasChildNodes()) {
                    // getElementsByTagName returns a live list, so removing an element shifts the
                    // later ones down by one; i is stepped back to avoid skipping the next
                    // failure.
                    root.removeChild(el);
                    i--;
                }
            }
            return extractString(document);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return failureSummaries;
        }
    }

    /**
     * Rewrites one failure element. STEPMESSAGE becomes a JSON array of the individual step
     * messages. FAILUREMESSAGES (or HEALEDMESSAGES for heal-only groups) becomes a tree JSON built
     * from the "at " lines of every failure message. MESSAGESUBTYPE is set to FAILURE or
     * FAILUREHEALED, except for heal-only groups, which keep their original subtype.
     */
    private static Element modifyStepAndFailureMessages(Element el, Document document) {
        String sahiDelimiter = "__SAHIDELIMITER__";

        Node stepmessageItem = el.getElementsByTagName("STEPMESSAGE").item(0);
        Node failureMessagesItem = el.getElementsByTagName("FAILUREMESSAGES").item(0);
        Node messageTypeItem = el.getElementsByTagName("MESSAGESUBTYPE").item(0);

        String messageType = getXmlNodeValue(el, "MESSAGESUBTYPE");
        String message = getXmlNodeValue(el, "STEPMESSAGE");
        String failureMsgs = getXmlNodeValue(el, "FAILUREMESSAGES");
        // The text "null" is compared, not a null reference, because aggregated columns arrive as
        // text. When a group holds only healed steps, the tree is built from, and written into,
        // the healed messages instead.
        if (messageType.equals("HEALED") && failureMsgs.equals("null")) {
            failureMsgs = getXmlNodeValue(el, "HEALEDMESSAGES");
            failureMessagesItem = el.getElementsByTagName("HEALEDMESSAGES").item(0);
        } else if (messageType.equals("HEALED"))
            messageTypeItem.setTextContent("FAILUREHEALED");
        else messageTypeItem.setTextContent("FAILURE");
        String line = getXmlNodeValue(el, "LINE");
        int stepCount = Integer.parseInt(getXmlNodeValue(el, "NUM_STEPS"));

        String[] stepArr = message.split(sahiDelimiter);

        // The first step message and the line value seed the root node. If the root's line number
        // comes out as -1, the whole element is emptied in the else branch and the caller then
        // removes it.
        StackTraceNode treeRoot = new StackTraceNode(stepArr[0], line, true);
        int rootDepth = 0;
        int rootHeight = 1;
        Map<Integer, Integer> depthLevelChildren = new HashMap<Integer, Integer>();

        if (treeRoot.getLineNumber() != -1) {
            treeRoot.setOccurrence(stepCount);

            String[] failureMsgsArr = failureMsgs.split(sahiDelimiter);
            String newStepMsgsStr = Utils.toJSON(stepArr);
            stepmessageItem.setTextContent(newStepMsgsStr);

            // Each failure message adds a path from the root, one node per "at " line in order;
            // lines not starting with "at " are ignored. Shared prefixes should reuse existing
            // nodes, so repeated call chains merge into one branch.
            for (int i = 0; i < failureMsgsArr.length; i++) {                   // for each failureMessage...
                StackTraceNode parent = treeRoot;
                String[] failureMsgLines = failureMsgsArr[i].split("\n");
                for (int j = 0; j < failureMsgLines.length; j++) {                // for each line in the failureMessage...
                    String failureMsgLine = failureMsgLines[j];
                    if (failureMsgLine.startsWith("at ")) {
                        failureMsgLine = failureMsgLine.substring("at ".length());
                        StackTraceNode node = null;
                        try {
                            node = parent.addAndGetNode(failureMsgLine);
                        } catch (Exception e) {
                            logger.warning(Utils.getStackTraceString(e));
                            // If a line cannot be added, a placeholder node takes its place so the
                            // rest of the chain still attaches at the right depth.
                            node = parent.addAndGetNode("incomplete_data");
                        }
                        int nodeDepthLevel = node.getDepthLevel();
                        // A node whose occurrence is 1 is counted as newly seen at its depth. For
                        // example, "at a / at b" followed by "at a / at c" counts one node at a's
                        // depth and two at the next, so rootHeight becomes 2.
                        if (node.getOccurrence() == 1) {                            // count new children per depth level
                            Integer childNumber = depthLevelChildren.get(nodeDepthLevel);
                            if (childNumber == null) childNumber = 1;
                            else childNumber++;
                            depthLevelChildren.put(nodeDepthLevel, childNumber);
                        }

                        if (nodeDepthLevel > rootDepth)
                            rootDepth = nodeDepthLevel;

                        parent = node;
                    }
                }
            }
            String treeJson = null;
            for (Map.Entry<Integer, Integer> entry : depthLevelChildren.entrySet()) {
                int value = entry.getValue();
                if (rootHeight < value)
                    rootHeight = value;
            }
            // rootDepth stays 0 when no failure message had an "at " line. treeJson then stays
            // null, and that null is passed to setTextContent.
            if (rootDepth != 0) treeJson = treeRoot.toJSON(rootDepth, rootHeight);
            failureMessagesItem.setTextContent(treeJson);
        } else {
            el.setTextContent("");
        }
        return el;
    }

    /**
     * Returns the unescaped text of the first child of the first element with this tag. An element
     * with no child text makes this throw; splitStepAndFailureMessages catches that and returns
     * its original input.
     */
    private static String getXmlNodeValue(Element el, String nodeName) {
        Node nodeItem = el.getElementsByTagName(nodeName).item(0);
        Node node = nodeItem.getFirstChild();
        String message = node.getNodeValue();
        message = Utils.revertEscapeForXML(message);
        return message;
    }

    /**
     * Serializes the whole document, then cuts a fixed 57-character prefix and 4-character suffix
     * to leave only the inner failure fragments. Output of exactly 58 characters is returned as an
     * empty string.
     */
    private static String extractString(Document document) {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer;
        String output = "";
        try {
            transformer = tf.newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));

            output = writer.getBuffer().toString();
        } catch (TransformerException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        if (output.length() == 58)
            return "";
        return output.substring(57, output.length() - 4);
    }

    /**
     * Lists the distinct relative paths of scripts that ended in FAILURE, ERROR, ABORTED or
     * ABORTED_TIMEOUT in this suite, and wraps their history in failureHistory. Any exception is
     * logged and an empty string is returned.
     */
    public static String getFailedScriptsHistory(String suiteReportId) {
        StringBuilder sb = new StringBuilder();
        try {
            List<ArrayList<String>> suiteData = getSuiteData(suiteReportId);
            // getSuitePathOrTime removes the value it reads, so the first call returns
            // ORIGINALPATH and the second returns ENDTIME from the same row.
            String suitePath = getSuitePathOrTime(suiteData);
            String suiteEndTime = getSuitePathOrTime(suiteData);
            String failedScriptSql = "SELECT DISTINCT SCRIPTRELPATH FROM SCRIPTREPORTS WHERE SUITEREPORTID = " + SQLUtils.sqlString(suiteReportId) + " AND SCRIPTSTATUS IN ('FAILURE', 'ERROR', 'ABORTED', 'ABORTED_TIMEOUT')";
            List<String> failedScripts = reportDB.selectAs1DList(failedScriptSql);
            String failureXml = generateFailedHistoryXml(failedScripts, suitePath, suiteEndTime);
            if (!(failureXml == null || failureXml.isEmpty())) {
                sb.append("<failureHistory>");
                sb.append(failureXml);
                sb.append("</failureHistory>");
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return "";
        }
        return sb.toString();
    }

    /**
     * Builds history for scripts in this suite that never appear among its failed rows. removeAll
     * drops every path that failed at least once, even if the same path also passed in another run
     * in this suite.
     */
    public static String getFailedHistoryForSuccessScripts(String suiteReportId) {
        StringBuilder sb = new StringBuilder();
        try {
            List<ArrayList<String>> suiteData = getSuiteData(suiteReportId);
            String suitePath = getSuitePathOrTime(suiteData);
            String suiteEndTime = getSuitePathOrTime(suiteData);
            String successScriptSql = "SELECT DISTINCT SCRIPTRELPATH FROM SCRIPTREPORTS WHERE SUITEREPORTID =" + SQLUtils.sqlString(suiteReportId);
            List<String> scripts = reportDB.selectAs1DList(successScriptSql);
            String failScriptsSql = "SELECT SCRIPTRELPATH FROM SCRIPTREPORTS WHERE SUITEREPORTID = " + SQLUtils.sqlString(suiteReportId) + " AND SCRIPTSTATUS IN ('FAILURE', 'ERROR', 'ABORTED', 'ABORTED_TIMEOUT')";
            List<String> failScripts = reportDB.selectAs1DList(failScriptsSql);
            scripts.removeAll(failScripts);
            List<String> successScripts = new ArrayList<String>();
            // generateFailedHistoryXml skips index 0, so a header-like placeholder is put first to
            // keep the first real path from being skipped.
            successScripts.add("SCRIPTRELPATH");
            successScripts.addAll(scripts);
            String successXml = generateFailedHistoryXml(successScripts, suitePath, suiteEndTime);
            if (!(successXml == null || successXml.isEmpty())) {
                sb.append("<successHistory>");
                sb.append(successXml);
                sb.append("</successHistory>");
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
            return "";
        }
        return sb.toString();
    }

    /**
     * For each script path after the header, it finds earlier runs before the suite's end time,
     * keeps only those whose suite path plus relative path equals this suite's full script path,
     * and computes pass rate and latest statuses. Scripts that never failed there are left out. A
     * null suitePath returns null.
     */
    public static String generateFailedHistoryXml(List<String> failedScripts, String suitePath, String suiteEndTime) throws Exception {
        if (suitePath == null) return null;
        StringBuilder sb = new StringBuilder();
        boolean isScriptPresent = false;
        for (int i = 1; i < failedScripts.size(); i++) {
            String failedScriptRelPath = failedScripts.get(i);
            String scriptFullPath = Utils.concatPaths(suitePath, failedScriptRelPath);

            String failedScriptName = failedScriptRelPath;
            // The database is searched by bare script name, so "flows/login.sah" is looked up as
            // "login.sah". The full-path comparison below then discards runs from other folders
            // with the same name.
            if (failedScriptName.indexOf("/") != -1) {
                failedScriptName = failedScriptName.substring(failedScriptName.lastIndexOf("/") + 1);
            }
            String getAllData = null;
            List<ArrayList<String>> completeData = new ArrayList<ArrayList<String>>();
            if ("postgresql".equals(dbType)) {
                getAllData = "SELECT string_agg(DISTINCT SU.ORIGINALPATH, ',') as path, string_agg(DISTINCT SC.SCRIPTRELPATH, ',') as relPath, COUNT(SCRIPTSTATUS), string_agg(SCRIPTSTATUS, ',' ORDER BY SC.STARTTIME) AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC, SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime) + " GROUP BY LAUNCHERID";
            } else if ("oracle".equals(dbType)) {
                String launcherIdsSql = "SELECT DISTINCT LAUNCHERID FROM SCRIPTREPORTS SC, SUITEREPORTS SU  WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime);
                List<String> launcherIds = reportDB.selectAs1DList(launcherIdsSql);
                // Per-launcher queries each return a header row. The first result is kept whole;
                // later ones drop their header so completeData has a single header at index 0.
                for (int j = 1; j < launcherIds.size(); j++) {
                    getAllData = "SELECT SU.ORIGINALPATH as path, SC.SCRIPTRELPATH as relPath, COUNT(SCRIPTSTATUS), LISTAGG(SCRIPTSTATUS,',') WITHIN GROUP (ORDER BY SC.STARTTIME) AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC,SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime) + " AND LAUNCHERID=" + SQLUtils.sqlString(launcherIds.get(j)) + " GROUP BY SU.ORIGINALPATH, SC.SCRIPTRELPATH";
                    List<ArrayList<String>> data = reportDB.selectAs2DList(getAllData);
                    if (j == 1)
                        completeData.addAll(data);
                    else {
                        data.remove(0);
                        completeData.addAll(data);
                    }
                }
            } else if ("mssql".equals(dbType)) {
                String condition = " FROM SCRIPTREPORTS SC, SUITEREPORTS SU  WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime);
                String launcherIdsSql = "SELECT DISTINCT LAUNCHERID" + condition;
                List<String> launcherIds = reportDB.selectAs1DList(launcherIdsSql);
                for (int j = 1; j < launcherIds.size(); j++) {
                    String condition2 = condition + " AND LAUNCHERID = " + SQLUtils.sqlString(launcherIds.get(j));
                    getAllData = "SELECT STUFF((select ',' + SU.ORIGINALPATH" + condition2 + " GROUP BY SU.ORIGINALPATH FOR XML PATH ('')), 1, 1, '') as path, STUFF((select ',' + SC.SCRIPTRELPATH" + condition2 + " GROUP BY SC.SCRIPTRELPATH FOR XML PATH ('')), 1, 1, '') as Relpath, COUNT(SCRIPTSTATUS), STUFF((select ',' + SCRIPTSTATUS" + condition2 + " FOR XML PATH ('')), 1, 1, '') AS ALLSTATUS, MAX(SC.STARTTIME) AS TIME" + condition2;
                    List<ArrayList<String>> data = reportDB.selectAs2DList(getAllData);
                    if (j == 1)
                        completeData.addAll(data);
                    else {
                        data.remove(0);
                        completeData.addAll(data);
                    }
                }
                getAllData = "SELECT STUFF((select ',' + SU.ORIGINALPATH" + condition + " GROUP BY SU.ORIGINALPATH FOR XML PATH ('')), 1, 1, '') as path, STUFF((select ',' + SC.SCRIPTRELPATH" + condition + " GROUP BY SC.SCRIPTRELPATH FOR XML PATH ('')), 1, 1, '') as Relpath, COUNT(SCRIPTSTATUS), STUFF((select ',' + SCRIPTSTATUS FROM SCRIPTREPORTS SC, SUITEREPORTS SU  WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime) + " FOR XML PATH ('')), 1, 1, '') AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC, SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime) + " GROUP BY LAUNCHERID";
            } else {
                getAllData = "SELECT GROUP_CONCAT(DISTINCT SU.ORIGINALPATH SEPARATOR ',') as path, GROUP_CONCAT(DISTINCT SC.SCRIPTRELPATH SEPARATOR ',') as relPath, COUNT(SCRIPTSTATUS), GROUP_CONCAT(SCRIPTSTATUS SEPARATOR ',') AS ALLSTATUS, MAX(SC.STARTTIME) FROM SCRIPTREPORTS SC, SUITEREPORTS SU WHERE SC.SUITEREPORTID=SU.SUITEREPORTID AND SC.SCRIPTNAME =" + SQLUtils.sqlString(failedScriptName) + "  AND SC.STARTTIME  <" + SQLUtils.sqlString(suiteEndTime) + " GROUP BY LAUNCHERID";
            }
            // PostgreSQL and the default dialect fetch all launcher groups in one grouped query.
            // The Oracle and SQL Server branches have already filled completeData in their loops.
            if (!("mssql".equals(dbType) || "oracle".equals(dbType)))
                completeData = reportDB.selectAs2DList(getAllData);

            for (int j = 1; j < completeData.size(); j++) {
                List<String> scriptData = completeData.get(j);
                String basePath = scriptData.get(0);
                String scriptRelPath = scriptData.get(1);
                if (basePath == null || scriptRelPath == null) {
                    // Rows without a base path or relative path cannot be matched and are removed;
                    // j is stepped back so the row that shifts into this slot is still checked.
                    completeData.remove(j);
                    j--;
                    continue;
                }
                String scriptPath = Utils.concatPaths(basePath, scriptRelPath);
                if (scriptPath.equals(scriptFullPath)) {
                    // Removing the first column twice turns a row of path, relPath, count,
                    // statuses and time into count, statuses and time, which is the layout
                    // computeStatus reads.
                    completeData.get(j).remove(0);
                    completeData.get(j).remove(0);
                } else {
                    completeData.remove(j);
                    j--;
                }
            }
            Map<String, String> statusWithTime = computeStatus(completeData);
            String sahiAverageXml = getAverageXml(statusWithTime, "all");
            // A null result means no failures were found among the matched runs, so the script
            // gets no failedScript entry and does not set isScriptPresent.
            if (sahiAverageXml != null) {
                isScriptPresent = true;
                sb.append("<failedScript>");
                sb.append("<scriptName>");
                sb.append("<![CDATA[" + failedScriptRelPath + "]]>");
                sb.append("</scriptName>");
                sb.append(sahiAverageXml);
                sb.append(getLatestStatusXml(statusWithTime, "all"));
                String scriptStatusGeneralSql = null;
                if ("postgresql".equals(dbType)) {
                    scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS) as count, string_agg(SCRIPTSTATUS, ',' ORDER BY STARTTIME) AS ALLSTATUS, MAX(STARTTIME) as time FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath);
                } else if ("oracle".equals(dbType)) {
                    scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS), LISTAGG(SCRIPTSTATUS, ',') WITHIN GROUP (ORDER BY STARTTIME) AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath);
                } else if ("mssql".equals(dbType)) {
                    String condition = " FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + SQLUtils.sqlString(suitePath) + " AND STARTTIME <" + SQLUtils.sqlString(suiteEndTime) + "AND PARENTSUITEID IS NULL)";
                    String launcherIdsql = "SELECT DISTINCT LAUNCHERID" + condition;
                    List<String> launcherIds = reportDB.selectAs1DList(launcherIdsql);
                    List<ArrayList<String>> allScriptDetails = new ArrayList<ArrayList<String>>();
                    for (int j = 1; j < launcherIds.size(); j++) {
                        String stuff = " FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + SQLUtils.sqlString(suitePath) + " AND STARTTIME <" + SQLUtils.sqlString(suiteEndTime) + "AND PARENTSUITEID IS NULL) AND LAUNCHERID = " + SQLUtils.sqlString(launcherIds.get(j)) + " FOR XML PATH ('')), 1, 1, '')";
                        scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS) as status, STUFF((select ',' + SCRIPTSTATUS" + stuff + " AS ALLSTATUS, MAX(STARTTIME) as time FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + SQLUtils.sqlString(suitePath) + " AND STARTTIME <" + SQLUtils.sqlString(suiteEndTime) + "AND PARENTSUITEID IS NULL) AND LAUNCHERID = " + SQLUtils.sqlString(launcherIds.get(j));
                        List<ArrayList<String>> withEachLauncher = reportDB.selectAs2DList(scriptStatusGeneralSql);
                        if (j == 1)
                            allScriptDetails.addAll(withEachLauncher);
                        else {
                            withEachLauncher.remove(0);
                            allScriptDetails.addAll(withEachLauncher);
                        }
                    }
                    statusWithTime = computeStatus(allScriptDetails);
                } else {
                    scriptStatusGeneralSql = "SELECT COUNT(SCRIPTSTATUS), GROUP_CONCAT(SCRIPTSTATUS SEPARATOR ',') AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath);
                }
                if (!"mssql".equals(dbType)) {
                    // The second pass uses only top-level runs of this same suite file before its
                    // end time, one row per launcher; it replaces statusWithTime before sub-suite
                    // results are merged in.
                    String scriptStatusSql = scriptStatusGeneralSql + " AND SUITEREPORTID IN (SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + SQLUtils.sqlString(suitePath) + " AND STARTTIME <" + SQLUtils.sqlString(suiteEndTime) + "AND PARENTSUITEID IS NULL) GROUP BY LAUNCHERID";
                    statusWithTime = executeAndFormat(scriptStatusSql);
                }
                String condition = null, scriptStatusGeneralSql2 = null, scriptStatusGeneralSql3 = null;
                if ("postgresql".equals(dbType)) {
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS), STRING_AGG(SCRIPTSTATUS, ',') AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEID =";
                } else if ("oracle".equals(dbType)) {
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS), LISTAGG(SCRIPTSTATUS, ',') WITHIN GROUP (ORDER BY SCRIPTSTATUS) AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEID =";
                } else if ("mssql".equals(dbType)) {
                    String stuff1 = " FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEID =";
                    String stuff2 = " ORDER BY SCRIPTSTATUS FOR XML PATH ('')), 1, 1, '')";
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS) AS COUNT, STUFF((select ',' + SCRIPTSTATUS" + stuff1;
                    scriptStatusGeneralSql3 = stuff2 + " AS ALLSTATUS, MAX(STARTTIME) AS TIME FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEID =";
                    condition = " SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEID =";
                } else {
                    scriptStatusGeneralSql2 = "SELECT COUNT(SCRIPTSTATUS), GROUP_CONCAT(SCRIPTSTATUS SEPARATOR ',') AS ALLSTATUS, MAX(STARTTIME) FROM SCRIPTREPORTS WHERE SCRIPTRELPATH =" + SQLUtils.sqlString(failedScriptRelPath) + " AND SUITEID =";
                }
                String suiteIdSql = "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE ORIGINALPATH = " + SQLUtils.sqlString(suitePath) + " AND STARTTIME <" + SQLUtils.sqlString(suiteEndTime) + " AND PARENTSUITEID IS NULL";
                // Results from child suites reached by executeAndFindScripts are merged in,
                // overwriting entries with the same start-time key. The unprefixed passPercentage
                // and latestStatus tags then describe this suite's own history.
                statusWithTime.putAll(executeAndFindScripts(suiteIdSql, scriptStatusGeneralSql2, scriptStatusGeneralSql3, condition));
                sb.append(getAverageXml(statusWithTime, ""));
                sb.append(getLatestStatusXml(statusWithTime, ""));
                sb.append("</failedScript>");
            }
        }
        // The count is size minus the header entry, and it is only emitted when at least one
        // script produced a failedScript block.
        if (failedScripts.size() > 1 && isScriptPresent) {
            sb.append("<scriptCount>");
            sb.append(failedScripts.size() - 1);
            sb.append("</scriptCount>");
        }
        return sb.toString();
    }

    /**
     * Returns a header row followed by at most a row holding the suite's ORIGINALPATH and ENDTIME;
     * callers read row 1.
     */
    public static List<ArrayList<String>> getSuiteData(String suiteReportId) throws Exception {
        String suitePathSql = "SELECT ORIGINALPATH, ENDTIME FROM SUITEREPORTS WHERE SUITEREPORTID =" + SQLUtils.sqlString(suiteReportId);
        List<ArrayList<String>> suiteData = reportDB.selectAs2DList(suitePathSql);
        return suiteData;
    }

    /**
     * Reads and removes the first remaining value of row 1, so successive calls move across the
     * row's columns. If that row or value is missing, the error is logged and null is returned.
     */
    public static String getSuitePathOrTime(List<ArrayList<String>> suiteData) {
        String pathOrTime = null;
        try {
            pathOrTime = suiteData.get(1).get(0);
            suiteData.get(1).remove(0);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return pathOrTime;
    }

    /**
     * Counts entries whose status contains "S" as passes and the rest as failures, and returns the
     * pass rate as a float percentage: 3 passes and 1 failure gives 75.0. With prefix "all", a
     * history without failures returns null, which callers use to skip the script.
     */
    public static String getAverageXml(
            Map<String, String> statusWithTime,
            String all
    ) throws Exception {
        StringBuilder sb = new StringBuilder();
        String tag = all + "passPercentage";
        Map<String, Integer> counts = calculateCounts(statusWithTime);
        int successCount = counts.get("SUCCESS");
        int failureCount = counts.get("FAILURE");
        if (failureCount == 0 && all.equals("all"))
            return null;
        else {
            float passPercentage = (float) (successCount * 100) / (successCount + failureCount);
            sb.append("<" + tag + ">");
            sb.append("<![CDATA[" + passPercentage + "]]>");
            sb.append("</" + tag + ">");
            return sb.toString();
        }
    }

    /**
     * Keys are start times in a TreeMap, so walking them from the end lists the most recent run
     * first. At most the configured number of statuses are joined with ", ". For example, with a
     * limit of 2 and statuses S, F2, S in time order, the result is "S, F2".
     */
    public static String getLatestStatusXml(Map<String, String> scriptDetails, String all) {
        String tag = all + "latestStatus";
        StringBuilder sb = new StringBuilder();
        int countOfStatusToShow = Configuration.getCountOfStatusToBeShown();
        ArrayList<String> keys = new ArrayList<String>(scriptDetails.keySet());
        sb.append("<" + tag + ">");
        sb.append("<![CDATA[");
        for (int i = keys.size() - 1, j = 0; i >= 0 && j < countOfStatusToShow; i--, j++) {
            String status = scriptDetails.get(keys.get(i));
            if (j != 0) {
                sb.append(", ");
            }
            sb.append(status);
        }
        sb.append("]]>");
        sb.append("</" + tag + ">");
        return sb.toString();
    }

    public static Map<String, String> executeAndFormat(
            String sql
    ) throws Exception {
        List<ArrayList<String>> scriptDetails = reportDB.selectAs2DList(sql);
        return computeStatus(scriptDetails);
    }

    /**
     * Reads rows of count, comma-joined statuses and time, after the header. When the script ran
     * more than once, only the last status is kept and the count is appended: 3 runs with
     * "FAILURE,ERROR,SUCCESS" become "S3". Other statuses give no entry, as do rows with a blank
     * time.
     */
    public static Map<String, String> computeStatus(
            List<ArrayList<String>> scriptDetails
    ) throws Exception {
        Map<String, String> statusWithTime = new TreeMap<String, String>();
        for (int i = 1; i < scriptDetails.size(); i++) {
            List<String> statusList = scriptDetails.get(i);
            if (statusList == null || statusList.isEmpty()) {
                continue;
            }
            int scriptRanCount = Integer.parseInt(statusList.get(0));
            String allStatus = statusList.get(1);
            if (allStatus != null) {
                String status = null;
                if (scriptRanCount > 1)
                    allStatus = allStatus.substring(allStatus.lastIndexOf(",") + 1);
                if (allStatus.equals("SUCCESS"))
                    status = "S";
                else if (allStatus.equals("FAILURE") || allStatus.equals("ERROR") || allStatus.equals("ABORTED") || allStatus.equals("ABORTED_TIMEOUT"))
                    status = "F";
                if (null != status) {
                    if (scriptRanCount > 1)
                        status += scriptRanCount;
                    // The time string is the map key, so two groups with the same latest start
                    // time collapse into one entry and the later row wins.
                    if (statusList.size() > 2 && !Utils.isBlankOrNull(statusList.get(2)))
                        statusWithTime.put(statusList.get(2), status);
                }
            }
        }
        return statusWithTime;
    }

    /**
     * Collects status history for each suite id returned by suiteIdSql, skipping the header. It
     * then recurses into child suites whose status is FAILURE, ABORTED, RUNNING or
     * ABORTED_TIMEOUT. A non-null second SQL part selects the SQL Server form, which is built and
     * run once per launcher; otherwise the grouped query is run per suite.
     */
    public static Map<String, String> executeAndFindScripts(
            String suiteIdSql,
            String scriptStatusSqlStructure,
            String scriptStatusSqlStructure2,
            String condition
    ) throws Exception {
        List<String> suiteId = reportDB.selectAs1DList(suiteIdSql);
        Map<String, String> statusWithTime = new TreeMap<String, String>();
        for (int i = 1; i < suiteId.size(); i++) {
            Map<String, String> scriptDetails = null;
            if (scriptStatusSqlStructure2 != null) {
                List<ArrayList<String>> allScriptDetails = new ArrayList<ArrayList<String>>();
                String launcherIdsql = "SELECT DISTINCT LAUNCHERID FROM SCRIPTREPORTS WHERE" + condition + SQLUtils.sqlString(suiteId.get(i));
                List<String> launcherIds = reportDB.selectAs1DList(launcherIdsql);
                for (int j = 1; j < launcherIds.size(); j++) {
                    String sql = scriptStatusSqlStructure + SQLUtils.sqlString(suiteId.get(i)) + " AND LAUNCHERID = " + SQLUtils.sqlString(launcherIds.get(j));
                    // The SQL Server template is split around the suite id: the suite id and
                    // launcher are spliced into both halves, because the id must appear inside the
                    // STUFF subquery and again in the outer WHERE.
                    sql = sql + scriptStatusSqlStructure2 + SQLUtils.sqlString(suiteId.get(i)) + " AND LAUNCHERID = " + SQLUtils.sqlString(launcherIds.get(j));
                    List<ArrayList<String>> withEachLauncher = reportDB.selectAs2DList(sql);
                    if (j == 1)
                        allScriptDetails.addAll(withEachLauncher);
                    else {
                        withEachLauncher.remove(0);
                        allScriptDetails.addAll(withEachLauncher);
                    }
                }
                scriptDetails = computeStatus(allScriptDetails);
            } else {
                String scriptStatusSql = scriptStatusSqlStructure + SQLUtils.sqlString(suiteId.get(i)) + " GROUP BY LAUNCHERID";
                scriptDetails = executeAndFormat(scriptStatusSql);
            }
            statusWithTime.putAll(scriptDetails);
            String subSuiteIdSql = "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID =" + SQLUtils.sqlString(suiteId.get(i)) + " AND SUITESTATUS IN ('FAILURE', 'ABORTED', 'RUNNING', 'ABORTED_TIMEOUT')";
            statusWithTime.putAll(executeAndFindScripts(subSuiteIdSql, scriptStatusSqlStructure, scriptStatusSqlStructure2, condition));
        }
        return statusWithTime;
    }

    /**
     * Returns a map with SUCCESS and FAILURE keys, both always present even at zero. Null statuses
     * are skipped, and any status without "S" counts as a failure, so "F2" is one failure and "S3"
     * one success.
     */
    public static Map<String, Integer> calculateCounts(Map<String, String> scriptDetails) throws Exception {
        int successCount = 0;
        int failureCount = 0;
        for (Map.Entry<String, String> entry : scriptDetails.entrySet()) {
            String status = entry.getValue();
            if (status == null)
                continue;
            if (status.contains("S"))
                successCount++;
            else failureCount++;
        }
        Map<String, Integer> counts = new HashMap<String, Integer>();
        addCounts("SUCCESS", successCount, counts);
        addCounts("FAILURE", failureCount, counts);
        return counts;
    }

    /**
     * Adds count to any value already stored under key, so repeated calls accumulate instead of
     * overwriting.
     */
    public static void addCounts(String key, int count, Map<String, Integer> counts) {
        if (counts.containsKey(key)) {
            int oldCount = counts.get(key);
            count += oldCount;
        }
        counts.put(key, count);
    }

    /**
     * Appends each child suite, ordered by id on PostgreSQL, with its summary and script summaries
     * including screenshot and artifact data, then recurses so grandchildren nest inside their
     * parent's suite element.
     */
    private static void recursivelyAddSuiteInfo(String suiteReportId, StringBuilder sb) throws Exception {
        String subSuitesQuery = "select * from SUITEREPORTS where PARENTSUITEID=" + SQLUtils.sqlString(suiteReportId);
        if (Configuration.isPostgresql()) {
            subSuitesQuery += " ORDER BY id";
        }
        ArrayList<LinkedHashMap<String, String>> subSuitesInfo = reportDB.selectAsMapList(subSuitesQuery);
        for (LinkedHashMap<String, String> rows : subSuitesInfo) {
            sb.append("<suite>");
            sb.append("<suiteSummary>");
            String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))), null);
            sb.append(suiteSummary);
            sb.append("</suiteSummary>");
            sb.append("<scriptSummaries>");
            String scriptSummaries = reportDB.selectAsXMLFragment("select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in (" + SQLUtils.sqlString(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))) + ") order by SCRIPTREPORTS.STARTTIME, SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc", "summary");
            scriptSummaries = ReportHelper2.addScreenshotArtifactAndOutput(rows.get(ReportDB.formatColumnName("SUITEREPORTID")), scriptSummaries);
            sb.append(scriptSummaries);
            sb.append("</scriptSummaries>");
            recursivelyAddSuiteInfo(rows.get(ReportDB.formatColumnName("SUITEREPORTID")), sb);
            sb.append("</suite>");
        }
    }

    /**
     * Returns true when at least one script row of the suite has a null SUITEID, the marker used
     * here for the older storage layout; the first list entry is the header, hence the size check
     * above 1.
     */
    private static boolean isFromOldDB(String suiteReportId) throws Exception {
        ArrayList<String> listSuiteIds = reportDB.selectAs1DList("select SUITEID FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + " and SUITEID IS NULL");
        if (listSuiteIds.size() > 1)
            return true;
        return false;
    }

    /**
     * Renders one script's output files. It rebuilds the script XML from the database, lets every
     * report type add its rendered files to a shared map, and then writes them all together.
     * Failures are logged and do not stop createReports.
     */
    public void writeTestResultsToFS(String reportId) {
        try {
            ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
            String xmlResults = buildScriptSummaryPageXML(reportId);
            for (ReportType reportType : this.reportTypes) {
                reportType.transform(xmlResults, reportId, transformationData);
            }
            ReportHelper2.writeTransformationDataToFile(transformationData);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Renders suite-level files from the freshly stored suite. Report types that ask for images
     * get every screenshot referenced by the suite's steps copied into their image folder.
     */
    private void writeSuiteResultsToFS() {
        try {
            String suiteXML = buildSuiteSummaryPageXMLNew(suiteReportId);
            List<String> images = getSuiteImages(suiteReportId);
            ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
            for (ReportType reportType : this.reportTypes) {
                reportType.transformSuite(suiteXML, suiteReportId, suiteName, transformationData);
                if (reportType.isCopyImages()) {
                    copyImages(reportType.getImagesDir(), images);
                }
            }
            ReportHelper2.writeTransformationDataToFile(transformationData);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Copies each named image from the configured images directory. Destinations that already
     * exist are skipped, so repeated suite renders do not copy them again, and one failed copy is
     * logged without stopping the others.
     */
    private void copyImages(String imagesDir, List<String> images) {
        for (String imageName : images) {
            try {
                String dest = imagesDir + "/" + imageName;
                if (new File(dest).exists())
                    continue;
                FileUtils.copyFile(Configuration.getImagesDir() + "/" + imageName, dest);

            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        }
    }

    /**
     * Lists screenshot names from the suite's steps, skipping the header row. On a query error it
     * logs and returns whatever was collected, possibly an empty list.
     */
    private static List<String> getSuiteImages(String suiteReportId) {
        List<String> images = new ArrayList<String>();
        try {
            String sql = "select st.SCREENSHOT from STEPREPORTS st, SCRIPTREPORTS sc where st.SCRIPTREPORTID=sc.SCRIPTREPORTID and sc.SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId) + " and st.SCREENSHOT != ''";
            ArrayList<ArrayList<String>> images2D = reportDB.selectAs2DList(sql);
            for (int i = 1; i < images2D.size(); i++) {
                images.add(images2D.get(i).get(0));
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return images;
    }

    /**
     * Converts a script's XML to SQL through the given stylesheet, with this run's suite id as a
     * parameter, and executes it. When an "sql" report type exists, the same SQL is also written
     * under its directory in an "sql" subfolder, in a file named after the report id. Errors are
     * logged.
     */
    public void writeTestResultToDB(String xmlResults, String reportId, XSLTransformer transformer) {
        try {
            // Parameters are cleared first so that values left from an earlier use of the same
            // transformer do not carry over.
            transformer.clearParameters();
            transformer.setParameter("suiteId", suiteReportId);
            String sql = Utils.getString(transformer.transform(xmlResults));
            reportDB.executeSQL(sql);
            ReportType sqlType = getReportType("sql");
            if (sqlType != null) {
                String sqlFile = Utils.getScriptNameFromLogFileName(reportId) + ".sql";
                Utils.writeFile(sql, Utils.concatPaths(sqlType.logDir, "sql/" + sqlFile), true);
            }

        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Returns the first report type with this exact name, or null when that type was not
     * configured.
     */
    private ReportType getReportType(String type) {
        for (ReportType reportType : this.reportTypes) {
            if (type.equals(reportType.type)) return reportType;
        }
        return null;
    }

    /**
     * Turns the consolidated suite XML into SQL with the suite stylesheet and executes it. The SQL
     * is also saved as suiteId.sql when an "sql" report type exists.
     */
    public void addSuiteReportToDB(String suiteXML, String suiteId) {
        if (this.disabled) return;
        XSLTransformer transformer = new XSLTransformer(Configuration.getAbsolutePath("config/db/suite_sql_gen.xsl"));
        try {
            String sql = Utils.getString(transformer.transform(suiteXML));
            reportDB.executeSQL(sql);
            ReportType sqlType = getReportType("sql");
            if (sqlType != null) {
                String sqlFile = suiteId + ".sql";
                Utils.writeFile(sql, Utils.concatPaths(sqlType.logDir, "sql/" + sqlFile), true);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Builds the suite XML that suite_sql_gen.xsl turns into SQL. Only suiteInfo and userDefinedId
     * are XML-escaped; the other values are inserted as given. timeTaken is the raw millisecond
     * difference, so start 1000 and end 4500 give 3500.
     */
    public String getConsolidatedXML(
            String suiteId, String suiteName, String suitePath,
            String browserType, long startTime, long endTime, int scriptsCount,
            int passed, int failed, Status suiteStatus,
            int tcCount, int tcPassed, int tcFailed,
            ArrayList<DNode> nodes,
            String summaries, String testCaseResult
    ) {
        StringBuilder consolidated = new StringBuilder();
        consolidated.append("<suite>");
        consolidated.append("<suiteSummary>");
        consolidated.append("<suiteId>" + suiteId + "</suiteId>");
        consolidated.append("<suiteName>" + suiteName + "</suiteName>");
        consolidated.append("<suitePath>" + suitePath + "</suitePath>");
        consolidated.append("<browserType>" + browserType + "</browserType>");
        consolidated.append("<startTime>" + SQLUtils.format(new Date(startTime)) + "</startTime>");
        consolidated.append("<endTime>" + SQLUtils.format(new Date(endTime)) + "</endTime>");
        consolidated.append("<timeTaken>" + (endTime - startTime) + "</timeTaken>");
        consolidated.append("<totalCount>" + scriptsCount + "</totalCount>");
        consolidated.append("<passedCount>" + passed + "</passedCount>");
        consolidated.append("<failedCount>" + failed + "</failedCount>");
        consolidated.append("<tcCount>" + tcCount + "</tcCount>");
        consolidated.append("<tcPassed>" + tcPassed + "</tcPassed>");
        consolidated.append("<tcFailed>" + tcFailed + "</tcFailed>");
        consolidated.append("<status>" + suiteStatus + "</status>");
        consolidated.append("<suiteInfo>" + Utils.escapeForXML(this.suiteInfo.toStringForDB()) + "</suiteInfo>");
        consolidated.append("<userDefinedId>" + Utils.escapeForXML(this.suiteInfo.userDefinedId()) + "</userDefinedId>");
        consolidated.append("<nodes>");
        for (int j = 0; j < nodes.size(); j++) {
            DNode node = nodes.get(j);
            consolidated.append(node.toXML());
        }
        consolidated.append("</nodes>");
        consolidated.append("</suiteSummary>");
        consolidated.append("<scriptSummaries>");
        consolidated.append(summaries);
        consolidated.append("</scriptSummaries>");
        consolidated.append("<testCaseSummaries>");
        consolidated.append(testCaseResult);
        consolidated.append("</testCaseSummaries>");
        consolidated.append("</suite>");

        String suiteXML = consolidated.toString();
        return suiteXML;
    }

    /**
     * Builds a comparison page. The first id gets the full script page, and each further id adds
     * its script row as an otherSummary. Then the screenshot steps of every id, the first
     * included, are added as a JSON table in a CDATA block, and the result element is closed at
     * the end.
     */
    public static String buildScriptUIComparisonReportXML(String scriptReportId, String allIds) throws Exception {
        StringBuilder xml = new StringBuilder();
        String[] allIdsArr = allIds.split(",");
        // The closing result tag is stripped so the extra summaries and the screenshot block land
        // inside the same result element, which is closed again at the end.
        xml.append(buildScriptSummaryPageXML(scriptReportId).replace("</result>", ""));
        for (int i = 1; i < allIdsArr.length; i++) {
            xml.append(buildScriptSummaryPageTableXML(allIdsArr[i]).replace("</result>", ""));
        }
        xml.append("<otherScreenShots><![CDATA[");
        ArrayList<ArrayList<String>> listSteps = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < allIdsArr.length; i++) {
            String otherScreenShotsQuery = "select STEPMESSAGE, DEBUGINFORMATION, SCREENSHOT from STEPREPORTS where SCRIPTREPORTID =" + SQLUtils.sqlString(allIdsArr[i]) + " and ";
            // Oracle stores empty strings as NULL, so it needs an IS NOT NULL test where other
            // databases compare against an empty string.
            if (Configuration.isOracle())
                otherScreenShotsQuery += "SCREENSHOT IS NOT NULL";
            else otherScreenShotsQuery += "SCREENSHOT != ''";
            listSteps.addAll(reportDB.selectAs2DList(otherScreenShotsQuery));
        }
        xml.append(Utils.toJSON2D(listSteps));
        xml.append(" ]]></otherScreenShots></result>");
        return xml.toString();
    }

    /**
     * Returns the suite report id registered under a user-defined id.
     */
    public static String getSuiteId(String userDefinedId) {
        return reportDB.selectSingleValue("select SUITEREPORTID from SUITEREPORTS where USERDEFINEDID=" + SQLUtils.sqlString(userDefinedId));
    }

    /**
     * Picks the row-limit syntax per database (TOP, ROWNUM or LIMIT) to return the id of the suite
     * with the latest start time.
     */
    public static String getLatestSuiteId() {
        String dbType = Configuration.getDBType();
        String sql;
        if ("mssql".equals(dbType))
            sql = "select top 1 SUITEREPORTID from SUITEREPORTS order by STARTTIME desc";
        else if ("oracle".equals(dbType))
            sql = "select SUITEREPORTID from (select SUITEREPORTID from SUITEREPORTS order by STARTTIME desc) WHERE ROWNUM <= 1";
        else sql = "select SUITEREPORTID from SUITEREPORTS order by STARTTIME desc limit 1";
        return reportDB.selectSingleValue(sql);
    }

    /**
     * Parses "key=value" tokens split by a regular expression into an insertion-ordered map. Null,
     * blank or the text "null" return null. With ";" as delimiter, "a=1;b;c=x=y" gives a→1, b→""
     * and c→"x=y", because only the first "=" splits. A repeated key keeps its first position but
     * takes the last value.
     */
    public static Map<String, String> stringToMap(String str, String sDeleimiter) {
        if (null == str || str.equals("null") || str.trim().equals(""))
            return null;

        Map<String, String> map = new LinkedHashMap<String, String>();
        String[] tokens = str.split(sDeleimiter);
        for (String token : tokens) {
            String[] keyValue = token.split("=", 2);
            if (keyValue.length == 1)
                map.put(keyValue[0], "");
            else
                map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }
}
