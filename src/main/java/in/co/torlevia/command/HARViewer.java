/*
 * Serves HAR data held in the HARREQUESTRESPONSE table, where each row's REQUESTRESPONSEDATA is
 * one JSON entry. Some methods join those entries into a JSON array, either wrapped in a HAR log
 * header and injected into the viewer page template or returned raw for a range of steps. Others
 * aggregate average send, wait and receive times per URL across a suite, with SQL text chosen by
 * the configured database type. Every list from selectAs1DList is read from index 1, so its first
 * element is treated as a header and skipped. Errors come back as stack-trace text in place of
 * data.
 */
package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

public class HARViewer {

	/**
	 * Opening of a HAR document up to the entries array. viewHARLogs appends "entries" and closes
	 * with "]}}" to balance the array and the two braces left open here.
	 */
	static final String logInfo = "{\"log\": { \"version\": \"1.2\",\"creator\": {\"name\": \"Sahi Pro\",\"version\": \"4.5.2\"},";

    private static ReportDB reportDB = ReportDB.getInstance();

    /**
     * Returns the distinct step ids with stored entries for one script report as a HashSet string
     * such as "[3, 7]", in no set order. Any database error is swallowed and yields "[]".
     */
    public static HttpResponse getStepsWithNetworkActivity(HttpRequest request) {
		String scriptReportId = request.getParameter("scriptReportId");
		HashSet<String> steps = new HashSet<String>();
		try {
			ArrayList<String> stepIds = reportDB
					.selectAs1DList("SELECT STEPID FROM HARREQUESTRESPONSE WHERE SCRIPTREPORTID = "
							+ SQLUtils.sqlString(scriptReportId));
			// Starting at 1 skips the header element of the result list.
			for (int i = 1; i < stepIds.size(); i++) {
				steps.add(stepIds.get(i));
			}
		} catch (Exception e) {
		}
		return new SimpleHttpResponse(steps.toString());
	}

	/**
	 * Builds a full HAR log from one step's entries and renders it through the viewer page
	 * template. A failure returns the stack trace in a no-cache response.
	 */
	public static HttpResponse viewHARLogs(HttpRequest request) {
		try {
			String scriptReportId = request.getParameter("scriptReportId");
			String stepId = request.getParameter("stepId");
			String sql = "SELECT REQUESTRESPONSEDATA FROM HARREQUESTRESPONSE WHERE SCRIPTREPORTID = "
					+ SQLUtils.sqlString(scriptReportId) + " AND STEPID = " + SQLUtils.sqlString(stepId);
			ArrayList<String> requestResponseData = reportDB.selectAs1DList(sql);
			StringBuilder sb = new StringBuilder(logInfo);
			sb.append("\"entries\":[");
			int dataSize = requestResponseData.size();
			// Commas go only between entries. If the query returns only the header, the result is
			// an empty "entries":[] array.
			for (int i = 1; i < dataSize; i++) {
				sb.append(requestResponseData.get(i));
				if (i < dataSize - 1) {
					sb.append(',');
				}
			}
			sb.append("]}}");
			String contents = sb.toString();
			Properties props = new Properties();
			// Line breaks are removed and quotes and backslashes are escaped so that the JSON can
			// sit inside a quoted string in the template under the "json" property.
			props.setProperty("json", Utils.escapeDoubleQuotesAndBackSlashes(Utils.removeLineBreaks(contents)));
			return new HttpFileResponse(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/harviewer.htm"),
					props, false, false);

		} catch (Exception any) {
			return new NoCacheHttpResponse(Utils.getStackTraceString(any, true));
		}
	}
	
	
	/**
	 * Returns the raw entries for the inclusive step range as a JSON array. For start 3 and stop
	 * 5, the IN list holds the string forms of 3, 4 and 5. If stop is below start, only the start
	 * step is queried.
	 */
	public static String getHARLogs(String scriptReportId, int stepIdToStartHar, int stepIdToStopHar) {
		try {
			String stepIds = SQLUtils.sqlString(stepIdToStartHar + "") + "";
			for (int i = stepIdToStartHar + 1; i <= stepIdToStopHar; i++) {
				stepIds = stepIds + ("," + SQLUtils.sqlString(i + ""));
			}
			String sql = "SELECT REQUESTRESPONSEDATA FROM HARREQUESTRESPONSE WHERE SCRIPTREPORTID = "
					+ SQLUtils.sqlString(scriptReportId) + " AND STEPID IN (" + stepIds + ")";
			// The cast target differs per database (NUMBER, UNSIGNED, INT) so that numeric order
			// holds, with "10" after "9".
			if(Configuration.isOracle()){
				sql = sql + " ORDER BY CAST(STEPID AS NUMBER) ASC";
			} else if (Configuration.isMysql()){
				sql = sql + " ORDER BY CAST(STEPID AS UNSIGNED) ASC"; 
			} else {
				sql = sql + " ORDER BY CAST(STEPID AS INT) ASC";  //IN SQL databases step id is a varchar type so read as integer and sort
			}
			ArrayList<String> requestResponseData = reportDB.selectAs1DList(sql);
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			// This flag puts a comma before every element except the first.
			boolean start = true;
			for (int i = 1; i < requestResponseData.size(); i++) {
				if (start) {
					start = false;
				} else {
					sb.append(",");
				}
				sb.append(requestResponseData.get(i));
			}
			sb.append("]");
			return sb.toString();
		} catch (Exception any) {
			return Utils.getStackTraceString(any, false);
		}
	}
	
