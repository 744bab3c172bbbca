/*
 * Serves report pages and report data for test runs stored in the report database over HTTP. Most
 * handlers take an HttpRequest, build XML either through ReportHelper or with direct queries, and
 * pass it through an XSL or Excel transformer, falling back to the raw XML when the transform
 * fails. Other handlers delete suite reports along with their child rows, images and coverage
 * files, pack reports and artifacts into zip downloads, and estimate run times from past results.
 * A second group moves reports between servers: getSuiteReportAsXML exports rows as XML and posts
 * them to the peer's addReportsToDB, which inserts suites, nodes, scripts, test cases, coverage,
 * steps and HAR rows in that order while skipping suites already present; images, artifacts and
 * coverage files then follow in zipped batches through DSync.
 */
package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.datastore.SahiDB;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper;
import in.co.torlevia.report.ReportHelper2;
import in.co.torlevia.report.ReportType;
import in.co.torlevia.util.XMLtoExcelTransformer;
import in.co.torlevia.util.XSLTransformer;

import inco.sahi.util.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.ConnectException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.test.SuiteLoaderForPaths;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;
import net.sf.torlevia.util.ZipUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used to generate reports from the DB.
 */
public class DBReports {

    /**
     * Used only by the property transfer code near the end, and only at fine level, so its
     * messages appear only when that level is enabled for this logger name.
     */
    private static final Logger logger = Logger.getLogger("in.co.torlevia.command.DBReports");
    /**
     * One shared handle to the report database for every query in the class, static methods
     * included. A variable name obscures a type of the same name, so each SahiDB.select… and
     * SahiDB.executeSQL call below goes to this instance.
     */
    private static final SahiDB SahiDB = ReportDB.getInstance();

    /**
     * Sums each script's average from getAverageRunTime and returns "total_count", where count is
     * how many scripts have a nonzero average. For three scripts averaging 120, 0 and 80 the
     * result is "200_2". Any exception ends the loop silently and returns the sum reached so far,
     * so a path the loader cannot read gives "0_0".
     */
    private String getEstimatedRunTime(String path) {
        int estTime = 0;
        int counter = 0;
        try {
            String[] scriptExtensions = Configuration.getScriptExtensions();
            // The path is made absolute and expanded into the script paths it covers; only that
            // list of paths is used from the loader.
            List<String> scriptPaths = new SuiteLoaderForPaths(Utils.getAbsolutePath(path), "http://sahitest.com/demo", null).getPaths();
            for (int i = 0; i < scriptPaths.size(); i++) {
                String filePath = scriptPaths.get(i);
                int avgTime = getAverageRunTime(filePath, scriptExtensions);
                // A zero average means no matching history was found; adding it leaves the sum
                // unchanged, and it is not counted.
                if (avgTime != 0) {
                    counter++;
                }
                estTime = estTime + avgTime;
            }

        } catch (Exception e) {
            //Do Nothing
        }
        return estTime + "_" + counter;
    }

    /**
     * This method is used to get estimated run time of script or suite using dynamix file path
     *
     * @param request
     * @return
     */
    public HttpResponse getEstimatedRunTime(HttpRequest request) {
        String path = request.getParameter("path");
        String time = getEstimatedRunTime(path);
        // The body is the plain "total_count" text, sent in a no-cache response.
        return new NoCacheHttpResponse(time, "text/plain");
    }

    /**
     * A plain suffix test against each configured extension; the match is case-sensitive, and an
     * empty extension array gives false.
     */
    private boolean isSahiScriptFile(String path, String[] scriptExtensions) {
        for (String extension : scriptExtensions) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Averages the time taken by the three most recent finished runs (SUCCESS or FAILURE) of one
     * script or suite, using integer division. For runs of 100, 200 and 250 the result is 550 / 3
     * = 183. Returns 0 when there is no history or the extension is neither a configured script
     * extension nor .suite/.dd.csv. Script history is looked up by file name and then narrowed to
     * rows whose stored paths lead to the same file; suite history is matched by name only.
     */
    private int getAverageRunTime(String path, String[] scriptExtensions) {
        // Backslashes become slashes so the requested path can be compared with stored paths,
        // which get the same treatment below; without this, Windows-style paths would never match.
        path = path.replace("\\", "/");
        // Takes everything after the last slash; a path with no slash gives lastIndexOf -1, so the
        // whole string becomes the file name.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String sql;
        int time = 0, counter = 0;
        if (isSahiScriptFile(fileName, scriptExtensions)) {
            // Columns are 0 timetaken, 1 suite path and 2 script relative path. Rows come newest
            // suite first, so stopping after three matches keeps the latest three runs.
            sql = "select scriptreports.timetaken,suitereports.suitepath,scriptreports.scriptrelpath from scriptreports,suitereports"
                    + " where suitereports.suitereportid = scriptreports.suitereportid"
                    + " and scriptreports.scriptname=" + SQLUtils.sqlString(fileName)
                    + " and (scriptreports.scriptstatus='SUCCESS' or scriptreports.scriptstatus='FAILURE')"
                    + " order by suitereports.starttime desc";
            try {
                ArrayList<ArrayList<String>> result = SahiDB.selectAs2DList(sql);
                // The code treats row 0 of a 2D result as a header, so a size of 1 means no runs
                // and 0 is returned at once.
                if (result.size() != 1) {
                    for (int i = 1; i < result.size(); i++) {
                        File f1 = new File(result.get(i).get(1));
                        File f2 = new File(result.get(i).get(2));
                        // Direct match: either stored column is already an absolute path equal to
                        // the normalized requested path.
                        if ((f1.isAbsolute() && path.equals(
                                result.get(i).get(1).replace("\\", "/")))
                                || (f2.isAbsolute() && path.equals(result.get(i).get(2).replace("\\", "/")))) {
                            // A null time counts as 0 but still counts as a run, which lowers the
                            // average.
                            String ts = result.get(i).get(0) == null ? "0" : result.get(i).get(0);
                            time = time + Integer.parseInt(ts);
                            counter++;
                        } else {
                            // Otherwise the script's location is rebuilt by joining column 1 and
                            // column 2, first placing a relative column 1 under the user data
                            // directory. The joined path is normalized before the comparison so
                            // that the separators agree.
                            String filePath = "";
                            if (f1.isAbsolute()) {
                                filePath = Utils.concatPaths(result.get(i).get(1),
                                        result.get(i).get(2));
                            } else {
                                filePath = Utils.concatPaths(Configuration.getUserDataDir() + "/" + result.get(i).get(1),
                                        result.get(i).get(2));
                            }
                            if (filePath.replace("\\", "/").equals(path)) {
                                String ts = result.get(i).get(0) == null ? "0" : result.get(i).get(0);
                                time = time + Integer.parseInt(ts);
                                counter++;
                            }
                        }
                        // Only the three most recent matching runs contribute; older rows are not
                        // read.
                        if (counter == 3) {
                            break;
                        }
                    }
                    if (counter != 0) {
                        // This guard makes a script whose name matches but whose paths never do
                        // return 0 instead of dividing by zero.
                        time = time / counter;
                    }

                } else {
                    return time;
                }
            } catch (Exception e) {
                // Database errors are printed and not rethrown; the method goes on to return the
                // current value of time.
                e.printStackTrace();
            }
        } else if (fileName.endsWith(".suite") || fileName.endsWith(".dd.csv")) {
            sql = "select timetaken,suitepath from suitereports where suitename=" + SQLUtils.sqlString(fileName) + " "
                    + "and (suitestatus='SUCCESS' or suitestatus='FAILURE') order by starttime desc";
            try {
                ArrayList<ArrayList<String>> result = SahiDB.selectAs2DList(sql);
                if (result.size() != 1) {
                    for (int i = 1; i < result.size(); i++) {
                        // Same null-as-zero rule as for scripts; every row read counts toward the
                        // three.
                        String ts = result.get(i).get(0) == null ? "0" : result.get(i).get(0);
                        time = time + Integer.parseInt(ts);
                        counter++;
                        if (counter == 3) {
                            break;
                        }
                    }
                    if (counter != 0) {
                        time = time / counter;
                    }

                } else {
                    return time;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns 0 for files of any other extension; after the averaging branches it returns
        // their result.
        return time;
    }

    /**
     * This method is used to get average run time for scripts and suite
     *
     * @param request
     * @return
     */
    public HttpResponse getAverageRunTime(HttpRequest request) {
        String path = request.getParameter("path");
        String[] scriptExtensionsTemp = Configuration.getScriptExtensions();
        // The path parameter is used as given; the body is the integer average as text, "0" when
        // there is no usable history.
        int time = getAverageRunTime(path, scriptExtensionsTemp);
        return new NoCacheHttpResponse("" + time, "text/plain");
    }

    /**
     * This method is used to execute the report's own SQL query (SQL from the request is not run)
     * and returns report as XML fragment
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse execute(HttpRequest request) throws Exception {
        String sql;
        String filterInfo = request.getParameter("filterInfo");

        // The dialect decides how the list is capped at 50 top-level suites: TOP for mssql, an
        // outer ROWNUM filter for oracle and LIMIT otherwise. Each query wraps its limit clause
        // and its ORDER BY in marker comments so that the count query below can cut them out.
        String dbType = Configuration.getDBType();
        if ("mssql".equals(dbType)) {
            sql = "SELECT /*LIMITSTART*/ TOP 50 /*LIMITEND*/ SUITEREPORTS.SUITESTATUS AS ROWSTATUS,SUITEREPORTS.* FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL /*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC /*ORDERBYEND*/";
        } else if ("oracle".equals(dbType)) {
            sql = "SELECT * FROM (SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS,SUITEREPORTS.* FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL /*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC /*ORDERBYEND*/) /*LIMITSTART*/ WHERE ROWNUM <= 50 /*LIMITEND*/";
        } else {
            sql = "SELECT SUITEREPORTS.SUITESTATUS AS ROWSTATUS, SUITEREPORTS.* FROM SUITEREPORTS WHERE PARENTSUITEID IS NULL /*ORDERBYSTART*/ ORDER BY SUITEREPORTS.STARTTIME DESC /*ORDERBYEND*/ /*LIMITSTART*/ LIMIT 50 /*LIMITEND*/";
        }
        String results = "";
        String error = "";
        try {
            // Rows become suiteSummary elements. On failure the message goes into an error element
            // placed ahead of the filter block and results stay empty, so the page still renders
            // with the error shown.
            results = SahiDB.selectAsXMLFragment(sql, "suiteSummary");
        } catch (Exception e) {
            error = Utils.createSimpleXMLTag("error", e.getMessage());
            e.printStackTrace();
        }

        // The upper-cased copy is used only to find marker positions. Substrings are cut from the
        // original sql at those indices, which line up because these all-ASCII queries keep their
        // length when upper-cased.
        String sqlUC = sql.toUpperCase();
        String totalSuite = "0";
        // All four markers appear in each of the three fixed queries above, so the total is always
        // computed; the check matters only if the query text changes.
        if (sqlUC.indexOf("/*LIMITSTART*/") != -1 && sqlUC.indexOf("/*LIMITEND*/") != -1
                && sqlUC.indexOf("/*ORDERBYSTART*/") != -1 && sqlUC.indexOf("/*ORDERBYEND*/") != -1) {

            String limitStr = sql.substring(sqlUC.indexOf("/*LIMITSTART*/"), sqlUC.indexOf("/*LIMITEND*/"));
            String orderByStr = sql.substring(sqlUC.indexOf("/*ORDERBYSTART*/"), sqlUC.indexOf("/*ORDERBYEND*/"));

            String totalSQL = sql.replace(limitStr, "").replace("/*LIMITEND*/", "");
            totalSQL = totalSQL.replace(orderByStr, "").replace("/*ORDERBYEND*/", "");

            // Counting over the stripped query as a derived table gives the number of all
            // top-level suites, not just the 50 shown. Failures here are not caught and propagate
            // out of execute.
            String totalSuiteSql = "SELECT COUNT(*) FROM (" + totalSQL + ") TABLEDATA";
            totalSuite = SahiDB.selectSingleValue(totalSuiteSql);
        }
        String totalSuiteXml = Utils.createSimpleXMLTag("totalSuite", totalSuite);
        String dbTypeXml = Utils.createSimpleXMLTag("dbType", dbType);
        // The filter block echoes the SQL that ran and the caller's filterInfo back into the page;
        // a null filterInfo is passed through as is.
        String filterXML = error + "<filter>" + Utils.createSimpleXMLTag("sql", sql)
                + Utils.createSimpleXMLTag("filterInfo", filterInfo) + "</filter>";
        // Element order is totalSuite, dbType, the optional error, the filter block, then the
        // rows.
        String xml = "<suiteSummaries>".concat(totalSuiteXml).concat(dbTypeXml).concat(filterXML).concat(results)
                .concat("</suiteSummaries>");

        // Excel output uses its own transformer and an attachment named suitelist.xls. Any other
        // type, html by default, names the stylesheet folder under config/reports.
        String type = getType(request);
        if (type.equals("excel")) {
            return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
                    "config/reports/excel/suites_list.xsl", "suitelist"));
        } else {
            return getTransformedResponse(xml, "config/reports/" + type + "/suites_list.xsl");
        }
    }

