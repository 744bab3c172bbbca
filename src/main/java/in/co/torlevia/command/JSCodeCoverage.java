/*
 * Produces JavaScript code-coverage reports from per-suite hit-count files and per-script metadata
 * files on disk, and from summary rows in the report database. For the requested suite ids,
 * summarize parses the hit-count JSON and adds each count onto node metadata, which is loaded once
 * per file hash and cached in allJSFileMetadataMap. getCodeCoverageData then folds that cache into
 * per-file function and decision-point totals. Those totals become summary XML that an XSL
 * stylesheet turns into a report, while buildJSReport overlays the same counts onto a script's
 * saved source. Counts build up inside an instance, so summarizing the same data twice on one
 * object doubles them.
 */
package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.util.XSLTransformer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class JSCodeCoverage {
    private static final Logger logger = Logger.getLogger(JSCodeCoverage.class.getName());
    /**
     * Cache keyed by file hash. Each value maps a node's start offset to its metadata and is a
     * TreeMap, so offsets iterate in ascending order. Entries are added on first lookup and never
     * removed, so the summary totals cover every hash cached so far.
     */
    HashMap<String, Map<Integer, JSNodeMetadata>> allJSFileMetadataMap = new HashMap<String, Map<Integer, JSNodeMetadata>>();
    /**
     * Maps each file hash to the URL read from the first line of that file's metadata.txt.
     */
    private HashMap<String, String> allURLsMap = new HashMap<String, String>();
    /**
     * When set, metadata is read from the testdata folder under the base directory instead of the
     * coverage directory.
     */
    boolean forJUnitTest = false;
    /**
     * Shared by all instances; it is filled lazily by the single-suite summary builder or set
     * directly by main.
     */
    private static ReportDB reportDB;
    /** Coverage of the scripts themselves (code_coverage.sahi.enabled), read from their own folder. */
    private final boolean isSahiScript;

    public JSCodeCoverage() {
        this(false);
    }

    public JSCodeCoverage(boolean isSahiScript) {
        this.isSahiScript = isSahiScript;
    }

    /**
     * Serves the coverage summary for suiteReportId as HTML by default, or in the format named by
     * type, which selects the stylesheet folder; type excel goes through the Excel transformer
     * instead. Any exception, including one raised when suiteReportId is absent, is returned as a
     * plain response holding the message and stack trace rather than rethrown.
     */
    public HttpResponse execute(HttpRequest request) {
        String output = "";
        try {
            String suiteReportId = request.getParameter("suiteReportId");
            boolean isDownload = "true".equals(request.getParameter("download"));
            String type = request.getParameter("type");
            if (Utils.isBlankOrNull(type)) {
                type = "html";
            }
            String xml = getCodeCoverageSummaryXML(suiteReportId);
            String fileName = "js_code_coverage_report.xsl";
            if (type.equals("excel"))
                return new AccessControlAllowAllResponse(new DBReports().getTransformedExcelResponse(xml, "config/reports/excel/" + fileName, getId(request)));
            else
                return new AccessControlAllowAllResponse(new DBReports().getTransformedResponse(xml, "config/reports/" + type + "/" + fileName, isDownload, getId(request)));
        } catch (Exception e) {
            output = "" + e.getMessage() + " " + Utils.getStackTraceString(e, true);
            return new SimpleHttpResponse(output);
        }
    }

    /**
     * Id for the transformed response: suiteReportId, or userDefinedId when that is blank or
     * absent.
     */
    private String getId(HttpRequest request) {
        String id = request.getParameter("suiteReportId");
        if (Utils.isBlankOrNull(id)) {
            id = request.getParameter("userDefinedId");
        }
        return id;
    }

    /**
     * A comma means several suites, so their raw data files are summarized here and the totals are
     * built in memory. A single id instead reads the summary rows already stored in the database.
     * Both XML shapes are fed to the same stylesheet in execute.
     */
    private String getCodeCoverageSummaryXML(String suiteReportId) throws Exception {
        String xml = "";
        if (suiteReportId.indexOf(",") != -1) {
            Map<String, Map<String, Object>> codeCoverageData = getCodeCoverageData(suiteReportId);
            xml = buildJSCodeCoverageSummaryXML(suiteReportId, codeCoverageData);
        } else {
            xml = buildJSCodeCoverageSummaryXML(suiteReportId);
        }
        return xml;
    }

    public String buildJSCodeCoverageSummaryXML(String suiteReportId) throws Exception {
        if (reportDB == null) {
            reportDB = ReportDB.getInstance();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<result>");
        sb.append("<suiteSummary>");
        // Three fragments nest under result: the suite row, its node rows wrapped in nodes, and
        // its per-file coverage rows in codeCoverageSummaries. Each query quotes the id through
        // SQLUtils.sqlString.
        String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), null);
        sb.append(suiteSummary);
        sb.append("<nodes>");
        String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId), "node");
        sb.append(nodeSummaries);
        sb.append("</nodes>");
        sb.append("</suiteSummary>");
        sb.append("<codeCoverageSummaries>");
        String sql = "select * from CODECOVERAGEREPORTS where SUITEREPORTID=" + SQLUtils.sqlString(suiteReportId);
        String codeCoverage = reportDB.selectAsXMLFragment(sql, "codeCoverage");
        sb.append(codeCoverage);
        sb.append("</codeCoverageSummaries>");
        sb.append("</result>");

        return sb.toString();
    }

    /**
     * Builds one codeCoverage element per file hash from the in-memory totals, using the map keys
     * written by getCodeCoverageData. Every element carries the whole comma-joined id list as
     * SUITEREPORTID, and each value is wrapped in CDATA.
     */
    private String buildJSCodeCoverageSummaryXML(String suiteReportIds, Map<String, Map<String, Object>> codeCoverageData) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Empty data still yields a result element holding an empty codeCoverageSummaries element.
        if (codeCoverageData.size() == 0) {
            sb.append("<result>");
            sb.append("<codeCoverageSummaries>");
            sb.append("</codeCoverageSummaries>");
            sb.append("</result>");
            return sb.toString();
        }
        Set<String> keySet = codeCoverageData.keySet();
        sb.append("<result>");
        sb.append("<codeCoverageSummaries>");
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String md5Hex = iterator.next();
            Map<String, Object> metadataInfo = codeCoverageData.get(md5Hex);
            sb.append("<codeCoverage>");
            sb.append("<SUITEREPORTID><![CDATA[" + suiteReportIds + "]]></SUITEREPORTID>");
            sb.append("<FILEHASH><![CDATA[" + md5Hex + "]]></FILEHASH>");
            sb.append("<JSURL><![CDATA[" + metadataInfo.get("url") + "]]></JSURL>");
            sb.append("<FUNCTIONS><![CDATA[" + metadataInfo.get("functions") + "]]></FUNCTIONS>");
            sb.append("<FUNCTIONSCOVERED><![CDATA[" + metadataInfo.get("function_covered") + "]]></FUNCTIONSCOVERED>");
            sb.append("<DECISIONPOINTS><![CDATA[" + metadataInfo.get("decision_points") + "]]></DECISIONPOINTS>");
            sb.append("<DECISIONPOINTSCOVERED><![CDATA[" + metadataInfo.get("decision_points_covered") + "]]></DECISIONPOINTSCOVERED>");
            sb.append("</codeCoverage>");
        }
        sb.append("</codeCoverageSummaries>");
        sb.append("</result>");
        return sb.toString();
    }

    /**
     * Adds the counts from every file in the data folder whose name starts with the suite id. A
     * missing folder adds nothing. Any failure while listing or parsing is logged and swallowed,
     * keeping whatever counts were added before it.
     */
    private void summarizeForSuite(final String suiteReportId) {
        try {
            File ccDir = new File(Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript), "data"));
            if (!ccDir.exists()) return;
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(suiteReportId);
                }
            };
            File[] list = ccDir.listFiles(filter);
            for (int i = 0; i < list.length; i++) {
                summarize(list[i]);
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    private void summarizeForSuites(String[] suiteReportIdArray) {
        for (String suiteReportId : suiteReportIdArray) {
            summarizeForSuite(suiteReportId);
        }
    }

    /**
     * Sums hit counts for one or more comma-separated suite ids, then renders the annotated source
     * for the file hash passed as id.
     */
    public HttpResponse jsreport(HttpRequest request) {
        String suiteReportId = request.getParameter("suiteReportId");
        String fileHash = request.getParameter("id");
        if (suiteReportId.indexOf(",") != -1) {
            summarizeForSuites(suiteReportId.split(","));
        } else {
            summarizeForSuite(suiteReportId);
        }
        String jsreport = buildJSReport(fileHash);
        // Removes this literal text from the rendered page.
        jsreport = jsreport.replace("$sahi_translate", "");
        return new SimpleHttpResponse(jsreport);
    }

    /**
     * Loads the saved original.js for the hash and inserts a bold count marker at each node's
     * start offset. The marker's class is visited when the count is above zero and unvisited
     * otherwise.
     */
    public String buildJSReport(String fileHash) {
        String dirPath = metadataDirPath(Configuration.getCodeCoverageDir(isSahiScript), "metadata", fileHash);
        String originalJS = Utils.readFileAsString(new File(dirPath, "original.js").getAbsolutePath());
        StringBuilder sbJS = new StringBuilder(originalJS);

        Collection<JSNodeMetadata> significantJSNodes = getJSFileMetadata(fileHash).values();
        ArrayList<JSNodeMetadata> arrayList = new ArrayList<JSNodeMetadata>(significantJSNodes);
        // The TreeMap yields offsets in ascending order, and reversing them means each insert
        // lands after every offset still to be used, so those offsets do not shift. With nodes at
        // 10 and 40, inserting at 40 first leaves offset 10 pointing at the same character.
        Collections.reverse(arrayList);
        for (JSNodeMetadata jsNodeMetadata : arrayList) {
            sbJS.insert(jsNodeMetadata.startIndex(), "__LT__b class='" + ((jsNodeMetadata.count() > 0) ? "visited" : "unvisited") + "'__GT__ " + jsNodeMetadata.count() + " __LT__/b__GT__");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<style>.visited{background-color:green;color:white;}\n.unvisited{background-color:red;color:white;}</style>");
        // Markers are written with __LT__ and __GT__ placeholders, so escaping the script's own
        // angle brackets leaves them intact; only after that are the placeholders turned into real
        // tags. Any __DQ__ in the text also becomes a double quote.
        sb.append("<pre>" + sbJS.toString().replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("__LT__", "<").replaceAll("__GT__", ">").replaceAll("__DQ__", "\"") + "</pre>");

        return sb.toString();
    }

    private void summarize(File file) {
        String contents = Utils.readFileAsString(file.getAbsolutePath());
        summarize(contents);
    }

    /**
     * Joins baseDir, the folder and the hash, then requires the canonical result to lie strictly
     * inside the canonical folder. A hash such as ../x resolves beside the folder and is rejected
     * with IllegalArgumentException, as is any path that cannot be canonicalized. The joined path
     * is returned as built, not in canonical form.
     */
    private static String metadataDirPath(String baseDir, String metadataFolder, String fileHash) {
        String dirPath = Utils.concatPaths(baseDir, metadataFolder + "/" + fileHash);
        try {
            String root = new File(Utils.concatPaths(baseDir, metadataFolder)).getCanonicalPath();
            String dir = new File(dirPath).getCanonicalPath();
            if (!dir.startsWith(root + File.separator)) {
                throw new IllegalArgumentException("Invalid file id: " + fileHash);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file id: " + fileHash, e);
        }
        return dirPath;
    }

    /**
     * The input JSON maps each file hash to an object of position keys and hit counts. The first
     * character of each position key is dropped before the rest is parsed as a start offset, and a
     * position of -1 is skipped. Each count is added to the node with that start offset, so counts
     * from several data files add up.
     */
    private void summarize(String contents) {
        NativeObject no = (NativeObject) RhinoJS.parseJSON(contents);
        Set<Object> fileHashes = no.keySet();
        Iterator<Object> fileHashesIterator = fileHashes.iterator();
        while (fileHashesIterator.hasNext()) {
            Object key = fileHashesIterator.next();
            String fileHash = key.toString();
            NativeObject valueNO = (NativeObject) no.get(fileHash);
            Set<Object> lineNumberCounts = valueNO.keySet();
            Iterator<Object> lineNumberCountsIterator = lineNumberCounts.iterator();
            while (lineNumberCountsIterator.hasNext()) {
                Object key2 = lineNumberCountsIterator.next();
                String position = key2.toString();
                position = position.substring(1);
                Integer count = (Integer) valueNO.get(key2);
                // This runs before the -1 check, so a hash whose only entry is -1 still has its
                // metadata cached and appears in the totals with zero coverage.
                Map<Integer, JSNodeMetadata> metadataMap = getJSFileMetadata(fileHash);
                if (position.equals("-1")) continue;
                metadataMap.get(Integer.parseInt(position)).increment(count);
            }
        }

    }

    /**
     * Reads metadata.txt once per hash. Line one is the script URL, and each later non-blank line
     * is one node in the form JSNodeMetadata parses. A later node with the same start offset
     * replaces the earlier one.
     */
    private Map<Integer, JSNodeMetadata> getJSFileMetadata(String md5Hex) {
        if (!allJSFileMetadataMap.containsKey(md5Hex)) {
            Map<Integer, JSNodeMetadata> map = new TreeMap<Integer, JSNodeMetadata>();
            String dirPath;
            if (forJUnitTest) {
                dirPath = metadataDirPath(Configuration.getBaseDir(), "testdata/codecoverage/metadata", md5Hex);
            } else {
                dirPath = metadataDirPath(Configuration.getCodeCoverageDir(isSahiScript), "metadata", md5Hex);
            }
            String metadataTxt = Utils.readFileAsString(new File(dirPath, "metadata.txt").getAbsolutePath());
            // Stripping carriage returns lets Windows line endings parse like plain lines; any
            // blank lines left after this are skipped below.
            metadataTxt = metadataTxt.replace("\r", "").replace("\n\n", "\n");
            String[] lines = metadataTxt.split("\n");
            allURLsMap.put(md5Hex, lines[0].trim());
            for (int j = 1; j < lines.length; j++) {
                String line = lines[j].trim();
                if (line.length() == 0) continue;
                JSNodeMetadata jsNodeMetadata = new JSNodeMetadata(line);
                map.put(jsNodeMetadata.startIndex(), jsNodeMetadata);
            }
            allJSFileMetadataMap.put(md5Hex, map);
        }
        return allJSFileMetadataMap.get(md5Hex);
    }

    /**
     * Summarizes the data files for one or more comma-separated ids, then totals the whole cache.
     */
    public Map<String, Map<String, Object>> getCodeCoverageData(String suiteReportId) {
        if (suiteReportId.indexOf(",") != -1) {
            summarizeForSuites(suiteReportId.split(","));
        } else {
            summarizeForSuite(suiteReportId);
        }
        return getCodeCoverageData();
    }

	/*
     * Used for test cases
	 */

    public Map<String, Map<String, Object>> getCodeCoverageData(String contents, boolean forJUnitTest) {
        // Reads metadata from the test folder and sums counts directly from the given JSON text
        // instead of from data files.
        this.forJUnitTest = forJUnitTest;
        summarize(contents);
        return getCodeCoverageData();
    }

    /**
     * For each cached file, counts function nodes, and counts every other node as a decision
     * point; a node is covered when its count is above zero. For example, a FUNCTION with count 2,
     * a node of another type with count 0 and a FUNCTION with count 0 give functions 2,
     * function_covered 1, decision_points 1 and decision_points_covered 0.
     */
    private Map<String, Map<String, Object>> getCodeCoverageData() {
        Map<String, Map<String, Object>> metadataMap = new HashMap<String, Map<String, Object>>();
        Set<String> keySet = allJSFileMetadataMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String md5Hex = iterator.next();
            Map<Integer, JSNodeMetadata> metadata = allJSFileMetadataMap.get(md5Hex);
            Set<Integer> lineIds = metadata.keySet();
            Iterator<Integer> lineIdIterator = lineIds.iterator();
            int functionCount = 0, functionCoveredCount = 0, decisionPointCount = 0, decisionPointCoveredCount = 0;
            while (lineIdIterator.hasNext()) {
                Integer lineId = lineIdIterator.next();
                JSNodeMetadata jsNodeMetadata = metadata.get(lineId);
                if (jsNodeMetadata.isFunction()) {
                    functionCount++;
                    if (jsNodeMetadata.count() > 0) {
                        functionCoveredCount++;
                    }
                }
                if (jsNodeMetadata.isDecisionPoint()) {
                    decisionPointCount++;
                    if (jsNodeMetadata.count() > 0) {
                        decisionPointCoveredCount++;
                    }
                }
            }
            Map<String, Object> metadataInfo = new HashMap<String, Object>();
            metadataInfo.put("url", allURLsMap.get(md5Hex));
            metadataInfo.put("functions", functionCount);
            metadataInfo.put("function_covered", functionCoveredCount);
            metadataInfo.put("decision_points", decisionPointCount);
            metadataInfo.put("decision_points_covered", decisionPointCoveredCount);
            metadataMap.put(md5Hex, metadataInfo);
        }
        return metadataMap;
    }

    /**
     * Command-line entry that writes a consolidated report for every top-level suite whose
     * SUITEINFO contains codeCoverageId=<id>. Optional arguments are sahiHome, outputPath (default
     * consolidated_codecoverage under the playback logs root) and reportType (default html).
     */
    public static void main(String[] args) {
        HashMap<String, String> map = Utils.parseCLInput(args);
        String sahiHome = map.get("sahiHome");
        if (Utils.isBlankOrNull(sahiHome)) {
            Configuration.init();
        } else {
            Configuration.init(sahiHome, Utils.concatPaths(sahiHome, "userdata"));
        }
        String outputPath = Utils.concatPaths(Configuration.getPlayBackLogsRoot(), "consolidated_codecoverage");
        String reportType = "html";
        reportDB = ReportDB.getInstance();
        if (Utils.isBlankOrNull(map.get("codeCoverageId"))) {
            System.out.println("please pass a valid codeCoverageId.");
            return;
        }
        // Fixed to false here, so the non-script coverage folder and the plain output names are
        // used.
        boolean isSAHScript = false;
        String scriptType = "js";
        String codeCoverageId = map.get("codeCoverageId");
        if (!Utils.isBlankOrNull(map.get("outputPath"))) {
            outputPath = map.get("outputPath");
        }
        if (!Utils.isBlankOrNull(map.get("reportType"))) {
            reportType = map.get("reportType");
        }
        Utils.createDirectory(outputPath);
        try {
            ArrayList<String> suitesList = reportDB.selectAs1DList("select SUITEREPORTID from SUITEREPORTS where PARENTSUITEID IS NULL AND SUITEINFO LIKE " + SQLUtils.sqlString("%codeCoverageId=" + codeCoverageId + "%"));
            // Entry 0 of the list is never used, so a list of size one means no suites matched.
            if (suitesList == null || suitesList.size() == 1) {
                System.out.println("could not found codecoverage report for codeCoverageId: " + codeCoverageId);
                return;
            }
            String suiteReportIds = "";
            // Joins the entries from index 1 on with commas; entries a and b give a,b.
            for (int i = 1; i < suitesList.size(); i++) {
                String suiteReportId = suitesList.get(i);
                if (i != 1) {
                    suiteReportIds += ",";
                }
                suiteReportIds += suiteReportId;
            }
            JSCodeCoverage jsCodeCoverage = new JSCodeCoverage(isSAHScript);
            Map<String, Map<String, Object>> codeCoverageData = jsCodeCoverage.getCodeCoverageData(suiteReportIds);
            String xml = jsCodeCoverage.buildJSCodeCoverageSummaryXML(suiteReportIds, codeCoverageData);

            String fileName = scriptType + "_code_coverage_report.xsl";
            String xslPath = "config/reports/" + reportType + "/" + fileName;
            XSLTransformer transformer = new XSLTransformer(Configuration.getAbsoluteUserOrBasePath(xslPath));
            byte[] report = transformer.transform(xml);
            String outputFileName = "/codecoverage.";
            if (isSAHScript) {
                outputFileName = "/codecoverage_sahi.";
            }
            String filePath = outputPath + outputFileName + reportType;
            Utils.writeFile(report, filePath, true);
            // HTML reports also get one annotated source page per file hash, named <hash>.html, in
            // the codecoverage folder under the output path.
            if ("html".equals(reportType)) {
                Set<String> keySet = codeCoverageData.keySet();
                String folderName = "codecoverage/";
                if (isSAHScript) {
                    folderName = "codecoverage_sahi/";
                }
                for (String fileHash : keySet) {
                    String jsReport = jsCodeCoverage.buildJSReport(fileHash);
                    Utils.writeFile(jsReport, Utils.concatPaths(outputPath, folderName + fileHash + ".html"), true);
                }
            }
            System.out.println(">>> report created at " + outputPath);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }


}