	/**
	 * Integer.parseInt on urlsLimit rejects a missing or non-numeric value, which lands in the
	 * catch and returns the stack trace. The inner query ranks URLs by the sum of average send,
	 * wait and receive times, and the outer query joins back to report each top URL per step and
	 * load count.
	 */
	public static HttpResponse viewHARLogsTopWaited(HttpRequest request) {
		try {
			String suiteReportId = request.getParameter("suiteReportId");
			String urlsLimit = request.getParameter("urlsLimit");
			String dbType = Configuration.getDBType();
			
			ArrayList<ArrayList<String>> urlTimeList;
			
			// SQL Server expresses the row cap as TOP N inside the derived table, while the other
			// branch appends LIMIT N.
			if ("mssql".equals(dbType)) {
				urlTimeList = reportDB
						.selectAs2DList("SELECT MIN(scriptreportid), "
								+ "(AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS totaltime, "
								+ "AVG(sendtime), AVG(waittime), AVG(receivetime), "
								+ "allurls.url, stepid, loadcount "
								+ "FROM harrequestresponse AS allurls RIGHT JOIN "
								+ "(SELECT TOP " + Integer.parseInt(urlsLimit) + " url, (AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS cumulativetime FROM harrequestresponse "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY url ORDER BY cumulativetime DESC) AS topX "
								+ "ON allurls.url = topX.url "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY allurls.url,stepid,loadcount,cumulativetime ORDER BY cumulativetime DESC");
				
			} else {
				// Each row holds: the minimum script report id, total time, the three averages,
				// url, stepid, and loadcount.
				urlTimeList = reportDB
						.selectAs2DList("SELECT MIN(scriptreportid), "
								+ "(AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS totaltime, "
								+ "AVG(sendtime), AVG(waittime), AVG(receivetime), "
								+ "allurls.url, stepid, loadcount "
								+ "FROM harrequestresponse AS allurls RIGHT JOIN "
								+ "(SELECT url, (AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS cumulativetime FROM harrequestresponse "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY url ORDER BY cumulativetime DESC LIMIT " + Integer.parseInt(urlsLimit) + ") AS topX "
								+ "ON allurls.url = topX.url "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY allurls.url,stepid,loadcount,cumulativetime ORDER BY cumulativetime DESC");
			}
			
			
			
			return new SimpleHttpResponse(urlTimeList.toString());
		} catch (Exception any) {
			return new NoCacheHttpResponse(Utils.getStackTraceString(any, true));
		}
	}
	
	/**
	 * Same per-URL aggregation as viewHARLogsTopWaited but with no row cap. On SQL Server, "TOP
	 * 100 PERCENT" is what lets the derived table keep its ORDER BY.
	 */
	public static String getHARLogs(String suiteReportId) {
		
		String dbType = Configuration.getDBType();
		
		ArrayList<ArrayList<String>> urlTimeList;
		try {
			
			
			if ("mssql".equals(dbType)) {
				urlTimeList = reportDB
						.selectAs2DList("SELECT MIN(scriptreportid), "
								+ "(AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS totaltime, "
								+ "AVG(sendtime), AVG(waittime), AVG(receivetime), "
								+ "allurls.url, stepid, loadcount "
								+ "FROM harrequestresponse AS allurls RIGHT JOIN "
								+ "(SELECT TOP 100 PERCENT url, (AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS cumulativetime FROM harrequestresponse "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY url ORDER BY cumulativetime DESC) AS topX "
								+ "ON allurls.url = topX.url "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY allurls.url,stepid,loadcount,cumulativetime ORDER BY cumulativetime DESC");
				
			} else {
				
				urlTimeList = reportDB
						.selectAs2DList("SELECT MIN(scriptreportid), "
								+ "(AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS totaltime, "
								+ "AVG(sendtime), AVG(waittime), AVG(receivetime), "
								+ "allurls.url, stepid, loadcount "
								+ "FROM harrequestresponse AS allurls RIGHT JOIN "
								+ "(SELECT url, (AVG(sendtime) + AVG(waittime) + AVG(receivetime)) AS cumulativetime FROM harrequestresponse "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY url ORDER BY cumulativetime DESC) AS topX "
								+ "ON allurls.url = topX.url "
								+ "WHERE suitereportid=" + SQLUtils.sqlString(suiteReportId) + " "
								+ "GROUP BY allurls.url,stepid,loadcount,cumulativetime ORDER BY cumulativetime DESC");
			}
			
		} catch (Exception any) {
			return Utils.getStackTraceString(any, true);
		}
		// Returns the nested-list string form of the rows, one bracketed list per row.
		return urlTimeList.toString();
	}
	
	
	

}