    /**
     * This method is used to generate Summary of Suite in XML format
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse summariesXML(HttpRequest request) throws Exception {
        // Returns all suite rows, nested ones included, newest ID first and untransformed, inside
        // a suiteSummaries root.
        String results = "<suiteSummaries>"
                .concat(SahiDB.selectAsXMLFragment("select * from SUITEREPORTS order by ID desc", "suiteSummary"))
                .concat("</suiteSummaries>");
        return new NoCacheHttpResponse(results);
    }

    /**
     * This method to used generate Suite report by passing suiteReportId
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse suiteReport(HttpRequest request) throws Exception {
        // Either id or userDefinedId must be given; id wins when both are present.
        String suiteReportId = request.getParameter("id"), xml;
        if (suiteReportId == null) {
            String userDefinedId = request.getParameter("userDefinedId");
            if (Utils.isBlankOrNull(userDefinedId)) {
                return new SimpleHttpResponse("ERROR: id or userDefinedId should be specified");
            }
            // A userDefinedId resolves to one suite id, and compareIds is not read on this path.
            suiteReportId = ReportHelper.getSuiteId(userDefinedId);
            xml = ReportHelper.buildSuiteSummaryPageXMLNew(suiteReportId);
        } else {
            // "latest" is replaced by the id of the most recent suite before any comparison ids
            // are appended.
            if ("latest".equals(suiteReportId)) {
                suiteReportId = ReportHelper.getLatestSuiteId();
            }
            String allIds = suiteReportId;
            String compareIds = request.getParameter("compareIds");
            // Comparison ids are appended after a comma, so id=5 with compareIds=7,9 hands the
            // builder "5,7,9", with the main report first.
            if (compareIds != null) {
                allIds = allIds + "," + compareIds;
            }
            xml = ReportHelper.buildSuiteSummaryPageXMLNew(allIds);
        }
        String type = getType(request);
        // Excel downloads are named after the raw id parameter. Other types go through
        // config/reports/<type>/suite_report.xsl, and download=true adds an attachment header.
        if (type.equals("excel")) {
            return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
                    "config/reports/excel/suite_report.xsl", getId(request)));
        } else {
            return new AccessControlAllowAllResponse(getTransformedResponse(xml,
                    "config/reports/" + type + "/suite_report.xsl", isDownload(request), getId(request)));
        }
    }

    /**
     * This method is used to generate failure report for suite
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse failureReport(HttpRequest request) throws Exception {
        String suiteReportId = request.getParameter("id");
        String xml;
        // Resolves id, userDefinedId, "latest" and compareIds the same way as suiteReport, but
        // feeds the failure summary builder.
        if (suiteReportId == null) {
            String userDefinedId = request.getParameter("userDefinedId");
            if (Utils.isBlankOrNull(userDefinedId)) {
                return new SimpleHttpResponse("ERROR: id or userDefinedId should be specified");
            }
            suiteReportId = ReportHelper.getSuiteId(userDefinedId);
            xml = ReportHelper.buildFailureSummaryPageXML(suiteReportId);
        } else {
            if ("latest".equals(suiteReportId)) {
                suiteReportId = ReportHelper.getLatestSuiteId();
            }
            String allIds = suiteReportId;
            String compareIds = request.getParameter("compareIds");
            if (compareIds != null) {
                allIds = allIds + "," + compareIds;
            }
            xml = ReportHelper.buildFailureSummaryPageXML(allIds);
        }
        String type = getType(request);
        if (type.equals("excel")) {
            return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
                    "config/reports/excel/failure_report.xsl", getId(request)));
        } else {
            return new AccessControlAllowAllResponse(getTransformedResponse(xml,
                    "config/reports/" + type + "/failure_report.xsl", isDownload(request), getId(request)));
        }
    }

    /**
     * This method is used to generate a UI comparison report of a script report with other script reports
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse scriptUIComparisonReport(HttpRequest request) throws Exception {
        String scriptReportId = request.getParameter("id");
        String compareIds = request.getParameter("compareIds");
        // The first id is passed on its own as the report being compared and also heads allIds;
        // without compareIds, allIds holds only that id.
        String allIds = scriptReportId;
        if (compareIds != null) {
            allIds = scriptReportId + "," + compareIds;
        }
        String xml = ReportHelper.buildScriptUIComparisonReportXML(scriptReportId, allIds);
        String type = getType(request);
        return getTransformedResponse(xml, "config/reports/" + type + "/script_ui_compare.xsl");
    }

    /**
     * This method to used to generate report of individual script
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse scriptReport(HttpRequest request) throws Exception {
        String scriptReportId = request.getParameter("id");
        // lang is passed as a stylesheet parameter only on the non-Excel branch; when it is
        // missing, no lang parameter is set.
        String lang = request.getParameter("lang");
        String xml = ReportHelper.buildScriptSummaryPageXML(scriptReportId);

        boolean downloading = isDownload(request);
        String type = getType(request);

        if (type.equals("excel")) {
            return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
                    "config/reports/excel/script_report.xsl", getId(request)));
        } else {
            return new AccessControlAllowAllResponse(getTransformedResponse(xml,
                    "config/reports/" + type + "/script_report.xsl", downloading, getId(request), lang));
        }
    }

    /**
     * This methods is used to download the archive from suiteReportId
     *
     * @param request containing the id and type as params
     * @return ZipFileResponse
     * @throws Exception
     */
    public HttpResponse downloadArchive(HttpRequest request) throws Exception {
        // id may hold several comma-separated suite ids; type names the report type written for
        // each of them.
        String suiteReportIds = request.getParameter("id");
        String reportType = request.getParameter("type");
        return downloadArchive(suiteReportIds, reportType);
    }

    /**
     * This methods is used to download the archive from suiteReportIds
     *
     * @param suiteReportIds comma separated suiteReportIds (id)
     * @param reportType     type of report to archive
     * @return
     * @throws Exception
     */
    public HttpResponse downloadArchive(String suiteReportIds, String reportType) throws Exception {
        // Each suite id is written out in turn with its own log directory and SuiteInfo, and a
        // single zip is built afterwards.
        String[] suiteReportIdArr = suiteReportIds.split(",");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteID = suiteReportIdArr[i];
            String logDir = Configuration.getFSLogDir(suiteID);

            SuiteInfo suiteInfo = createSuiteInfo(suiteID, logDir, reportType);

            // Suite and script reports, JS code coverage (flag false) and suite analysis are
            // written for every suite; ids starting with LOAD_ also get the reconciled report.
            ReportHelper2.writeSuiteAndScriptReportToFS(suiteInfo);
            ReportHelper2.writeJSCodeCoverageReportToFS(suiteInfo, false);
            ReportHelper2.writeSuiteAnalysisToFS(suiteInfo);
            if (suiteID.startsWith("LOAD_")) {
                ReportHelper2.writeReconciledReportToFS(suiteInfo);
            }
        }

