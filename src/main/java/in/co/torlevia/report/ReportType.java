/*
 * Turns report XML into output files for one named report type and collects each result as bytes
 * in a caller-supplied map, keyed by an OS-independent output path. The constructor calls loadType
 * once to read config/reports/<type>/report.properties, which sets the file-name patterns and
 * copy/inline flags that the later calls read. Each public transform method fills the placeholders
 * in its pattern, resolves a type-specific XSL file in the same folder and passes both to
 * processTransform, which picks an Excel, PDF or XSL route. The PDF route adds nothing to the map;
 * it hands the file name to PDFTransformer instead. Exceptions are logged as warnings and
 * swallowed, so a failed page only leaves its entry out of the map.
 */
package in.co.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.util.PDFTransformer;
import in.co.torlevia.util.XMLtoExcelTransformer;
import in.co.torlevia.util.XSLTransformer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class ReportType {

    private static final Logger logger = Logger.getLogger(ReportType.class.getName());

    /**
     * Name of the report folder under config/reports; it is also compared with "excel", "pdf",
     * "html" and "email" to choose how output is produced.
     */
    final String type;
    /**
     * Root directory that getFilePath and the image and coverage directory getters join their
     * names onto.
     */
    final String logDir;
    /**
     * These patterns stay null when loadType finds no folder for the type; the transform methods
     * that test their pattern then produce nothing.
     */
    private String fileNamePattern = null;
    private String suiteNamePattern = null;
    private String testcaseSuiteSummaryPattern = null;
    private String jsCodeCoverageSummaryPattern = null;
    private String suiteAnalysisSummaryPattern = null;
    private String sahiCodeCoverageSummaryPattern = null;

    private String nodeAnalysisPattern = null;
    private boolean copyImages = false;
    private boolean copyJSCodeCoverage = false;
    private boolean copySahiCodeCoverage = false;

    /**
     * Only imagesDir is overwritten from report.properties; the two coverage folder names are
     * never changed from these values.
     */
    private String imagesDir = "images";
    private String jscodeCoverageDir = "codecoverage";
    private String sahicodeCoverageDir = "codecoverage_sahi";
    private String dloadFileName = null;

    /**
     * Set from files.copy (default "all"): "summary" skips per-script reports, "failed_scripts"
     * keeps only scripts whose stored status is FAILURE, and any other value keeps every script.
     */
    private String copyFileType = null;
    /**
     * These defaults stay in force if loadType returns early because the type folder is missing.
     */
    private boolean inlineJSCode = true;
    private boolean inlineCSSCode = false;
    private boolean inlineTCImages = false;
    private boolean copyConsoleLogs;
    /**
     * Shared across all instances; used only by transform to look up a script's stored status.
     */
    private static ReportDB reportDB = ReportDB.getInstance();

    /**
     * Configuration is loaded here, so every field is set before any transform method can run.
     */
    public ReportType(String type, String logDir) {
        this.type = type;
        this.logDir = logDir;
        loadType();
    }

    public boolean isCopyImages() {
        return copyImages;
    }

    public boolean isCopyJSCodeCoverage() {
        return copyJSCodeCoverage;
    }

    /**
     * Sahi scripts use the sahi_code_coverage_copy flag; all other scripts use the JS coverage
     * flag.
     */
    public boolean isCopyCodeCoverage(boolean isSahiScript) {
        if (isSahiScript)
            return copySahiCodeCoverage;
        else
            return copyJSCodeCoverage;
    }

    public boolean isInlineJSCode() {
        return inlineJSCode;
    }

    public boolean isInlineCSSCode() {
        return inlineCSSCode;
    }

    /**
     * inlineTCImages already required testcase-wise reports when it was loaded, and that setting
     * is checked again here at call time. Images must also be copied, because inlining needs the
     * copied image files.
     */
    public boolean isInlineTCImages() {
        return inlineTCImages && Configuration.isTestcaseWiseReportsEnabled()
                && copyImages;
    }

    public String getImagesDir() {
        return Utils.concatPaths(logDir, imagesDir);
    }

    public String getJSCodeCoverageDir() {
        return Utils.concatPaths(logDir, jscodeCoverageDir);
    }

    /**
     * Sahi coverage goes to codecoverage_sahi under logDir; everything else goes to the JS
     * coverage folder.
     */
    public String getCodeCoverageDir(boolean isSahiScript) {
        if (isSahiScript)
            return Utils.concatPaths(logDir, sahicodeCoverageDir);
        else
            return getJSCodeCoverageDir();
    }

    /**
     * Example: the pattern "<suiteName>_<suiteId>.html" with name "login" and id "7" gives
     * logDir/login_7.html. The stylesheet is suite_report.xsl from this type's folder.
     */
    public void transformSuite(String suiteXML, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            if (suiteNamePattern != null) {
                String fileName = suiteNamePattern.replace("<suiteName>",
                        suiteName).replace("<suiteId>", suiteId);
                fileName = getFilePath(fileName);

                String suiteXSLPath = "config/reports/" + type
                        + "/suite_report.xsl";
                suiteXSLPath = Configuration
                        .getAbsoluteUserOrBasePath(suiteXSLPath);
                String reportType = "suiteReport";
                // The query key is used only on the PDF route, where processTransform turns it
                // into "id=<suiteId>".
                String queryString = "id";
                processTransform(suiteXML, suiteId, fileName, suiteXSLPath,
                        reportType, queryString, transformationData);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * A missing stylesheet ends the call silently. Excel is chosen when the type is "excel" or
     * when the testcase summary pattern contains ".xls", and that test applies to every page, not
     * just the testcase summary. For example, a pattern of "summary.xls" sends suite and script
     * pages through XMLtoExcelTransformer too.
     */
    private void processTransform(String suiteXML, String suiteId,
            String fileName, String xslPath, String reportType,
            String queryString, ConcurrentHashMap<String, byte[]> transformationData) {

        if (new File(xslPath).exists() == false)
            return;
        boolean isExcel = type.equals("excel")
                || testcaseSuiteSummaryPattern.indexOf(".xls") != -1;
        boolean isPDF = type.equals("pdf");
        byte[] data = null;
        // The normalized name is used both as the map key and as the PDF target path.
        fileName = Utils.makePathOSIndependent(fileName);
        if (isExcel) {
            XMLtoExcelTransformer transformer = new XMLtoExcelTransformer(
                    xslPath);
            data = transformer.transform(suiteXML);
        } else if (isPDF) {
            // Example: queryString "id" and suiteId "7" become "id=7".
            queryString = queryString + "=" + suiteId;
            prepareTransformer(fileName, queryString, reportType);
        } else {
            XSLTransformer transformer = new XSLTransformer(xslPath);
            // The stylesheet receives the inline flags as the strings "true" or "false".
            transformer.setParameter("inlineJS", inlineJSCode ? "true"
                    : "false");
            transformer.setParameter("inlineCSS", inlineCSSCode ? "true"
                    : "false");
            transformer.setParameter("inlineTCImages",
                    isInlineTCImages() ? "true" : "false");
            // The testcaseWise parameter is set only when enabled; otherwise it is left to the
            // stylesheet's own default.
            if (Configuration.isTestcaseWiseReportsEnabled())
                transformer.setParameter("testcaseWise", "true");

            // Suite ids that contain "/" get innerDir=true; other ids leave the parameter unset.
            if (suiteId.contains("/"))
                transformer.setParameter("innerDir", "true");
            data = transformer.transform(suiteXML);
        }
        // A null result (always the case on the PDF route) or an empty one adds no entry. A result
        // for a path already in the map replaces the earlier bytes.
        if (data != null && data.length > 0)
            transformationData.put(fileName, data);
    }

    /**
     * Same flow as transformSuite, but it uses the testcase summary pattern and
     * testcase_report.xsl.
     */
    public void transformTestcaseSummary(String suiteXML, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            if (testcaseSuiteSummaryPattern != null) {
                String fileName = testcaseSuiteSummaryPattern.replace(
                        "<suiteName>", suiteName).replace("<suiteId>", suiteId);
                fileName = getFilePath(fileName);
                String suiteSummaryXSLPath = "config/reports/" + type
                        + "/testcase_report.xsl";
                suiteSummaryXSLPath = Configuration
                        .getAbsoluteUserOrBasePath(suiteSummaryXSLPath);
                String reportType = "testCaseReport";
                String queryString = "id";
                processTransform(suiteXML, suiteId, fileName,
                        suiteSummaryXSLPath, reportType, queryString, transformationData);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }

    }

    /**
     * Every output name is resolved against logDir.
     */
    public String getFilePath(String fileName) {
        return Utils.concatPaths(logDir, fileName);
    }

    /**
     * Prefixes the Sahi base directory and turns every "/" into the system's separator. Example:
     * "tools/phantomjs.exe" becomes "<base>\tools\phantomjs.exe" on Windows. If the base directory
     * cannot be read, the input is returned unchanged.
     */
    public String getPhantomPath(String phantomPath) {
        try {
            String sahiHomePath = Configuration.getBaseDir();
            phantomPath = sahiHomePath + "/" + phantomPath;
            phantomPath = phantomPath.replace("/", File.separator);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return phantomPath;
    }

    /**
     * Reads the PhantomJS executable path and its PDF script path from sahi.properties in the
     * config directory on every call, and resolves both against the base directory. Any failure is
     * logged and no PDF is produced.
     */
    public void prepareTransformer(String fileName, String queryString,
            String reportType) {
        try {

            PDFTransformer transformer = new PDFTransformer();
            String pathName = Configuration.getConfigPath() + "sahi.properties";
            String phantomExecPath = Utils.getPropertyValue(
                    "plugin.phantom_js.execpath", pathName);
            String finalExecPath = getPhantomPath(phantomExecPath);
            String pdfJSpath = Utils.getPropertyValue(
                    "plugin.phantom_js.pdfJSpath", pathName);
           
            String finalPdfJSPath = getPhantomPath(pdfJSpath);
            
            transformer.transform(reportType, queryString,  fileName, finalExecPath, finalPdfJSPath);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Per-script report. The output name is built from the pattern with <scriptName>, which is
     * derived from the report id, and with <reportId>. The copy rule is applied only after the
     * status has been queried. Example: with files.copy=failed_scripts and a status of "SUCCESS",
     * nothing is added to the map.
     */
    public void transform(String xmlResults, String reportId,
            ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            if (fileNamePattern == null)
                return;
            String fileName = fileNamePattern.replace("<scriptName>",
                    Utils.getScriptNameFromLogFileName(reportId)).replace(
                    "<reportId>", reportId);
            fileName = getFilePath(fileName);
            // The report id is quoted through SQLUtils.sqlString before it goes into the query.
            String sql = "select SCRIPTSTATUS from SCRIPTREPORTS where scriptReportId="
                    + SQLUtils.sqlString(reportId);
            String scriptStatus = reportDB.selectSingleValue(sql);
            String scriptReportXSLPath = "config/reports/" + type
                    + "/script_report.xsl";
            scriptReportXSLPath = Configuration
                    .getAbsoluteUserOrBasePath(scriptReportXSLPath);
            String reportType = "scriptReport";
            String queryString = "id";
            // With "summary", per-script pages are never generated, even though the status lookup
            // above has already run.
            if (copyFileType.equals("summary"))
                return;
            else if (!copyFileType.equals("failed_scripts")
                    || scriptStatus.equals("FAILURE")) {
                processTransform(xmlResults, reportId, fileName,
                        scriptReportXSLPath, reportType, queryString, transformationData);
            }

        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Only the html and email types produce this page, and nothing is produced when
     * reconciled_report.xsl is absent. The name comes straight from dload_file.name with no
     * placeholders. Unlike processTransform, the result is stored even when it is empty.
     */
    public void transformReconciled(String xmlResults,
            ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            String fileName = getFilePath(dloadFileName);
            boolean isHTML = type.equals("html");
            boolean isEmail = type.equals("email");
            if (!(isHTML || isEmail))
                return;
            String reconciledReportXSLPath = "config/reports/" + type
                    + "/reconciled_report.xsl";
            reconciledReportXSLPath = Configuration
                    .getAbsoluteUserOrBasePath(reconciledReportXSLPath);
            if (!new File(reconciledReportXSLPath).exists())
                return;
            XSLTransformer transformer = new XSLTransformer(
                    reconciledReportXSLPath);
            byte[] data = transformer.transform(xmlResults);
            fileName = Utils.makePathOSIndependent(fileName);
            transformationData.put(fileName, data);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * The JS coverage page; its PDF query key is suiteReportId rather than id.
     */
    public void transformJSCodeCoverage(String xmlResults, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            if (jsCodeCoverageSummaryPattern != null) {
                String fileName = jsCodeCoverageSummaryPattern.replace(
                        "<suiteName>", suiteName).replace("<suiteId>", suiteId);
                fileName = getFilePath(fileName);
                String jsCodeCoverageReportXSLPath = "config/reports/" + type
                        + "/js_code_coverage_report.xsl";
                jsCodeCoverageReportXSLPath = Configuration
                        .getAbsoluteUserOrBasePath(jsCodeCoverageReportXSLPath);
                String queryString = "suiteReportId";
                String reportType = "JSCodeCoverage";
                processTransform(xmlResults, suiteId, fileName,
                        jsCodeCoverageReportXSLPath, reportType, queryString, transformationData);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * The Sahi coverage counterpart of transformJSCodeCoverage, built from
     * sahi_code_coverage_report.xsl.
     */
    public void transformSahiCodeCoverage(String xmlResults, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            if (sahiCodeCoverageSummaryPattern != null) {
                String fileName = sahiCodeCoverageSummaryPattern.replace(
                        "<suiteName>", suiteName).replace("<suiteId>", suiteId);
                fileName = getFilePath(fileName);
                String sahiCodeCoverageReportXSLPath = "config/reports/" + type
                        + "/sahi_code_coverage_report.xsl";
                sahiCodeCoverageReportXSLPath = Configuration
                        .getAbsoluteUserOrBasePath(sahiCodeCoverageReportXSLPath);
                String queryString = "suiteReportId";
                String reportType = "SahiCodeCoverage";
                processTransform(xmlResults, suiteId, fileName,
                        sahiCodeCoverageReportXSLPath, reportType, queryString, transformationData);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * The failure analysis page, rendered with failure_report.xsl and the suiteReportId query key.
     */
    public void transformSuiteAnalysis(String xmlResults, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData) {
        try {
            if (suiteAnalysisSummaryPattern != null) {
                String fileName = suiteAnalysisSummaryPattern.replace(
                        "<suiteName>", suiteName).replace("<suiteId>", suiteId);
                fileName = getFilePath(fileName);
                String suiteAnalysisReportXSLPath = "config/reports/" + type
                        + "/failure_report.xsl";
                suiteAnalysisReportXSLPath = Configuration
                        .getAbsoluteUserOrBasePath(suiteAnalysisReportXSLPath);
                String reportType = "failureReport";
                String queryString = "suiteReportId";
                processTransform(xmlResults, suiteId, fileName,
                        suiteAnalysisReportXSLPath, reportType, queryString, transformationData);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Delegates to transformPage with node_analysis.xsl and the "nodeAnalysis" report type.
     */
    public void transformNodeAnalysis(String xmlResults, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData) {

        try {
            if (nodeAnalysisPattern != null) {
                transformPage(xmlResults, suiteId, suiteName, transformationData,
                          nodeAnalysisPattern, "node_analysis.xsl", "nodeAnalysis");
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Generic suite-level page. It fills <suiteName> and <suiteId>, locates reportPage in this
     * type's folder and always uses suiteReportId as the PDF query key.
     */
    private void transformPage(String xmlResults, String suiteId,
            String suiteName, ConcurrentHashMap<String, byte[]> transformationData,
            String pattern, String reportPage, String reportType) {
        String fileName = pattern.replace("<suiteName>", suiteName).replace(
                "<suiteId>", suiteId);
        fileName = getFilePath(fileName);
        String reportXSLPath = "config/reports/" + type + "/" + reportPage;
        reportXSLPath = Configuration.getAbsoluteUserOrBasePath(reportXSLPath);
        String queryString = "suiteReportId";
        processTransform(xmlResults, suiteId, fileName, reportXSLPath,
                reportType, queryString, transformationData);
    }

    /**
     * Returns without changes when the type folder is missing.
     */
    private void loadType() {
        String path = Configuration.getAbsoluteUserOrBasePath("config/reports/"
                + type);
        if (new File(path).exists() == false)
            return;
        Properties props = new Properties();
        // If loading throws IOException, props keeps the empty instance, so every getProperty
        // below falls back to its default.
        try {
            props = Utils
                    .loadProperties(path + "/report.properties");
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        fileNamePattern = props.getProperty("script_file.name",
                "<scriptName>.txt");
        suiteNamePattern = props.getProperty("suite_file.name",
                "<suiteName>.txt");
        testcaseSuiteSummaryPattern = props.getProperty(
                "testcase_summary_file.name", "testcase_summary.txt");
        // Only the exact string "true" enables a flag; values such as "TRUE" or "yes" read as
        // false.
        copyImages = "true"
                .equals(props.getProperty("images.copy", "false"));
        copyJSCodeCoverage = "true".equals(props.getProperty(
                "js_code_coverage_copy", "false"));

        imagesDir = props.getProperty("images.dir", "images");
        dloadFileName = props.getProperty("dload_file.name", "dload.txt");
        jsCodeCoverageSummaryPattern = props.getProperty(
                "js_code_coverage_summary_file.name",
                "js_code_coverage_summary.txt");
        suiteAnalysisSummaryPattern = props.getProperty(
                "suite_analysis_summary_file.name", "suite_analysis_summary.txt");
        // Read by transform: "summary", "failed_scripts" or anything else, which means all
        // scripts.
        copyFileType = props.getProperty("files.copy", "all");
        sahiCodeCoverageSummaryPattern = props.getProperty(
                "sahi_code_coverage_summary_file.name",
                "sahi_code_coverage_summary.txt");
        copySahiCodeCoverage = "true".equals(props.getProperty(
                                "sahi_code_coverage_copy", "false"));
        nodeAnalysisPattern = props.getProperty("node_analysis_file.name", "node_analysis.txt");
        copyConsoleLogs = "true".equals(props.getProperty("console_logs.copy", "false"));
        inlineJSCode = "true".equals(props.getProperty("js.include_inline", "true"));
        inlineCSSCode = "true".equals(props.getProperty("css.include_inline", "false"));
        // This key has no default, so a missing key means false. The value is also fixed to false
        // when testcase-wise reports are off at load time.
        inlineTCImages = Configuration.isTestcaseWiseReportsEnabled()
                && "true".equals(props.getProperty("images.testcase.copy.inline"));
    }

    /**
     * Collects the type names from the base and user config/reports folders. The HashSet removes
     * duplicate names but does not keep any order, so callers cannot rely on the order of the
     * returned list.
     */
    public static List<String> getAllReportTypes() {
        List<String> reportTypes = new ArrayList<String>();
        loadReportTypesFrom(reportTypes,
                Configuration.getAbsolutePath("config/reports"));
        loadReportTypesFrom(reportTypes,
                Configuration.getAbsoluteUserPath("config/reports"));

        Set<String> set = new HashSet<String>(reportTypes);
        reportTypes.clear();
        reportTypes.addAll(set);
        return reportTypes;
    }

    /**
     * Appends the name of each direct subfolder that contains report.properties. A missing path,
     * or a path that is not a directory, adds nothing.
     */
    public static void loadReportTypesFrom(List<String> reportTypes,
            String dirPath) {
        File reportTypesDir = new File(dirPath);
        if (reportTypesDir.exists() && reportTypesDir.isDirectory()) {
            File[] contents = reportTypesDir.listFiles();
            for (File file : contents) {
                if (file.isDirectory()) {
                    File reportProperties = new File(file.getAbsolutePath()
                            + File.separator + "report.properties");
                    if (reportProperties.exists())
                        reportTypes.add(file.getName());
                }
            }
        }

    }

    /**
     * Does nothing unless console_logs.copy is "true". It zips the suite's consoleLogs folder,
     * leaving out names that match svn or copied. The zip bytes go into the map as
     * consoleLogs.zip, and the temporary zip is then deleted.
     */
    public void copyConsoleLogs(String suiteID, ConcurrentHashMap<String, byte[]> transformationData) {
        if (copyConsoleLogs) {
            String ignorePattern = ".*(svn|copied).*";
            // This local variable hides the field of the same name. getFilePath below still uses
            // the field, so the zip is keyed under the report's own directory.
            String logDir = Utils.concatPaths(
                    Configuration.appendLogsRoot(suiteID), "consoleLogs");
            if (new File(logDir).exists()) {
                String logsZip = Utils.concatPaths(logDir, "logs.zip");
                ZipUtils.doNotRestrictZipForZipFiePath(logDir, ".*(svn|copied).*", logsZip);
                byte[] logs = Utils.readFile(logsZip);
                String fileName = Utils
                        .makePathOSIndependent(getFilePath("consoleLogs.zip"));
                transformationData.put(fileName, logs);
                Utils.deleteFile(logsZip);
            }
        }
    }
}
