/*
 * Fills the ORIGINALPATH column of SUITEREPORTS rows where it is still null. Rows whose SUITEPATH
 * does not start with temp copy SUITEPATH directly, and top-level temp rows take a path parsed
 * from their SUITEINFO. Nested temp rows take their root suite's ORIGINALPATH plus their own
 * position relative to the root's temp path. The steps run in that order because the nested step
 * reads the root's ORIGINALPATH, which one of the first two steps writes.
 */
package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

public class LoadOriginalSuitePath {
    private static final Logger logger = Logger.getLogger(LoadOriginalSuitePath.class.getName());

    private static ReportDB reportDB = ReportDB.getInstance();

    /**
     * Returns SUCCESS or FAILURE as plain text. An exception stops the remaining steps and is not
     * logged.
     */
    public HttpResponse loadData(HttpRequest request) {
        try {
            updateMainSuitesWithNormalPath();
            logger.info("Updated all rows with normal path");
            int updatedMainSuiteWithTempPathCount = updateMainSuitesWithTempPath();
            logger.info(updatedMainSuiteWithTempPathCount + " rows updated for Main Suites With Copied Path");
            int updatedSubSuiteWithTempPathCount = updateSubSuitesWithTempPath();
            logger.info(updatedSubSuiteWithTempPathCount + " rows updated for Sub Suites With Copied Path");
            logger.info("Completed loading data");
        } catch (Exception e) {
            return new SimpleHttpResponse("FAILURE");
        }
        return new SimpleHttpResponse("SUCCESS");
    }

    /**
     * Entry 0 of the result is skipped, so rows start at index 1. Rows whose SUITEINFO lacks
     * originalSuitePath or port are left alone and not counted.
     */
    private int updateMainSuitesWithTempPath() throws Exception {
        java.util.List<ArrayList<String>> suiteData = getSuiteInfoForParentSuites();
        int count = 0;
        for (int i = 1; i < suiteData.size(); i++) {
            java.util.List<String> suiteIdWithInfo = suiteData.get(i);
            String suiteInfo = suiteIdWithInfo.get(1);
            if (suiteInfo != null && suiteInfo.indexOf("originalSuitePath") != -1 && suiteInfo.indexOf("port") != -1) {
                // Takes the text from originalSuitePath up to the first port, then the part
                // between its first = and its first ;. For originalSuitePath=/a//b;port=80 this
                // gives /a//b, which becomes /a/b once doubled slashes are replaced.
                String path = suiteInfo.substring(suiteInfo.indexOf("originalSuitePath"), suiteInfo.indexOf("port"));
                path = path.substring(path.indexOf("=") + 1, path.indexOf(";"));
                path = path.replaceAll("//", "/");
                updatePath(suiteIdWithInfo.get(0), path);
                count++;
            }
        }
        return count;
    }

    private void updateMainSuitesWithNormalPath() throws Exception {
        String sql = "UPDATE SUITEREPORTS SET ORIGINALPATH=SUITEPATH WHERE SUITEPATH NOT LIKE 'temp%' AND ORIGINALPATH IS NULL";
        reportDB.executeSQL(sql);
    }

    /**
     * Finds each nested temp row's root through its parent chain. The row's temp path is made
     * relative to the root's temp path and joined onto the root's ORIGINALPATH, with backslashes
     * turned into forward slashes.
     */
    private int updateSubSuitesWithTempPath() throws Exception {
        java.util.List<ArrayList<String>> suiteData = getSubSuiteDataWithTempPath();
        int count = 0;
        for (int i = 1; i < suiteData.size(); i++) {
            java.util.List<String> eachSuiteData = suiteData.get(i);
            String parentSuiteId = eachSuiteData.get(2);
            java.util.List<String> paths = getMainSuitePath(parentSuiteId);
            if (paths.isEmpty()) continue;
            String mainSuiteTempPath = paths.get(0);
            String mainSuiteOriginalPath = paths.get(1);
            String suiteTempPath = eachSuiteData.get(1);
            String relPath = Utils.getRelativePath(suiteTempPath, mainSuiteTempPath);
            String absolutePath = Utils.concatPaths(mainSuiteOriginalPath, relPath);
            absolutePath = absolutePath.replace("\\", "/");
            String id = eachSuiteData.get(0);
            updatePath(id, absolutePath);
            count++;
        }
        return count;
    }

    /**
     * Follows PARENTSUITEID upward by recursion until it reaches a row with no parent, then
     * returns that row's SUITEPATH followed by its ORIGINALPATH. If a query result has fewer than
     * two entries, get(1) throws and the whole load fails.
     */
    private java.util.List<String> getMainSuitePath(String parentSuiteId) throws Exception {
        String sql = "SELECT SUITEPATH, ORIGINALPATH, PARENTSUITEID FROM SUITEREPORTS "
                + "WHERE SUITEREPORTID =" + SQLUtils.sqlString(parentSuiteId);
        java.util.List<ArrayList<String>> suiteData = reportDB.selectAs2DList(sql);
        String parentId = suiteData.get(1).get(2);
        if (parentId == null) {
            List<String> paths = new ArrayList<String>();
            paths.add(suiteData.get(1).get(0));
            paths.add(suiteData.get(1).get(1));
            return paths;
        }
        return getMainSuitePath(parentId);
    }

    private java.util.List<ArrayList<String>> getSubSuiteDataWithTempPath() throws Exception {
        String sql = "SELECT ID, SUITEPATH, PARENTSUITEID FROM SUITEREPORTS "
                + "WHERE SUITEPATH LIKE 'temp%' AND PARENTSUITEID IS NOT NULL AND ORIGINALPATH IS NULL";
        return reportDB.selectAs2DList(sql);
    }

    private java.util.List<ArrayList<String>> getSuiteInfoForParentSuites() throws Exception {
        String sql = "SELECT ID, SUITEINFO FROM SUITEREPORTS "
                + "WHERE SUITEPATH LIKE 'temp%' AND PARENTSUITEID IS NULL AND ORIGINALPATH IS NULL";
        return reportDB.selectAs2DList(sql);

    }

    /**
     * Sets ORIGINALPATH on the single row with this numeric ID.
     */
    private void updatePath(String id, String path) {
        String sql = "UPDATE SUITEREPORTS SET ORIGINALPATH =" + SQLUtils.sqlString(path)
                + " WHERE ID =" + SQLUtils.sqlNumber(id);
        reportDB.executeSQL(sql);
    }
}