        // The zip packs whatever the "zip" folder under the playback logs root holds, and that
        // folder is deleted afterwards. The archive name is always Reports_archive.zip, whatever
        // the ids.
        String outputZipLogDir = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), "zip");
        String outputFileName = "Reports_archive.zip";
        String outputZipFilePath = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), outputFileName);
        new ZipUtils().zip(outputZipLogDir, outputZipFilePath);
        Utils.deleteDir(outputZipLogDir);
        // getZipFileResponse reads and then deletes the archive, so no zip is left on disk once
        // the response is built.
        return getZipFileResponse(outputZipFilePath, outputFileName);
    }

    /**
     * Builds the SuiteInfo that the report writers need. The suite name comes from the id itself,
     * so id "S12" gives "S12.suite", and email sending is switched off.
     */
    private SuiteInfo createSuiteInfo(String suiteReportId, String logDir, String reportType) {
        SuiteInfo suiteInfo = new SuiteInfo();
        suiteInfo.setSuiteReportId(suiteReportId);

        suiteInfo.setSuiteName(getSuiteName(suiteReportId) + ".suite");

        suiteInfo.addReport(reportType, logDir);
        suiteInfo.setIsSendEmailS("false");
        return suiteInfo;
    }

    /**
     * Reads the whole archive into memory before deleting it, then returns it as an octet-stream
     * attachment. The header reset comes after the setHeader calls, as in every response here that
     * sets headers.
     */
    private HttpResponse getZipFileResponse(String zipFilePath, String fileName) {
        byte[] bytes = Utils.readFile(zipFilePath);
        Utils.deleteFile(zipFilePath);
        HttpResponse response = new SimpleHttpResponse(bytes);
        response.setHeader("Content-Type", "application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        response.resetRawHeaders();
        return response;
    }

    /**
     * Returns the part before the first comma, so "a,b" gives "a"; the callers pass one id at a
     * time, so they get that id back unchanged.
     */
    private String getSuiteName(String suiteId) {
        String[] suiteIdArr = suiteId.split(",");
        return suiteIdArr[0];
    }


    /**
     * This methods is used to download scripts from scriptReportId
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse downloadScriptsArchive(HttpRequest request) throws Exception {
        // Here id carries script report ids, the suite comes from suiteReportId, and suiteIds
        // limits which nested suites are included.
        String scriptReportIds = request.getParameter("id");
        String reportType = request.getParameter("type");
        String suiteReportId = request.getParameter("suiteReportId");
        String suiteIds = request.getParameter("suiteIds");
        String suffixEnabled = request.getParameter("suffixEnabled");
        // type "artifact" switches to a zip of artifact files; every other type writes report
        // pages for the selected scripts.
        if ("artifact".equals(reportType)) {
            return downloadArtifactsArchive(suiteReportId, scriptReportIds, suffixEnabled, suiteIds);
        } else {
            return downloadScriptsArchive(suiteReportId, reportType, scriptReportIds, suiteIds);
        }
    }

    /**
     * This methods is used to download scripts from scriptReportId
     *
     * @param suiteReportIds   comma separated suiteReportIds (id)
     * @param reportType       type of report to archive
     * @param scriptReportIds  reportID of scripts
     * @param nestedSuiteIds
     * @return
     * @throws Exception
     */
    public HttpResponse downloadScriptsArchive(String suiteReportIds, String reportType, String scriptReportIds,
                                               String nestedSuiteIds)
            throws Exception {
        // Works like downloadArchive, but writes only the selected scripts and nested suites, with
        // no coverage or analysis pages.
        String[] suiteReportIdArr = suiteReportIds.split(",");
        for (int i = 0; i < suiteReportIdArr.length; i++) {
            String suiteID = suiteReportIdArr[i];
            String logDir = Configuration.getFSLogDir(suiteID);

            SuiteInfo suiteInfo = createSuiteInfo(suiteID, logDir, reportType);
            ReportHelper2.writeSuiteAndScriptReportToFS(suiteInfo, scriptReportIds, nestedSuiteIds);
            if (suiteID.startsWith("LOAD_")) {
                ReportHelper2.writeReconciledReportToFS(suiteInfo);
            }
        }

        String outputZipLogDir = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), "zip");
        String outputFileName = "";
        // One suite gives "<id>_archive.zip"; several give the fixed name "Reports_archive.zip".
        if (suiteReportIdArr.length > 1) {
            outputFileName = "Reports_archive.zip";
        } else {
            outputFileName = suiteReportIds + "_archive.zip";
        }
        String outputZipFilePath = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), outputFileName);
        new ZipUtils().zip(outputZipLogDir, outputZipFilePath);
        Utils.deleteDir(outputZipLogDir);
        return getZipFileResponse(outputZipFilePath, outputFileName);
    }

    private boolean isDownload(HttpRequest request) {
        // Only the exact lowercase value "true" counts; "TRUE" or "1" do not.
        return "true".equals(request.getParameter("download"));
    }

    private String getId(HttpRequest request) {
        return request.getParameter("id");
    }

    /**
     * This methods generates a script report from a local XML source file
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse test(HttpRequest request) throws Exception {
        // Reads the report XML from a fixed file on the local disk instead of the database, then
        // renders it with the script report stylesheet of the requested type.
        String xml = Utils.readFileAsString("C:\\Users\\user1\\Desktop\\source.txt");
        String type = getType(request);
        return getTransformedResponse(xml, "config/reports/" + type + "/script_report.xsl");
    }

    private String getType(HttpRequest request) {
        // Defaults to "html". The value is used verbatim as the stylesheet folder name, and
        // "excel" selects the Excel branch in the callers.
        String type = request.getParameter("type");
        if (type == null) {
            type = "html";
        }
        return type;
    }

    /**
     * This method to used generate TestCase report by passing suiteReportId
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse testCaseReport(HttpRequest request) throws Exception {
        String testCaseReportId = request.getParameter("id");
        String xml = ReportHelper.buildTestcaseSummaryPageXMLNew(testCaseReportId);
        String type = getType(request);
        if (type.equals("excel")) {
            return new AccessControlAllowAllResponse(getTransformedExcelResponse(xml,
                    "config/reports/excel/testcase_report.xsl", getId(request)));
        } else {
            // Unlike the other report handlers, this non-Excel result is returned without the
            // AccessControlAllowAllResponse wrapper.
            return getTransformedResponse(xml, "config/reports/" + type + "/testcase_report.xsl", isDownload(request),
                    getId(request));
        }
    }

    /**
     * This method to used generate CSV report for given suiteReportId
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse csvTestCasesReportAsCSV(HttpRequest request) throws Exception {
        String id = request.getParameter("id");
        CSV csv = readCSVReport(id);
        HttpResponse response = new NoCacheHttpResponse(csv.toString());
        // The download is named "<id>.csv" and holds the stored CSV merged with the current test
        // case results.
        response.setHeader("Content-Disposition", "attachment; filename=" + id + ".csv");
        response.resetRawHeaders();
        return response;
    }

    /**
     * Loads the suite's stored CSV from the first data row of CSVREPORTS and keys its rows by the
     * "Test Case Id" column. Each row whose id matches a TESTCASEREPORTID then gets Status, Time,
     * Report Id and a Report URL. A suite with no CSV row makes result.get(1) throw; the callers
     * either propagate that or turn it into a stack-trace page.
     */
    private CSV readCSVReport(String suiteReportId) throws Exception {
        ArrayList<ArrayList<String>> result = SahiDB.selectAs2DList("select CSVDATA from CSVREPORTS where SUITEREPORTID="
                + SQLUtils.sqlString(suiteReportId));
        String csvStr = result.get(1).get(0);
        CSV csv = new CSV();
        csv.load(csvStr);
        csv.setIdField("Test Case Id");
        ArrayList<ArrayList<String>> testCaseResults = SahiDB.selectAs2DList(
                "select TCSTATUS, TIMETAKEN, SCRIPTREPORTID, TESTCASEREPORTID from TESTCASEREPORTS where SUITEREPORTID="
                        + SQLUtils.sqlString(suiteReportId));
        for (ArrayList<String> report : testCaseResults) {
            LinkedHashMap<String, String> changes = new LinkedHashMap<String, String>();
            changes.put("Status", report.get(0));
            changes.put("Time", report.get(1));
            changes.put("Report Id", report.get(2));
            // The URL points at the scriptReport handler on localhost with this server's
            // configured port.
            changes.put("Report URL", "http://localhost:" + Configuration.getPort()
                    + "/_s_/dyn/pro/DBReports_scriptReport?id=" + report.get(2));
            csv.update(report.get(3), changes);
        }
        return csv;
    }

    /**
     * This method to used generate CSV Format report for given suiteReportId by passing suiteReportId
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse csvTestCasesReport(HttpRequest request) throws Exception {
        // Serves the CSV viewer page, handing it the CSV converted to JSON and the suite id as
        // properties. Any failure, including a missing CSV row, is returned as stack-trace text
        // instead of being thrown.
        Properties props = new Properties();
        try {
            String id = request.getParameter("id");
            CSV csv = readCSVReport(id);
            props.setProperty("csvAsJSON", csv.toJSON());
            props.setProperty("suiteReportId", id);
            return new HttpFileResponse(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/csvViewer.htm"), props,
                    false, false);
        } catch (Exception any) {
            return new NoCacheHttpResponse(Utils.getStackTraceString(any, true));
        }
    }

    /**
     * This method to used generate reconciled report by passing suiteReportId
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse reconciledReport(HttpRequest request) throws Exception {
        String suiteReportId = request.getParameter("id");
        // The suite's script report ids are fetched here and passed in; the builder skips row 0 of
        // this list.
        ArrayList<ArrayList<String>> result = SahiDB.selectAs2DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID="
                + SQLUtils.sqlString(suiteReportId));
        String xml = buildReconciledSummaryPageXML(result, suiteReportId);
        String type = getType(request);
        return getTransformedResponse(xml, "config/reports/" + type + "/reconciled_report.xsl");
    }

    /**
     * This method is used to build the XML of the reconciled summary report
     *
     * @param result
     * @param suiteReportId
     * @return
     * @throws Exception
     */
    public String buildReconciledSummaryPageXML(ArrayList<ArrayList<String>> result, String suiteReportId)
            throws Exception {
        // Builds <suite> from three parts: all script summary rows of the suite, one <steps> group
        // per script id in result with steps in timestamp order, and the suite's HAR logs. Row 0
        // of result is skipped, matching how the other 2D results are read.
        StringBuilder sb = new StringBuilder();
        sb.append("<suite>");
        sb.append("<scriptSummaries>");
        String scriptSummaries = SahiDB
                .selectAsXMLFragment(
                        "select * from SCRIPTREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "summary");
        sb.append(scriptSummaries);
        sb.append("</scriptSummaries>");
        sb.append("<stepSummaries>");
        for (int i = 1; i < result.size(); i++) {
            String scriptReportId = result.get(i).get(0);
            sb.append("<steps>");
            String steps = SahiDB.selectAsXMLFragment("select * from STEPREPORTS where SCRIPTREPORTID="
                    + SQLUtils.sqlString(scriptReportId) + " order by messageTimestamp asc", "step");
            sb.append(steps);
            sb.append("</steps>");
        }
        sb.append("</stepSummaries>");
        sb.append("<harLogsData>");
        // The HAR logs are inserted inside harLogs exactly as returned.
        String harLogs = HARViewer.getHARLogs(suiteReportId);
        sb.append("<harLogs>" + harLogs + "</harLogs>");
        sb.append("</harLogsData>");
        sb.append("</suite>");
        return sb.toString();

    }

    /**
     * This method is used to generate comparison of snapshots
     *
     * @param request
     * @return
     */
    public HttpResponse compare(HttpRequest request) {
        Properties props = new Properties();
        // Fills the snapshot comparison page with the two log file parameters; string
        // concatenation turns a missing parameter into the text "null".
        props.setProperty("logFile1", "" + request.getParameter("logFile1"));
        props.setProperty("logFile2", "" + request.getParameter("logFile2"));
        props.setProperty("htmlReport", "no");
        return new HttpFileResponse(Utils.concatPaths(Configuration.getHtdocsRoot(),
                "spr/snapshot_template.htm"), props, false, false);
    }

    /**
     * This method is used to get the dissimilarity of two snapshot images
     *
     * @param request
     * @return
     */
    public HttpResponse getDissimilar(HttpRequest request) {
        String id1 = request.getParameter("id1");
        String id2 = request.getParameter("id2");
        // The two ids go straight to ImageUtils, and its result string is returned unchanged.
        String dissimilar = new ImageUtils().getDissimilar(id1, id2);
        return new NoCacheHttpResponse(dissimilar);
    }

    /**
     * Runs the same transformation as the private getTransformedResponse but returns text. The
     * stylesheet is resolved with getAbsoluteUserPath only, whereas the response variant uses
     * getAbsoluteUserOrBasePath. A failed transform returns the input XML.
     */
    public String getTransformedResponseAsString(String xml, String xslPath, boolean isDownload, String fileId,
                                                 String lang) {
        XSLTransformer transformer = new XSLTransformer(Configuration.getAbsoluteUserPath(xslPath));
        // Every transformation in this class sets useDBURL to "true" for the stylesheet.
        transformer.setParameter("useDBURL", "true");
        if (lang != null) {
            transformer.setParameter("lang", lang);
        }
        String response = null;
        try {
            response = Utils.getString(transformer.transform(xml));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null) {
            response = xml;
        }
        return response;
    }

    /**
     * This method is used to generate browser responses by transforming files
     *
     * @param xml     result in XML format
     * @param xslPath path of XSL file
     * @return
     */
    public HttpResponse getTransformedResponse(String xml, String xslPath) {
        // Sends no download header and no file id.
        return getTransformedResponse(xml, xslPath, false, null);
    }

    /**
     * Builds an Excel attachment named "<fileId>.xls". If the transform throws, the raw XML is
     * returned, still carrying the .xls attachment header.
     */
    HttpResponse getTransformedExcelResponse(String xml, String xslPath, String fileId) {
        XMLtoExcelTransformer excelTransformer = new XMLtoExcelTransformer(xslPath);
        HttpResponse response = null;
        try {
            response = new NoCacheHttpResponse(excelTransformer.transform(xml), "application/vnd.ms-excel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null) {
            response = new NoCacheHttpResponse(xml);
        }
        response.setHeader("Content-Disposition", "attachment; filename=" + fileId + ".xls");
        response.resetRawHeaders();
        return response;
    }

    HttpResponse getTransformedResponse(String xml, String xslPath, boolean isDownload, String fileId) {
        return getTransformedResponse(xml, xslPath, isDownload, fileId, null);
    }

    /**
     * The stylesheet is looked up under the user path or the base path, and a failed transform
     * falls back to the input XML as the body. With isDownload set, the body is sent as an
     * attachment named "<fileId>.xls".
     */
    private HttpResponse getTransformedResponse(String xml, String xslPath, boolean isDownload, String fileId,
                                                String lang) {
        XSLTransformer transformer = new XSLTransformer(Configuration.getAbsoluteUserOrBasePath(xslPath));
        transformer.setParameter("useDBURL", "true");
        if (lang != null) {
            transformer.setParameter("lang", lang);
        }
        HttpResponse response = null;
        try {
            response = new NoCacheHttpResponse(transformer.transform(xml));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null) {
            response = new NoCacheHttpResponse(xml);
        }
        if (isDownload) {
            response.setHeader("Content-Disposition", "attachment; filename=" + fileId + ".xls");
            response.resetRawHeaders();
        }
        return response;
    }

    /**
     * This method is used to view a file
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse viewFile(HttpRequest request) throws Exception {
        // Only files under the logs folder, where the reports keep theirs
        String path = request.getParameter("f");
        // Both sides are canonical, so ".." segments and links are resolved before the prefix
        // test. The separator appended to the root stops a sibling folder from passing: with logs
        // root /data/logs, /data/logs/a passes but /data/logs2/a fails. Anything else gets an
        // empty body.
        if (!new File(path).getCanonicalPath().startsWith(new File(Configuration.getLogsRoot()).getCanonicalPath() + File.separator)) {
            return new SimpleHttpResponse("");
        }
        return new HttpFileResponse(path, null, false, false);
    }

    /**
     * This method is to generate suite report as XML fragment
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse suiteReportXML(HttpRequest request) throws Exception {
        String suiteReportId = request.getParameter("id");
        // Returns the suite summary XML untransformed, with no "latest" or compare handling.
        String xml = ReportHelper.buildSuiteSummaryPageXMLNew(suiteReportId);
        return new NoCacheHttpResponse(xml);
    }

    /**
     * This method is to delete suite reports
     *
     * @param request
     * @return
     * @throws Exception
     */
    public HttpResponse deleteSuite(HttpRequest request) throws Exception {
        // Deletes the suites whose ids are the values of parameters named cb_…, along with their
        // rows, screenshots and coverage files, then sends the browser back to the report list.
        Map<String, String> params = request.getParameters();
        List<String> suiteReportIdsList = new ArrayList<String>();
        StringBuilder suiteReportIds = new StringBuilder();
        boolean isStart = true;
        // Each cb_ value is quoted for SQL and joined with commas into the IN list, while the raw
        // value is kept for the coverage file cleanup at the end.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("cb_")) {
                if (isStart) {
                    isStart = false;
                } else {
                    suiteReportIds.append(",");
                }
                String suiteReportId = entry.getValue();
                suiteReportIdsList.add(suiteReportId);
                suiteReportIds.append(SQLUtils.sqlString(suiteReportId));
            }
        }
        // Subquery for the suites' script report ids, reused by the screenshot lookup and by the
        // step delete.
        String sql = "select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in (" + suiteReportIds + ")";
        ArrayList<String> screenShotList = SahiDB.selectAs1DList(
                "SELECT SCREENSHOT FROM STEPREPORTS WHERE SCRIPTREPORTID in (" + sql + ")");

        String imagesDir = Configuration.getImagesDir();
        // Row 0 of the 1D result is skipped as a header. A SCREENSHOT value can hold several names
        // separated by commas, and each one is deleted under the images directory.
        for (int i = 1; i < screenShotList.size(); i++) {
            String screenShot = screenShotList.get(i);
            if (screenShot != "" && screenShot != null) {
                if (screenShot.contains(",")) {
                    String[] screenShotAr = screenShot.split(",");
                    for (String singleScreenShot : screenShotAr) {
                        String concatPath = Utils.concatPaths(imagesDir, singleScreenShot);
                        Utils.deleteFile(concatPath);
                    }
                } else {
                    String concatPath = Utils.concatPaths(imagesDir, screenShot);
                    Utils.deleteFile(concatPath);
                }
            }
        }
        // Steps are deleted first because their subquery reads SCRIPTREPORTS, which is deleted
        // next; in the other order the subquery would find no scripts and the step rows would
        // remain.
        SahiDB.executeSQL("delete from STEPREPORTS where SCRIPTREPORTID in (" + sql + ")");
        SahiDB.executeSQL("delete from SCRIPTREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
        SahiDB.executeSQL("delete from TESTCASEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
        SahiDB.executeSQL("delete from NODEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
        SahiDB.executeSQL("delete from SUITEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
        // Walks down PARENTSUITEID deleting child suite rows level by level; this call rewrites
        // suiteReportIds in place.
        recursivelyDeleteSubSuites(suiteReportIds);
        SahiDB.executeSQL("delete from HARREQUESTRESPONSE where SUITEREPORTID in (" + suiteReportIds + ")");
        SahiDB.executeSQL("delete from CODECOVERAGEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
        deleteCodeCoverageData(suiteReportIdsList);
        // The body is a script that sends the browser back to the DBReports list.
        return new NoCacheHttpResponse("<script>location.href='/_s_/dyn/pro/DBReports';</script>");
    }

    /**
     * Removes files in the coverage data folder whose names start with each raw suite id; if the
     * folder does not exist, nothing happens.
     */
    private void deleteCodeCoverageData(List<String> suiteReportIdsList) {
        File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(), "data"));
        if (!ccDir.exists()) {
            return;
        }

        for (String suiteReportId : suiteReportIdsList) {
            // The anonymous filter captures the loop variable, which is effectively final in each
            // iteration.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(suiteReportId);
                }
            };
            File[] list = ccDir.listFiles(filter);
            for (File file : list) {
                file.delete();
            }
        }

    }


    /**
     * This method is to recursively delete the sub suites reports
     *
     * @param suiteReportIds suite report to be delete
     * @throws Exception
     */
    public static void recursivelyDeleteSubSuites(StringBuilder suiteReportIds) throws Exception {
        // Deletes the suites in suiteReportIds, then their children, grandchildren and so on,
        // using one query pair per level. The builder is overwritten with each level's child ids,
        // so after the call it holds the ids of the last level deleted. Child ids are quoted with
        // plain single quotes rather than through SQLUtils.
        ArrayList<String> childSuites = SahiDB.selectAs1DList(
                "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID in (" + suiteReportIds + ")");
        // Drops header row 0 so that only child ids remain.
        childSuites.remove(0);
        SahiDB.executeSQL("delete from SUITEREPORTS where SUITEREPORTID in (" + suiteReportIds + ")");
        if (childSuites.size() == 0) {
            return;
        }
        suiteReportIds.setLength(0);
        boolean isStart = true;
        for (String suiteId : childSuites) {
            if (isStart) {
                isStart = false;
            } else {
                suiteReportIds.append(",");
            }
            suiteReportIds.append("'" + suiteId + "'");
        }
        recursivelyDeleteSubSuites(suiteReportIds);
    }

    /**
     * This method is used to send suite reports in XML format to another machine's DB
     *
     * @param request
     * @return
     */
    public HttpResponse getSuiteReportAsXML(HttpRequest request) {
        // Exports the selected suites as XML and pushes them to another server. The peer's version
        // is checked first, then the XML is posted to the peer's addReportsToDB. Images, artifacts
        // and code coverage files follow only when the peer answers SUCCESS. The reply is plain
        // text "status;message", for example "FAILURE;Connection Error: host not found.".
        String status = "FAILURE";
        String msg = "";
        try {
            String suiteIdString = request.getParameter("suiteIds");
            // Ids arrive joined by the delimiter token. Each is quoted, and the list is joined
            // with commas, trailing comma cut, to form the IN list used by every export query.
            String[] ids = suiteIdString.split("__SAHIDELIMITER__");
            String suiteReportIds = "";
            for (String temp : ids) {
                suiteReportIds = suiteReportIds + SQLUtils.sqlString(temp) + ",";
            }
            suiteReportIds = suiteReportIds.substring(0, suiteReportIds.length() - 1);
            String host = request.getParameter("host");
            String port = request.getParameter("port");
            String machineName = request.getParameter("machineName");
            boolean getSteps = "true".equals(request.getParameter("syncSteps"));
            boolean syncImages = "true".equals(request.getParameter("syncImages"));
            String imagesPerBatch = request.getParameter("imagesPerBatch");
            String artifactsPerBatch = request.getParameter("artifactsPerBatch");
            boolean syncArtifacts = "true".equals(request.getParameter("syncArtifacts"));

            // The peer's version text is fetched from its getVersion endpoint and must appear in
            // this server's compatibility list.
            String URLforSahiVersion = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_getVersion";
            String hostSahiVersion = null;
            try {
                hostSahiVersion = new String(Utils.readURLThrowException(URLforSahiVersion));
            } catch (Exception e1) {
                // Only a refused connection gets a message; any other error returns "FAILURE;"
                // with an empty message.
                if (e1.getClass().getName().equals("java.net.ConnectException")) {
                    msg = "Connection Error: host not found.";
                    System.out.println(">>>> " + msg);
                }
                return new NoCacheHttpResponse(status + ";" + msg, "text/plain");
            }
            boolean isHostDBCompatible = isDatabaseCompatible(hostSahiVersion);
            if (!isHostDBCompatible) {
                msg = "alert:The databases you are trying to sync are not compitable with each other.";
                return new NoCacheHttpResponse(status + ";" + msg, "text/plain");
            }
            // Incompatible peers have already returned above, so the flag passed here is always
            // true and nested suite summaries are included. unescapeHtmlString is false, and steps
            // are added only when syncSteps is "true".
            String result = getXMLReportsFromDB(suiteReportIds, getSteps, false, isHostDBCompatible);
            // A target on a local address with this server's own port is refused with an alert
            // message, since posting there would send the reports back to this same server.
            if ((Utils.isLocalhostIPAddress(host) || Utils.isLocalhost(host)) && port.equals(Configuration.getPort() + "")) {
                msg = "alert:Ip Address is of same machine. Please give different machine IP Address.";
            } else {
                // An empty export means the query step failed; status stays FAILURE and nothing is
                // posted.
                if (!"".equals(result)) {
                    // The query string tells the peer which machine the reports come from, the
                    // batch options and this server's port.
                    String URL = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_addReportsToDB?machineName=" + machineName
                            + "&syncImages=" + syncImages + "&imagesPerBatch=" + imagesPerBatch + "&syncArtifacts=" + syncArtifacts + "&artifactsPerBatch=" + artifactsPerBatch
                            + "&machinePort=" + Configuration.getPort();
                    // The peer's response body becomes the status; images, artifacts and coverage
                    // follow only on a case-insensitive SUCCESS.
                    status = new String(Utils.readURLThrowException(URL, "POST", result));
                    if (status.equalsIgnoreCase("SUCCESS")) {
                        if (syncImages) {
                            syncImages(host + ":" + port, suiteReportIds, imagesPerBatch);
                        }
                        if (syncArtifacts) {
                            syncArtifacts(host + ":" + port, suiteReportIds, artifactsPerBatch);
                        }
                        // Coverage sync receives the raw ids split from the request, not the
                        // quoted list.
                        syncJSCodeCoverageData(host + ":" + port, ids);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = "FAILURE";
        }
        return new NoCacheHttpResponse(status + ";" + msg, "text/plain");
    }

    /**
     * Copies into a temp folder the coverage data files of each suite (those whose names start
     * with the suite id) and the metadata folder of each FILEHASH recorded for the suites. It zips
     * that folder, deletes it and sends the bytes through DSync into the coverage directory
     * reported by the peer's getCodeCoverageDir endpoint.
     */
    public void syncJSCodeCoverageData(String nodeHostPort, String[] suiteReportIds) throws Exception {
        if (suiteReportIds.length == 0) {
            return;
        }
        File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(), "data"));
        String tempDestination = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getCodeCoverageDir(), "temp"));
        Utils.createDirectory(tempDestination);

        String suiteReportIdsString = "";
        for (String suiteReportId : suiteReportIds) {
            suiteReportIdsString = suiteReportIdsString + "'" + suiteReportId + "',";
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(suiteReportId);
                }
            };
            File[] listFiles = ccDir.listFiles(filter);
            // A suite with no data files, or a data folder that does not exist or cannot be
            // listed, is skipped; its metadata can still be copied through the hashes below.
            if (listFiles == null || listFiles.length == 0) {
                continue;
            }
            for (int j = 0; j < listFiles.length; j++) {
                FileUtils.copyFile(listFiles[j].getAbsolutePath(),
                        Utils.concatPaths(tempDestination, "data/" + listFiles[j].getName()));
            }
        }

        // Cuts the trailing comma, so ids a and b give "'a','b'".
        suiteReportIdsString = suiteReportIdsString.substring(0, suiteReportIdsString.length() - 1);
        String sql = "select FILEHASH from CODECOVERAGEREPORTS where SUITEREPORTID in(" + suiteReportIdsString + ")";
        ArrayList<String> fileHashes = SahiDB.selectAs1DList(sql);
        // Drops header row 0 before the metadata folders are copied.
        fileHashes.remove(0);
        for (String fileHash : fileHashes) {
            String metadataDir = Utils
                    .makePathOSIndependent(Utils.concatPaths(Configuration.getCodeCoverageDir(), "metadata/" + fileHash));
            FileUtils.copyDir(metadataDir, Utils.concatPaths(tempDestination, "metadata/" + fileHash));
        }

        String outputZipFilePath = Utils.concatPaths(tempDestination, "codecoverage.zip");
        // The zip file is written inside the folder it packs; its bytes are read before the
        // folder, zip included, is deleted.
        new ZipUtils().zip(tempDestination, null, outputZipFilePath);
        byte[] bytes = Utils.readFile(outputZipFilePath);
        Utils.deleteDir(tempDestination);

        String URL = "http://" + nodeHostPort + "/_s_/dyn/Configuration_getCodeCoverageDir";
        String destFolder = new String(Utils.readURLThrowException(URL));
        DSync dSync = new DSync();
        dSync.sync(nodeHostPort, destFolder, bytes);
    }

    /**
     * Sends the suites' non-artifact screenshots to the peer's images directory in zipped batches
     * of imagesPerBatch files, or 20 when the parameter is not a number. Errors are printed and
     * end the sync without failing the caller.
     */
    public void syncImages(String nodeHostPort, String suiteReportIds, String imagesPerBatchParameter) {
        try {
            ArrayList<String> screenshots = getScreenshots(suiteReportIds, false);
            if (screenshots.size() == 0) {
                return;
            }
            int imagesPerBatch = 20;
            try {
                imagesPerBatch = Integer.parseInt(imagesPerBatchParameter);
            } catch (NumberFormatException e) {
            }
            String URL = "http://" + nodeHostPort + "/_s_/dyn/Configuration_getImagesDir";
            String destFolder = new String(Utils.readURLThrowException(URL));
            ArrayList<String> screenshotsWithFullPath = new ArrayList<String>();
            for (int i = 0; i < screenshots.size(); i++) {
                // A SCREENSHOT value may list several files separated by commas. They are
                // flattened, blank names are dropped, and a batch is sent as soon as it fills,
                // even partway through a list.
                if (screenshots.get(i).indexOf(",") != -1) {
                    String[] images = screenshots.get(i).split(",");
                    for (int j = 0; j < images.length; j++) {
                        if (!Utils.isBlankOrNull(images[j])) {
                            String filePath = Utils
                                    .makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), images[j]));
                            screenshotsWithFullPath.add(filePath);
                            if (screenshotsWithFullPath.size() == imagesPerBatch) {
                                syncFiles(nodeHostPort, destFolder, screenshotsWithFullPath);
                                screenshotsWithFullPath.clear();
                            }
                        }
                    }

                } else {
                    String filePath = Utils
                            .makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), screenshots.get(i)));
                    screenshotsWithFullPath.add(filePath);
                }
                // The batch is also checked after single entries. For a batch of 2 with entries
                // "a,b" and "c", a and b go out from the inner check, and c waits for the final
                // send.
                if (screenshotsWithFullPath.size() == imagesPerBatch) {
                    syncFiles(nodeHostPort, destFolder, screenshotsWithFullPath);
                    screenshotsWithFullPath.clear();
                }

            }
            // Sends the last partial batch. A negative batch size never matches a size, so in that
            // case every file goes out here in one batch.
            if (screenshotsWithFullPath.size() > 0) {
                syncFiles(nodeHostPort, destFolder, screenshotsWithFullPath);
                screenshotsWithFullPath.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same batching as syncImages, but for steps of type ARTIFACT; files are read from,
     * and sent to, the images directory on both sides.
     */
    public void syncArtifacts(String nodeHostPort, String suiteReportIds, String artifactPerBatchParameter) {
        try {
            ArrayList<String> Artifacts = getScreenshots(suiteReportIds, true);
            if (Artifacts.size() == 0) {
                return;
            }
            int artifactsPerBatch = 20;
            try {
                artifactsPerBatch = Integer.parseInt(artifactPerBatchParameter);
            } catch (NumberFormatException e) {
            }
            ArrayList<String> artifactsWithFullPath = new ArrayList<String>();
            String URL = "http://" + nodeHostPort + "/_s_/dyn/Configuration_getImagesDir";
            String destFolder = new String(Utils.readURLThrowException(URL));
            for (int i = 0; i < Artifacts.size(); i++) {
                if (Artifacts.get(i).indexOf(",") != -1) {
                    String[] images = Artifacts.get(i).split(",");
                    for (int j = 0; j < images.length; j++) {
                        if (!Utils.isBlankOrNull(images[j])) {
                            String filePath = Utils
                                    .makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), images[j]));
                            artifactsWithFullPath.add(filePath);
                            if (artifactsWithFullPath.size() == artifactsPerBatch) {
                                syncFiles(nodeHostPort, destFolder, artifactsWithFullPath);
                                artifactsWithFullPath.clear();
                            }
                        }
                    }

                } else {
                    String filePath = Utils
                            .makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), Artifacts.get(i)));
                    artifactsWithFullPath.add(filePath);
                }
                if (artifactsWithFullPath.size() == artifactsPerBatch) {
                    syncFiles(nodeHostPort, destFolder, artifactsWithFullPath);
                    artifactsWithFullPath.clear();
                }

            }
            if (artifactsWithFullPath.size() > 0) {
                syncFiles(nodeHostPort, destFolder, artifactsWithFullPath);
                artifactsWithFullPath.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Zips the given files with paths stored relative to the images directory, reads the bytes,
     * deletes the zip and sends the bytes to the peer folder through DSync.
     */
    private void syncFiles(String nodeHostPort, String destFolder, ArrayList<String> files) throws Exception {
        String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), "sync_screenShots.zip");
        new ZipUtils().zip(files, Utils.makePathOSIndependent(Configuration.getImagesDir()), outputZipFilePath);
        byte[] bytes = Utils.readFile(outputZipFilePath);
        Utils.deleteFile(outputZipFilePath);
        DSync dSync = new DSync();
        dSync.sync(nodeHostPort, destFolder, bytes);
    }

    /**
     * Lists the SCREENSHOT values of the suites' steps with one query per script report;
     * isArtifact picks steps with or without type ARTIFACT. Values may still hold comma lists. A
     * HashSet removes duplicates within each script, losing their order, but a value shared by two
     * scripts appears twice. Errors are printed, and the list built so far is returned.
     */
    private ArrayList<String> getScreenshots(String suiteReportIds, boolean isArtifact) {
        ArrayList<String> screenshots = new ArrayList<String>();

        try {
            String sql = "select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in(" + suiteReportIds + ")";
            ArrayList<String> scriptReportIDList = SahiDB.selectAs1DList(sql);
            for (int i = 1; i < scriptReportIDList.size(); i++) {
                sql = "select SCREENSHOT from STEPREPORTS where SCRIPTREPORTID='" + scriptReportIDList.get(i)
                        + "' and SCREENSHOT IS NOT NULL";
                // On Oracle, where '' is NULL and comparing with it is never true, the text 'null'
                // is excluded instead of the empty string.
                if (Configuration.isOracle()) {
                    sql = sql + " and SCREENSHOT!='null'";
                } else {
                    sql = sql + " and SCREENSHOT!=''";
                }
                if (isArtifact) {
                    sql = sql + " and MESSAGETYPE='ARTIFACT'";
                } else {
                    sql = sql + " and MESSAGETYPE!='ARTIFACT'";
                }
                ArrayList<String> screenshotList = SahiDB.selectAs1DList(sql);
                screenshotList.remove(0);
                if (screenshotList.size() > 0) {
                    Set<String> tempSet = new HashSet<String>();
                    tempSet.addAll(screenshotList);
                    screenshots.addAll(tempSet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshots;

    }

    /**
     * Builds the export document inside <suite>: the selected suite rows, nested suite rows when
     * isHostDBCompatible is true, then script, node, test case and code coverage rows. With
     * getSteps it also adds step rows in timestamp order and HAR rows. suiteReportIds must already
     * be a quoted, comma-separated list. Any failure returns "" instead of partial XML.
     */
    public String getXMLReportsFromDB(String suiteReportIds, boolean getSteps, boolean unescapeHtmlString,
                                      boolean isHostDBCompatible) {
        try {
            StringBuffer result = new StringBuffer();
            result.append("<suite>");
            String suiteSummary = SahiDB.selectAsXMLFragment(
                    "select * from SUITEREPORTS where SUITEREPORTID in(" + suiteReportIds + ")", "suiteSummary",
                    unescapeHtmlString);
            result.append(suiteSummary);
            // Nested suite rows are appended as further suiteSummary elements next to the selected
            // ones.
            if (isHostDBCompatible) {
                getNestesSuiteSummary(result, suiteReportIds, unescapeHtmlString);
            }
            result.append("<scriptSummaries>");
            String sciteReports = SahiDB.selectAsXMLFragment(
                    "select * from SCRIPTREPORTS where SUITEREPORTID in(" + suiteReportIds + ")", "summary",
                    unescapeHtmlString);
            result.append(sciteReports);
            result.append("</scriptSummaries>");
            result.append("<nodes>");

            String nodeSummaries = SahiDB.selectAsXMLFragment(
                    "select * from NODEREPORTS where SUITEREPORTID in(" + suiteReportIds + ")", "node", unescapeHtmlString);
            result.append(nodeSummaries);
            result.append("</nodes>");
            result.append("<testCaseSummaries>");
            String testCaseSummaries = SahiDB.selectAsXMLFragment(
                    "select * from TESTCASEREPORTS where SUITEREPORTID in(" + suiteReportIds + ")", "testCaseSummary",
                    unescapeHtmlString);
            result.append(testCaseSummaries);
            result.append("</testCaseSummaries>");

            result.append("<codeCoverageSummaries>");
            // The coverage query is the only export query made without the unescape flag.
            String codeCoverageSummaries = SahiDB.selectAsXMLFragment(
                    "select * from CODECOVERAGEREPORTS where SUITEREPORTID in(" + suiteReportIds + ")", "codeCoverage");
            result.append(codeCoverageSummaries);
            result.append("</codeCoverageSummaries>");
            if (getSteps) {
                String steps = "<steps>" + SahiDB.selectAsXMLFragment(
                        "select * from STEPREPORTS where SCRIPTREPORTID in(select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in ("
                                + suiteReportIds + ")) order by MESSAGETIMESTAMP asc", "step",
                        unescapeHtmlString)
                        + "</steps>";
                result.append(steps);
                String harRequestResponses = "<harRequestResponses>"
                        + SahiDB.selectAsXMLFragment(
                        "select * from HARREQUESTRESPONSE where SUITEREPORTID in(" + suiteReportIds + ")",
                        "harRequestResponse", unescapeHtmlString) + "</harRequestResponses>";
                result.append(harRequestResponses);
            }
            result.append("</suite>");
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Appends the summaries of the given suites' children, then recurses on those children's ids,
     * level by level, until a level has none. A result of size 1 holds only the header row.
     */
    public void getNestesSuiteSummary(StringBuffer result, String suiteReportIds, boolean unescapeHtmlString)
            throws Exception {
        String suiteSummary = SahiDB.selectAsXMLFragment(
                "select * from SUITEREPORTS where PARENTSUITEID in(" + suiteReportIds + ")", "suiteSummary",
                unescapeHtmlString);
        result.append(suiteSummary);
        ArrayList<String> subSuites = SahiDB
                .selectAs1DList("select SUITEREPORTID from SUITEREPORTS where PARENTSUITEID in(" + suiteReportIds + ")");
        if (subSuites.size() == 1) {
            return;
        }
        suiteReportIds = "";
        for (int i = 1; i < subSuites.size(); i++) {
            // Child ids are wrapped in plain single quotes and joined, and the trailing comma is
            // cut before recursing.
            suiteReportIds = suiteReportIds + "'" + subSuites.get(i) + "',";
        }
        suiteReportIds = suiteReportIds.substring(0, suiteReportIds.length() - 1);
        getNestesSuiteSummary(result, suiteReportIds, unescapeHtmlString);
    }


    public String getXMLReportsFromDB(String suiteReportIds, boolean getSteps) {

        // Short form that passes unescapeHtmlString true and includes nested suites.
        return getXMLReportsFromDB(suiteReportIds, getSteps, true, true);
    }

    /**
     * Endpoint the sending server posts its export to. The body is the XML, machineName is
     * required, and the reply body is SUCCESS or FAILURE.
     */
    public HttpResponse addReportsToDB(HttpRequest request) {
        String status = "FAILURE";
        String suiteXML = new String(request.data());
        String machineName = request.getParameter("machineName");
        boolean syncImages;
        // The older parameter names syncScreenshot and noOfImgs are read only if reading the
        // current name throws.
        try {
            syncImages = "true".equals(request.getParameter("syncImages"));
        } catch (Exception e) {
            syncImages = "true".equals(request.getParameter("syncScreenshot"));
        }
        boolean syncArtifacts = "true".equals(request.getParameter("syncArtifacts"));
        String host = request.getRemoteSocketHost();
        String port = request.getParameter("machinePort");
        int imagesPerBatch = getNumberOfImagesPerBatch(request, syncImages);
        // Stays 20 whenever artifactsPerBatch is missing or not a number; the branch in the catch
        // assigns the same value.
        int artifactsPerBatch = 20;
        try {
            artifactsPerBatch = Integer.parseInt(request.getParameter("artifactsPerBatch"));
        } catch (NumberFormatException e) {
            if (syncArtifacts) {
                artifactsPerBatch = 20;
            }
        }

        // Without machineName nothing is imported and FAILURE is returned.
        if (suiteXML != null && machineName != null) {
            status = addXMLReportsToDB(suiteXML, host, port, machineName, syncImages,
                    imagesPerBatch, syncArtifacts, artifactsPerBatch);
        }
        return new NoCacheHttpResponse(status, "text/plain");
    }

    /**
     * Reads the batch size from imagesPerBatch, using 20 when it is missing or not a number,
     * whatever syncImages is.
     */
    private int getNumberOfImagesPerBatch(HttpRequest request, boolean syncImages) {
        String imagesPerBatchParameter;
        try {
            imagesPerBatchParameter = request.getParameter("imagesPerBatch");
        } catch (Exception e) {
            imagesPerBatchParameter = request.getParameter("noOfImgs");
        }
        int imagesPerBatch = 20;
        try {
            imagesPerBatch = Integer.parseInt(imagesPerBatchParameter);
        } catch (NumberFormatException e) {
            if (syncImages) {
                imagesPerBatch = 20;
            }
        }
        return imagesPerBatch;
    }

    /**
     * Parses the export and inserts its rows table by table. Suites go first and return the ids
     * already present, and the nodes, scripts and coverage rows of those suites are skipped.
     * Scripts return the ids belonging to skipped suites, and the test cases, steps and HAR rows
     * of those scripts are skipped. Posting the same suite a second time therefore adds nothing.
     * Any exception yields FAILURE.
     */
    private String addXMLReportsToDB(String xml, String host, String port, String machineName, boolean syncImages,
                                     int imagesPerBatch, boolean syncArtifacts, int artifactsPerBatch) {
        String status = "SUCCESS";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the posted XML never needs a DOCTYPE; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document document = documentBuilder.parse(is);
            Element root = document.getDocumentElement();
            // Duplicate ids are kept in SQL-quoted form, as getTextValue returns them with forSQL
            // true, and the later steps compare ids in that same form.
            HashSet<String> duplicateSuites = addSuiteReportToDB(root, machineName);
            addNodeReportsToDB(root, machineName, duplicateSuites);
            HashSet<String> duplicateScripts = addScriptReportsToDB(root, machineName, duplicateSuites);
            addTestCaseReportsToDB(root, machineName, duplicateScripts);
            addJSCodeCoverageReportsToDB(root, machineName, duplicateSuites);
            addStepReportsToDB(root, machineName, duplicateScripts);
            addHarRequestResponseReportsToDB(root, machineName, duplicateScripts);

            // status is still SUCCESS at this point, so only the configuration flag decides
            // whether emails are triggered.
            if (!"FAILURE".equalsIgnoreCase(status) && Configuration.isAutoSyncTriggerEmailEnabled()) {
                triggerEmailAfterSync(root, machineName);
            }
        } catch (Exception e) {
            status = "FAILURE";
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Collects the image names of steps matching isArtifact whose files are not yet in the local
     * images directory, splitting comma lists.
     */
    private ArrayList<String> getScreenshotsFromXML(Element root, String machineName, boolean isArtifact)
            throws ParseException {
        ArrayList<String> screenshots = new ArrayList<String>();
        NodeList StepReportsList = root.getElementsByTagName("steps");
        int listCount = StepReportsList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element StepReports = (Element) StepReportsList.item(i);
            NodeList stepList = StepReports.getElementsByTagName("step");
            for (int j = 0; j < stepList.getLength(); j++) {
                Element step = (Element) stepList.item(j);
                String meassageType = getTextValue(step, "MESSAGETYPE", false);
                String screenshot = getTextValue(step, "SCREENSHOT", false);
                if (shouldAddScreenshotInList(screenshot, meassageType, isArtifact)) {
                    String[] screenshotsArray = screenshot.split(",");
                    for (String img : screenshotsArray) {
                        String filePath = Configuration.getImagesDir() + "/" + img;
                        if (!new File(filePath).exists()) {
                            screenshots.add(img);
                        }
                    }
                }

            }
        }
        return screenshots;
    }

    /**
     * Empty values never qualify. With isArtifact true only ARTIFACT steps qualify, and with false
     * only the others; the type comparison ignores case.
     */
    private boolean shouldAddScreenshotInList(String screenshot, String meassageType, boolean isArtifact) {
        if ("".equals(screenshot)) {
            return false;
        }
        if ((isArtifact && "ARTIFACT".equalsIgnoreCase(meassageType))
                || (!isArtifact && !"ARTIFACT".equalsIgnoreCase(meassageType))) {
            return true;
        }
        return false;
    }

    /**
     * Requests the named images from a peer in batches of noOfImgs names joined with the delimiter
     * token, then asks again, one name at a time, for the names from failed batches. SUCCESS means
     * every retry arrived. For 5 names and a batch of 2, the requests hold 2, 2 and 1 names. A
     * batch size of zero or an empty list returns SUCCESS without making a request.
     */
    public String addScreenshots(ArrayList<String> screenshots, String host, String port, int noOfImgs) {
        String retryScreenshots = "";
        String status = "SUCCESS";
        if (noOfImgs == 0 || screenshots.size() == 0) {
            return "SUCCESS";
        }
        int length = screenshots.size();
        String imgString = "", retryImg = "";

        String[] retryArray;
        for (int i = 0; i < length; i++) {
            imgString = imgString + screenshots.get(i) + "__SAHIDELIMITER__";
            if ((i + 1) % noOfImgs == 0) {
                retryScreenshots = retryScreenshots + requestForScreenshots(imgString, host, port);
                imgString = "";
            }
        }
        if (!"".equals(imgString)) {
            retryScreenshots = retryScreenshots + requestForScreenshots(imgString, host, port);
        }
        if (!"".equals(retryScreenshots)) {
            // requestForScreenshots returns the whole request string of a failed batch, so
            // splitting on the token recovers the individual names; blank pieces are skipped.
            retryArray = retryScreenshots.split("__SAHIDELIMITER__");
            retryScreenshots = "";

            for (int i = 0; i < retryArray.length; i++) {
                retryImg = retryArray[i].trim();
                if (!retryImg.equals("")) {
                    retryScreenshots = retryScreenshots + requestForScreenshots(retryImg, host, port);
                }
            }
            status = "".equals(retryScreenshots) ? "SUCCESS" : "FAILURE";
        }
        return status;
    }

    /**
     * Fetches a zip of the listed images from the peer's getScreenshots endpoint and unpacks it
     * into the images directory. Returns "" on success, or the request string for the caller to
     * retry when the body is empty or any step fails.
     */
    public String requestForScreenshots(String requestStr, String host, String port) {
        try {
            String URL = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_getScreenshots?screenshots=" + requestStr;
            byte[] bytes = Utils.readURL(URL);
            if (bytes.length == 0) {
                return requestStr;
            }
            String destFolder = Configuration.getImagesDir();
            new File(Configuration.getTempImagesDir()).mkdirs();
            String tempZipFilePath = Configuration.getTempImagesDir() + "/" + Utils.generateId() + "sync_screenShots.zip";
            File file = new File(tempZipFilePath);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return requestStr;
            }
            new ZipUtils().unzip(tempZipFilePath, destFolder);
            Utils.deleteFile(tempZipFilePath);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return requestStr;
        }
    }

    /**
     * Serves images to requestForScreenshots. Names split on the delimiter token are resolved
     * under the images directory; any whose canonical path falls outside it, such as "../x", is
     * skipped, duplicates are dropped, and the rest are zipped with paths relative to that
     * directory. An empty or missing parameter, or any error, gives an empty body, which the
     * caller treats as a failure.
     */
    public HttpResponse getScreenshots(HttpRequest request) {
        try {
            String screenshotStr = request.getParameter("screenshots");
            String[] screenshots = null;
            if (!"".equals(screenshotStr)) {
                screenshots = screenshotStr.split("__SAHIDELIMITER__");
            }
            if (screenshots == null || screenshots.length == 0) {
                return new SimpleHttpResponse(new byte[0]);
            }
            ArrayList<String> screenshotPaths = new ArrayList<String>();
            String imagesDirPrefix = new File(Configuration.getImagesDir()).getCanonicalPath() + File.separator;
            for (String image : screenshots) {
                if (!image.equals("")) {
                    String filePath = Utils
                            .makePathOSIndependent(Utils.concatPaths(Configuration.getImagesDir(), image));
                    if (!new File(filePath).getCanonicalPath().startsWith(imagesDirPrefix)) {
                        continue;
                    }
                    if (!screenshotPaths.contains(filePath)) {
                        screenshotPaths.add(filePath);
                    }
                }
            }
            String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), "sync_screenShots.zip");
            new ZipUtils().zip(screenshotPaths, Utils.makePathOSIndependent(Configuration.getImagesDir()),
                    outputZipFilePath);
            byte[] bytes = Utils.readFile(outputZipFilePath);
            Utils.deleteFile(outputZipFilePath);
            return new SimpleHttpResponse(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return new SimpleHttpResponse(new byte[0]);
        }
    }

    public HttpResponse allArtifactsAsZip(HttpRequest request) throws Exception {
        String suiteReportId = request.getParameter("suiteReportId");
        String suffixEnabled = request.getParameter("suffixEnabled");
        request.getParameter("scriptReportId");
        // Zips the artifacts of the suite and all its nested suites, with no script or suite
        // filters.
        return downloadArtifactsArchive(suiteReportId, null, suffixEnabled, null);
    }

    /**
     * Pairs each stored artifact with the display name at the same index. Blank entries are
     * skipped together with their names, so artifactsName needs at least as many entries as
     * artifacts. The zip is written to the images directory, and its path is returned.
     */
    private String createZipOfArtifacts(String artifacts, String artifactsName, String zipName) {
        String[] artifactsAr = artifacts.split(",");
        String[] artifactsNameAr = artifactsName.split(",");
        ArrayList<String> artifactsList = new ArrayList<String>();
        ArrayList<String> artifactsNameList = new ArrayList<String>();
        for (int i = 0; i < artifactsAr.length; i++) {
            String artifact = artifactsAr[i];
            if (!artifact.equals("")) {
                String artifactFilePath = Utils.concatPaths(Configuration.getImagesDir(), artifact);
                artifactsList.add(Utils.makePathOSIndependent(artifactFilePath));
                artifactsNameList.add(artifactsNameAr[i]);
            }
        }
        String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), zipName);
        new ZipUtils().zipArtifacts(artifactsList, artifactsNameList, outputZipFilePath);
        return outputZipFilePath;
    }

    /**
     * Returns the comma-joined script report ids of one suite, skipping the header row. A query
     * error is printed, and whatever was joined so far, possibly "", is returned.
     */
    private String getConcatenatedScriptReportIds(String suiteReportId) {
        String sql = "SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId);
        String scriptReportIds = "";
        boolean start = true;

        try {
            ArrayList<String> scriptReportIDList = SahiDB.selectAs1DList(sql);
            for (int i = 1; i < scriptReportIDList.size(); i++) {
                if (start) {
                    start = false;
                } else {
                    scriptReportIds = scriptReportIds + ",";
                }
                scriptReportIds = scriptReportIds + scriptReportIDList.get(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scriptReportIds;
    }

    /**
     * Returns the comma-joined SCREENSHOT values of ARTIFACT steps across the given scripts, in
     * script order. A value that is itself a comma list is appended whole, so the result splits
     * into single names. A failing script is printed and skipped.
     */
    private String getConcatenatedArtifactIds(String[] scriptReportIdArr) {
        String artifacts = "";
        boolean start = true;
        for (int i = 0; i < scriptReportIdArr.length; i++) {
            try {
                String sql = "SELECT SCREENSHOT FROM STEPREPORTS WHERE MESSAGETYPE='ARTIFACT' AND SCRIPTREPORTID="
                        + SQLUtils.sqlString(scriptReportIdArr[i]);
                ArrayList<ArrayList<String>> artifactList = SahiDB.selectAs2DList(sql);
                for (int j = 1; j < artifactList.size(); j++) {
                    ArrayList<String> artifact = artifactList.get(j);
                    if (artifact.size() > 0) {
                        if (start) {
                            start = false;
                        } else {
                            artifacts = artifacts + ",";
                        }
                        artifacts = artifacts + artifact.get(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return artifacts;
    }

    /**
     * When suffixEnabled is missing or anything other than "false", the artifact names come back
     * unchanged. With "false", each name containing one of the script ids loses everything up to
     * its last "_digits_" part, any name containing none becomes empty, and the names are joined
     * again with commas.
     */
    private String getConcatenatedArtifactsName(String artifacts, String scriptIds, String suffixEnabled) {
        String artifactsName = "";
        String[] artifactsArr = artifacts.split(",");
        String[] scriptIdsArr = scriptIds.split(",");
        if (suffixEnabled == null) {
            suffixEnabled = "true";
        }
        if (suffixEnabled.equalsIgnoreCase("false")) {
            //Get the artifacts name with out suffix and prefixes
            boolean start = true;
            for (int i = 0; i < artifactsArr.length; i++) {
                String name = "";
                for (int j = 0; j < scriptIdsArr.length; j++) {
                    String scriptId = scriptIdsArr[j];
                    if (artifactsArr[i].indexOf(scriptId) != -1) {
                        // The greedy pattern strips through the last underscore-enclosed run of 1
                        // to 9 digits, so "a_1_b_22_c.txt" becomes "c.txt".
                        name = artifactsArr[i].replaceAll(".*_\\d{1,9}_", "");
                    }
                }
                if (start) {
                    start = false;
                } else {
                    artifactsName = artifactsName + ",";
                }
                artifactsName = artifactsName + name;
            }

            return artifactsName;
        }
        return artifacts;

    }

    private HttpResponse downloadArtifactsArchive(
            String suiteReportId, String scriptReportIds, String suffixEnabled, String suiteIds) throws Exception {

        Map<String, ArrayList<String>> artifactsMap = new HashMap<String, ArrayList<String>>();
        // Fills a map from each folder path inside the zip to the artifact file names stored
        // there, starting at the top suite with no parent folder.
        generateArtifactsFileDirectoryMap(suiteReportId, suffixEnabled, artifactsMap, "", suiteIds, scriptReportIds);
        String zipName = suiteReportId + "_artifacts.zip";
        String outputZipFilePath = Utils.concatPaths(Configuration.getImagesDir(), zipName);
        new ZipUtils().zipArtifacts(artifactsMap, outputZipFilePath);
        return getZipFileResponse(outputZipFilePath, zipName);

    }

    /**
     * Recursively maps folder paths to artifact files. Each suite gets a folder "<name before the
     * first dot>_<id>" nested under its parent's folder, and each of its scripts gets a subfolder
     * named by script id. For a top suite smoke.suite with id S1 and a child login.suite with id
     * S2, the folders are "smoke_S1" and "smoke_S1/login_S2". A suite name with no dot makes
     * indexOf return -1, and substring then throws.
     */
    public static void generateArtifactsFileDirectoryMap(String suiteReportId, String suffixEnabled,
                                                         Map<String, ArrayList<String>> artifactsMap, String parentFolderName, String suiteIds,
                                                         String scriptReportIds) throws Exception {
        ArrayList<String> temp = SahiDB
                .selectAs1DList("SELECT SUITENAME FROM SUITEREPORTS WHERE SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId));
        // Reads SUITENAME from the first data row; an unknown id leaves only the header, and
        // get(1) throws.
        String suiteName = temp.get(1);
        suiteName = parentFolderName == "" ? suiteName.substring(0, suiteName.indexOf("."))
                : parentFolderName + "/" + suiteName.substring(0, suiteName.indexOf("."));
        suiteName = suiteName + "_" + suiteReportId;
        String scriptReportIdsClause = "";
        if (!Utils.isBlankOrNull(scriptReportIds)) {
            // The comma list is quoted as one string and each comma turned into "','", so a,b
            // becomes 'a','b' when sqlString only wraps the value in quotes.
            scriptReportIdsClause = " and SCRIPTREPORTID in (" + SQLUtils.sqlString(scriptReportIds).replaceAll(",", "','") + ")";
        }
        ArrayList<String> scriptIdList = SahiDB.selectAs1DList(
                "SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SUITEID=" + SQLUtils.sqlString(suiteReportId) + scriptReportIdsClause);
        for (int i = 1; i < scriptIdList.size(); i++) {
            String scriptId = scriptIdList.get(i);
            String artifactsPath = suiteName + "/" + scriptId;
            ArrayList<String> screenShotsList = SahiDB.selectAs1DList(
                    "SELECT SCREENSHOT FROM STEPREPORTS WHERE MESSAGETYPE='ARTIFACT' AND SCRIPTREPORTID='" + scriptId + "'");
            screenShotsList.remove(0);
            ArrayList<String> artifacts = new ArrayList<String>();
            if (screenShotsList.size() > 0) {
                for (String artifact : screenShotsList) {
                    String[] fileAr = artifact.split(",");
                    artifacts.addAll(Arrays.asList(fileAr));
                }
            }
            // Every script gets an entry, with an empty list when it has no artifacts.
            artifactsMap.put(Utils.makePathOSIndependent(artifactsPath), artifacts);
        }

        String suiteReportIdsClause = "";
        if (!Utils.isBlankOrNull(suiteIds)) {
            suiteReportIdsClause = " and SUITEREPORTID in (" + SQLUtils.sqlString(suiteIds).replaceAll(",", "','") + ")";
        }
        // Child suites are those whose PARENTSUITEID is this suite, limited by suiteIds when
        // given; each one recurses with this suite's folder as its parent.
        ArrayList<String> suiteIdList = SahiDB.selectAs1DList(
                "SELECT SUITEREPORTID FROM SUITEREPORTS WHERE PARENTSUITEID=" + SQLUtils.sqlString(suiteReportId) + suiteReportIdsClause);
        suiteIdList.remove(0);
        for (String suiteId : suiteIdList) {
            generateArtifactsFileDirectoryMap(suiteId, suffixEnabled, artifactsMap, suiteName, suiteIds, scriptReportIds);
        }
    }

    /**
     * Inserts each suiteSummary row unless its SUITEREPORTID already exists, and returns the
     * existing ids in quoted form. The id goes into the existence check without further quoting
     * because getTextValue already quoted it. MACHINENAME is set to the sender's machineName, not
     * to the value in the XML.
     */
    public HashSet<String> addSuiteReportToDB(Element root, String machineName) throws Exception {
        HashSet<String> duplicateSuites = new HashSet<String>();
        NodeList suiteList = root.getElementsByTagName("suiteSummary");
        int suiteCount = suiteList.getLength();
        for (int i = 0; i < suiteCount; i++) {
            Element suite = (Element) suiteList.item(i);
            String suiteReportID = getTextValue(suite, "SUITEREPORTID", true);
            // A non-empty fragment means the row already exists.
            boolean newEntry = "".equals(SahiDB.selectAsXMLFragment(
                    "select SUITEREPORTID from SUITEREPORTS where SUITEREPORTID =" + (suiteReportID) + "", null));
            if (!newEntry) {
                duplicateSuites.add(suiteReportID);
            } else {
                String startTime = getTextValue(suite, "STARTTIME", false);
                Date startDate = null;
                // Times must have millisecond precision, "yyyy-MM-dd HH:mm:ss.SSS". An empty value
                // leaves the date null; any other format throws ParseException and fails the whole
                // import.
                if (startTime != "") {
                    startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(startTime);
                }
                String endTime = getTextValue(suite, "ENDTIME", false);
                Date endDate = null;
                if (endTime != "") {
                    endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(endTime);
                }
                String sql = "insert into SUITEREPORTS (SUITENAME, SUITEREPORTID, SUITEPATH, "
                        + "BROWSERTYPE, STARTTIME, SUITEINFO, USERDEFINEDID, SUITESTATUS, "
                        + "ENDTIME, TIMETAKEN, TOTALCOUNT, PASSEDCOUNT, FAILEDCOUNT, TCCOUNT, TCPASSED, "
                        + "TCFAILED, ORIGINALPATH, SKIPPEDCOUNT, ABORTEDCOUNT, HEALEDCOUNT, " + "MACHINENAME, "
                        + "PARENTSUITEID, ANDROIDDEVICE, IOSDEVICE, NOTSUPPORTEDCOUNT) values ("
                        + getTextValue(suite, "SUITENAME", true) + ", " + suiteReportID + ", "
                        + getTextValue(suite, "SUITEPATH", true) + ", "
                        + SQLUtils.sqlString(getTextValue(suite, "BROWSERTYPE", false)) + ", "
                        + SQLUtils.sqlStringFormat(startDate, Configuration.isOracle()) + ", "
                        + getTextValue(suite, "SUITEINFO", true) + ", " + getTextValue(suite, "USERDEFINEDID", true) + ", "
                        + getTextValue(suite, "SUITESTATUS", true) + ", "
                        + SQLUtils.sqlStringFormat(endDate, Configuration.isOracle()) + ", "
                        + getTextValue(suite, "TIMETAKEN", true) + ", " + getTextValue(suite, "TOTALCOUNT", true) + ", "
                        + getTextValue(suite, "PASSEDCOUNT", true) + ", " + getTextValue(suite, "FAILEDCOUNT", true) + ", "
                        + getTextValue(suite, "TCCOUNT", true) + ", " + getTextValue(suite, "TCPASSED", true) + ", "
                        + getTextValue(suite, "TCFAILED", true) + ", " + getTextValue(suite, "ORIGINALPATH", true) + ", "
                        + getTextValue(suite, "SKIPPEDCOUNT", true) + ", " + getTextValue(suite, "ABORTEDCOUNT", true)
                        + ", " + getTextValue(suite, "HEALEDCOUNT", true) + ", " + SQLUtils.sqlString(machineName)
                        + ", " + getTextValue(suite, "PARENTSUITEID", true) + ", "
                        + getTextValue(suite, "ANDROIDDEVICE", true) + ", " + getTextValue(suite, "IOSDEVICE", true)
                        + ", " + getTextValue(suite, "NOTSUPPORTEDCOUNT", true) + ")";
                SahiDB.executeSQL(sql);
            }
        }
        return duplicateSuites;
    }

    /**
     * Node rows are inserted only for suites that were new; the node rows themselves are not
     * checked.
     */
    public void addNodeReportsToDB(Element root, String machineName, HashSet<String> duplicateSuites) {
        NodeList nodesReportsList = root.getElementsByTagName("nodes");
        int listCount = nodesReportsList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element suiteNodes = (Element) nodesReportsList.item(i);
            NodeList nodeList = suiteNodes.getElementsByTagName("node");
            for (int j = 0; j < nodeList.getLength(); j++) {
                Element summary = (Element) nodeList.item(j);
                String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
                if (!duplicateSuites.contains(suiteReportID)) {
                    String sql = "insert into NODEREPORTS(SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT) "
                            + "values(" + suiteReportID + ", " + getTextValue(summary, "HOSTNAME", true) + ", "
                            + getTextValue(summary, "PORT", true) + ", " + getTextValue(summary, "SCRIPTCOUNT", true) + ")";
                    SahiDB.executeSQL(sql);
                }
            }
        }
    }

    /**
     * Scripts are not checked against the database themselves: those of a duplicate suite are
     * collected as duplicates, and all others are inserted. A SUITEID that is empty in the XML
     * comes back as NULL and is replaced with the suite report id.
     */
    public HashSet<String> addScriptReportsToDB(Element root, String machineName, HashSet<String> duplicateSuites)
            throws Exception {
        HashSet<String> duplicateScripts = new HashSet<String>();
        NodeList scriptReportsList = root.getElementsByTagName("scriptSummaries");
        int listCount = scriptReportsList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element scriptSummeries = (Element) scriptReportsList.item(i);
            NodeList summaryList = scriptSummeries.getElementsByTagName("summary");
            for (int j = 0; j < summaryList.getLength(); j++) {
                Element summary = (Element) summaryList.item(j);
                String scriptReportID = getTextValue(summary, "SCRIPTREPORTID", true);
                String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
                if (duplicateSuites.contains(suiteReportID)) {
                    duplicateScripts.add(scriptReportID);
                } else {
                    String startTime = getTextValue(summary, "STARTTIME", false);
                    Date startDate = null;
                    if (startTime != "") {
                        startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(startTime);
                    }
                    String suiteId = getTextValue(summary, "SUITEID", true);
                    if ("NULL".equals(suiteId)) {
                        suiteId = suiteReportID;
                    }
                    String sql = "";
                    sql = "insert into SCRIPTREPORTS(SCRIPTREPORTID, SCRIPTNAME, SUITENAME, SUITEREPORTID, "
                            + "TOTALSTEPS, FAILURES, ERRORS, TIMETAKEN, NODEHOST, " + "NODEPORT, SCRIPTSTATUS, "
                            + "LOADCOUNT, TCCOUNT, TCPASSED, TCFAILED, " + "SCRIPTRELPATH, STARTURL, LAUNCHERID, "
                            + "SCRIPTARGS, STARTTIME, SUITEID) values ";
                    sql += "(" + scriptReportID + ", " + getTextValue(summary, "SCRIPTNAME", true) + ", "
                            + getTextValue(summary, "SUITENAME", true) + ", " + suiteReportID + ", "
                            + getTextValue(summary, "TOTALSTEPS", true) + ", " + getTextValue(summary, "FAILURES", true)
                            + ", " + getTextValue(summary, "ERRORS", true) + ", "
                            + getTextValue(summary, "TIMETAKEN", true) + ", "
                            + getTextValue(summary, "NODEHOST", true) + ", "
                            + getTextValue(summary, "NODEPORT", true) + ", "
                            + getTextValue(summary, "SCRIPTSTATUS", true) + ", "
                            + getTextValue(summary, "LOADCOUNT", true) + ", " + getTextValue(summary, "TCCOUNT", true)
                            + ", " + getTextValue(summary, "TCPASSED", true) + ", "
                            + getTextValue(summary, "TCFAILED", true) + ", "
                            + getTextValue(summary, "SCRIPTRELPATH", true) + ", "
                            + SQLUtils.sqlString(getTextValue(summary, "STARTURL", false)) + ", "
                            + getTextValue(summary, "LAUNCHERID", true) + ", "
                            + getTextValue(summary, "SCRIPTARGS", true) + ", "
                            + SQLUtils.sqlStringFormat(startDate, Configuration.isOracle()) + ", " + suiteId + ")";
                    SahiDB.executeSQL(sql);
                }
            }
        }
        return duplicateScripts;
    }

    /**
     * Test case rows are skipped only for duplicate scripts, compared in quoted form.
     */
    public void addTestCaseReportsToDB(Element root, String machineName, HashSet<String> duplicateScripts)
            throws Exception {
        NodeList testCaseSummariesList = root.getElementsByTagName("testCaseSummaries");
        int listCount = testCaseSummariesList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element testCaseSummary = (Element) testCaseSummariesList.item(i);
            NodeList summaryList = testCaseSummary.getElementsByTagName("testCaseSummary");
            for (int j = 0; j < summaryList.getLength(); j++) {
                Element summary = (Element) summaryList.item(j);
                String scriptReportID = getTextValue(summary, "SCRIPTREPORTID", true);
                if (!duplicateScripts.contains(scriptReportID)) {
                    String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
                    String sql = "";
                    sql = "insert into TESTCASEREPORTS(TESTCASEREPORTID, SCRIPTREPORTID, SUITEREPORTID, "
                            + "DESCRIPTION, TCSTATUS, TIMETAKEN, SCRIPTNAME, FAILUREMESSAGE) values ";
                    sql += "(" + getTextValue(summary, "TESTCASEREPORTID", true) + ", " + scriptReportID + ", "
                            + suiteReportID + ", " + getTextValue(summary, "DESCRIPTION", true) + ", "
                            + getTextValue(summary, "TCSTATUS", true) + ", " + getTextValue(summary, "TIMETAKEN", true)
                            + ", " + getTextValue(summary, "SCRIPTNAME", true) + ", "
                            + getTextValue(summary, "FAILUREMESSAGE", true) + ")";
                    SahiDB.executeSQL(sql);
                }
            }
        }
    }

    /**
     * Inserts the coverage rows of new suites. The four count fields are parsed as integers, so a
     * missing or non-numeric count throws and fails the import.
     */
    private void addJSCodeCoverageReportsToDB(Element root, String machineName, HashSet<String> duplicateSuites) {
        NodeList codeCoverageSummariesList = root.getElementsByTagName("codeCoverageSummaries");
        int listCount = codeCoverageSummariesList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element codeCoverageSummary = (Element) codeCoverageSummariesList.item(i);
            NodeList codeCoverage = codeCoverageSummary.getElementsByTagName("codeCoverage");
            for (int j = 0; j < codeCoverage.getLength(); j++) {
                Element summary = (Element) codeCoverage.item(j);
                String suiteReportID = getTextValue(summary, "SUITEREPORTID", true);
                if (duplicateSuites.contains(suiteReportID)) {
                    duplicateSuites.add(suiteReportID);
                } else {
                    String sql = "insert into CODECOVERAGEREPORTS(SUITEREPORTID, FILEHASH, "
                            + "JSURL, FUNCTIONS, FUNCTIONSCOVERED, " + "DECISIONPOINTS, DECISIONPOINTSCOVERED) values ("
                            + getTextValue(summary, "SUITEREPORTID", true) + ", "
                            + getTextValue(summary, "FILEHASH", true) + ", " + getTextValue(summary, "JSURL", true) + ", "
                            + Integer.parseInt(getTextValue(summary, "FUNCTIONS", false)) + ", "
                            + Integer.parseInt(getTextValue(summary, "FUNCTIONSCOVERED", false)) + ", "
                            + Integer.parseInt(getTextValue(summary, "DECISIONPOINTS", false)) + ", "
                            + Integer.parseInt(getTextValue(summary, "DECISIONPOINTSCOVERED", false)) + ")";
                    SahiDB.executeSQL(sql);
                }
            }
        }
    }

    /**
     * Steps of duplicate scripts are skipped. MESSAGETIMESTAMP is required, since an empty value
     * throws ParseException and fails the import. SCREENSHOT is read raw and quoted when it is
     * inserted.
     */
    private void addStepReportsToDB(Element root, String machineName, HashSet<String> duplicateScripts) throws Exception {
        NodeList StepReportsList = root.getElementsByTagName("steps");
        int listCount = StepReportsList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element StepReports = (Element) StepReportsList.item(i);
            NodeList stepList = StepReports.getElementsByTagName("step");
            for (int j = 0; j < stepList.getLength(); j++) {
                Element step = (Element) stepList.item(j);
                String scriptReportID = getTextValue(step, "SCRIPTREPORTID", true);

                String screenshot = getTextValue(step, "SCREENSHOT", false);
                if (!duplicateScripts.contains(scriptReportID)) {
                    String timeStampStr = getTextValue(step, "MESSAGETIMESTAMP", false);
                    Date timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(timeStampStr);
                    String sql = "";
                    sql = "insert into STEPREPORTS (STEPMESSAGE, DEBUGINFORMATION, MESSAGETYPE, SCRIPTREPORTID, "
                            + "FAILUREMESSAGE, MESSAGETIMESTAMP, SCREENSHOT, STEPID) values ";
                    sql += "(" + getTextValue(step, "STEPMESSAGE", true) + ", "
                            + getTextValue(step, "DEBUGINFORMATION", true) + ", "
                            + getTextValue(step, "MESSAGETYPE", true) + ", " + scriptReportID + ", "
                            + getTextValue(step, "FAILUREMESSAGE", true) + ", "
                            + SQLUtils.sqlStringFormat(timeStamp, Configuration.isOracle()) + ", "
                            + SQLUtils.sqlString(screenshot) + ", " + getTextValue(step, "STEPID", true) + ")";
                    SahiDB.executeSQL(sql);
                }
            }
        }
    }

    private void addHarRequestResponseReportsToDB(Element root, String machineName, HashSet<String> duplicateScripts) {
        NodeList harList = root.getElementsByTagName("harRequestResponses");
        int listCount = harList.getLength();
        for (int i = 0; i < listCount; i++) {
            Element harPageReports = (Element) harList.item(i);
            NodeList harPageList = harPageReports.getElementsByTagName("harRequestResponse");
            for (int j = 0; j < harPageList.getLength(); j++) {
                Element harPage = (Element) harPageList.item(j);
                String scriptReportID = getTextValue(harPage, "SCRIPTREPORTID", true);
                // The quotes that getTextValue added are cut off, so "'abc'" becomes "abc", and
                // the id can be quoted again for the duplicate check and the insert.
                scriptReportID = scriptReportID.substring(1,scriptReportID.length()-1);
                if (!duplicateScripts.contains(SQLUtils.sqlString(scriptReportID))) {
                    String suiteReportID = getTextValue(harPage, "SUITEREPORTID", true);
                    String id = getTextValue(harPage, "ID", true);
                    String harData = getTextValue(harPage, "REQUESTRESPONSEDATA", true);
                    String sql = "insert into HARREQUESTRESPONSE (ID, REQUESTRESPONSEDATA, SENDTIME, WAITTIME, "
                            + "RECEIVETIME, SCRIPTREPORTID, SUITEREPORTID, URL, STEPID, LOADCOUNT) values ";
                    sql += "(" + id + ", " + harData + ", " + getTextValue(harPage, "SENDTIME", true) + ", "
                            + getTextValue(harPage, "WAITTIME", true) + ", "
                            + getTextValue(harPage, "RECEIVETIME", true) + ", " + SQLUtils.sqlString(scriptReportID)
                            + ", " + suiteReportID + ", " + getTextValue(harPage, "URL", true) + ", "
                            + getTextValue(harPage, "STEPID", true) + ", " + getTextValue(harPage, "LOADCOUNT", true)
                            + ")";
                    SahiDB.executeSQL(sql);
                }
            }
        }
    }

    /**
     * Starts the email thread for each top-level suite in the export, meaning those with an empty
     * PARENTSUITEID, using the raw ids.
     */
    public static void triggerEmailAfterSync(Element root, String machineName) {
        NodeList suiteList = root.getElementsByTagName("suiteSummary");
        int suiteCount = suiteList.getLength();
        for (int i = 0; i < suiteCount; i++) {
            Element suite = (Element) suiteList.item(i);
            String suiteReportID = getTextValue(suite, "SUITEREPORTID", false);
            String parentSuiteID = getTextValue(suite, "PARENTSUITEID", false);
            if ("".equals(parentSuiteID)) {
                ReportHelper2.callTriggerEmailThread(suiteReportID, machineName);
            }
        }
    }

    /**
     * With forSQL false the raw text is returned. With forSQL true an empty value becomes the
     * unquoted keyword NULL and anything else goes through SQLUtils.sqlString, so the result can
     * be placed straight into SQL.
     */
    private static String getTextValue(Element ele, String tagName, boolean forSQL) {
        String textValue = XMLUtils.getTextValue(ele, tagName);
        if (textValue == "" && forSQL) {
            return "NULL";
        }
        return forSQL ? SQLUtils.sqlString(textValue) : textValue;
    }

    public HttpResponse getAllReportsTypes(HttpRequest request) {
        List<String> reportTypes = ReportType.getAllReportTypes();
        // The report types are serialized as a JSON array.
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(reportTypes.toArray(new String[reportTypes.size()]))));
    }

    public void createSyncHistory(HttpRequest request) {
        // Writes the value parameter to config/sync_info.txt under the user path, passing true as
        // writeFile's third argument; getSyncHistory returns the file's contents.
        File file = new File(Configuration.getAbsoluteUserPath("config/sync_info.txt"));
        String v = request.getParameter("value");
        Utils.writeFile(v, file.getAbsolutePath(), true);
    }

    public HttpResponse getSyncHistory(HttpRequest request) {
        File file = new File(Configuration.getAbsoluteUserPath("config/sync_info.txt"));
        return new SimpleHttpResponse(Utils.getfileDataIfExists(file));
    }

    /**
     * Decides whether a peer's version text, after trimming, is in this server's compatibility
     * list. In dev mode everything up to and including the inject end marker is dropped first, so
     * only the text after it is compared.
     */
    public static boolean isDatabaseCompatible(String sahiVersion) {
        if (Configuration.isDevMode()) {
            String injectEnd = "<!--SAHI_INJECT_END-->";
            if (sahiVersion.indexOf(injectEnd) != -1) {
                sahiVersion = sahiVersion.substring(sahiVersion.indexOf(injectEnd) + injectEnd.length());
            }
        }
        String[] dbCompatibility = Configuration.getDatabaseCompatiblity();
        if (Arrays.asList(dbCompatibility).contains(sahiVersion.trim())) {
            return true;
        }
        return false;
    }

    public HttpResponse getVersion(HttpRequest request) {
        // Returns the plain version text that getSuiteReportAsXML on another server reads before
        // syncing.
        return new SimpleHttpResponse(Configuration.getVersion());
    }

    /**
     * Zips the listed files with paths relative to the user data directory and sends the same
     * bytes to each node in a comma-separated host:port list, trimming each entry. A zip failure
     * is logged and rethrown. Failures at a node are only logged, so the remaining nodes are still
     * tried.
     */
    public void transferProps(ArrayList<String> files, String nodeHostPort, String destFolder) throws Exception {
        String outputZipFilePath = Utils.concatPaths(Configuration.getUserDataDir(), "sync_userdata.zip");
        try {
            new ZipUtils().zip(files, Configuration.getUserDataDir(), outputZipFilePath);
        } catch (Exception fnfException) {
            logger.fine("Specified file is not found. Please provide the full path of the file");
            throw fnfException;
        }
        byte[] bytes = Utils.readFile(outputZipFilePath);
        Utils.deleteFile(outputZipFilePath);
        if (nodeHostPort.indexOf(",") != -1) {
            String[] nodePortArray = nodeHostPort.split(",");
            for (String hostPort : nodePortArray) {
                transferAndReinitialize(hostPort.trim(), destFolder, bytes);
            }
        } else {
            transferAndReinitialize(nodeHostPort, destFolder, bytes);
        }
    }

    /**
     * Sends the zip into destFolder on the node, then calls the node's Configuration_reinitialize
     * endpoint; if the sync throws, the reinitialize call is not made.
     */
    private void transferAndReinitialize(String hostPort, String destFolder, byte[] bytes) throws Exception {
        DSync dSync = new DSync();
        try {
            dSync.sync(hostPort, destFolder, bytes);
            String url = "http://" + hostPort + "/_s_/dyn/Configuration_reinitialize";
            Utils.readURLThrowException(url);
        } catch (ConnectException connectException) {
            logger.fine("Could not connect to the hostPort :" + hostPort);
        } catch (Exception e) {
            logger.fine("Unexpected error occured. Could not connect to the hostPort :" + hostPort);
        }
    }

    public HttpResponse updateComment(HttpRequest request) {
        String status = "FAILURE";
        String suiteId = request.getParameter("id");
        String comment = request.getParameter("comment");
        String sql = "update SUITEREPORTS set COMMENTDATA=" + SQLUtils.sqlString(comment) + " where SUITEREPORTID="
                + SQLUtils.sqlString(suiteId);

        // As used here, executeSQL returns null on success; any other value is reported as
        // FAILURE.
        status = SahiDB.executeSQL(sql);

        status = status == null ? "SUCCESS" : "FAILURE";
        return new NoCacheHttpResponse(status, "text/plain");
    }

    /**
     * Returns the status of the newest suite with this user-defined id, by STARTTIME, or null when
     * there is none. In map lists, index 0 is the first data row.
     */
    public static String getSuiteReportStausByUserDefinedId(String userDefinedId) throws Exception {
        String sql = "select SUITESTATUS from SUITEREPORTS where USERDEFINEDID=" + SQLUtils.sqlString(userDefinedId) + " order by STARTTIME desc";
        ArrayList<LinkedHashMap<String, String>> maps = SahiDB.selectAsMapList(sql);
        if (maps.size() > 0) {
            String suiteStatus = maps.get(0).get("SUITESTATUS");
            return suiteStatus;
        }
        return null;

    }

}
