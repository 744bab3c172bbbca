/*
 * Records one HAR entry per request/response pair into the HARREQUESTRESPONSE table. storeHarEntry
 * takes the script runner's previous step counter and passes it to addRequestResponseEntryToDB.
 * That method derives timings from the request and response timestamps, assembles the JSON entry,
 * and inserts it with timing columns, ids, encoded URL, step and load count. Database failures are
 * logged and not rethrown.
 */
package in.co.torlevia.command;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.util.Utils;

public class HarCreator {
    private static final Logger logger = Logger.getLogger(HarCreator.class.getName());

	/**
	 * Shared across all sessions; appended to the row ID so that entries for the same script and
	 * step still get distinct keys. It is atomic because requests may arrive concurrently.
	 */
	static AtomicInteger uid = new AtomicInteger();
	/**
	 * Fixed timing values for blocked, dns, connect and ssl; send, wait and receive are appended
	 * after this fragment.
	 */
	static final String lastHardCoddedString = "\"cache\": {},\"timings\": {\"blocked\": 0,\"dns\": -1,\"connect\": -1,\"ssl\": -1,";
	
    static ArrayList<String> currentPageIDs = new ArrayList<String>();
    
    private static ReportDB reportDB = ReportDB.getInstance();

	public static void storeHarEntry(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException,
			MalformedURLException {
		// The entry is tagged with the runner's previous step counter, not a new one.
		int stepCounter = getStepCounter(request);
		addRequestResponseEntryToDB(request, response, stepCounter);
	}

	private static int getStepCounter(HttpRequest request) {
		ScriptRunner scriptRunner = request.session().getScriptRunner();
		return scriptRunner.getPreviousStepCounter();
	}

	private static void addRequestResponseEntryToDB(HttpRequest request, HttpResponse response, int stepCounter)
			throws UnsupportedEncodingException, MalformedURLException {
		String scriptId = request.session().getScriptRunner().getLogFileNameBase();
		String suiteId = request.session().getSuiteInfo().suiteReportId();
		// Parsing through java.net.URL throws MalformedURLException on a bad URL before anything
		// is stored.
		String urlEncoded = URLEncoder.encode(new URL(request.url()).toString(), "UTF-8");
		// For request start 1000, request end 1010, response start 1060 and response end 1100
		// (ms), send is 10, wait is 50, receive is 40, and time is 100.
		long sendTime = request.getRequestEndTime().getTime() - request.getRequestStartTime().getTime();
		long waitTime = response.getResponseStartTime().getTime() - request.getRequestEndTime().getTime();
		long receiveTime = response.getResponseEndTime().getTime() - response.getResponseStartTime().getTime();
		// Formatted with millisecond precision and a numeric zone offset such as +05:30.
		String startedDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
				.format(request.getRequestStartTime());
		long time = response.getResponseEndTime().getTime() - request.getRequestStartTime().getTime();
		String requestField = request.toHAR();
		String responseField = response.toHAR(request.session().isResponseBodyAllowedInHarLog());
		// Page reference "<scriptId>_<step>" matches the prefix of the row ID, grouping a step's
		// entries as one page.
		String pageRef = Utils.quote(scriptId + "_" + stepCounter);
		StringBuilder entry = new StringBuilder();
		entry.append("{\"startedDateTime\": \"");
		entry.append(startedDateTime);
		entry.append("\",\"time\":");
		entry.append(time);
		entry.append(",\"request\":");
		entry.append(requestField);
		entry.append(",\"response\":");
		entry.append(responseField);
		entry.append(lastHardCoddedString);
		entry.append("\"send\": ");
		entry.append(sendTime);
		entry.append(",\"wait\": ");
		entry.append(waitTime);
		entry.append(",\"receive\":");
		entry.append(receiveTime);
		entry.append("},\"pageref\": ");
		entry.append(pageRef);
		entry.append("}");
		String requestResponseData = entry.toString();
		// A non-numeric load value throws NumberFormatException here, outside the try, so no
		// insert happens.
		int loadCount = Integer.parseInt(request.session().getScriptInfo().load());
		// For example, "script_4_17" is script "script", step 4 and counter value 17.
		String id = scriptId + "_" + stepCounter + "_" + uid.incrementAndGet();
		try {
			// Timing, step and load values are written as quoted strings.
			String sqlQuery = "insert into HARREQUESTRESPONSE (ID, REQUESTRESPONSEDATA, SENDTIME, WAITTIME, RECEIVETIME, SCRIPTREPORTID, SUITEREPORTID, URL, STEPID, LOADCOUNT) values ( "
				+ SQLUtils.sqlString(id) + ", " + SQLUtils.sqlString(requestResponseData) + ", "
				+ "'" + sendTime + "', '" + waitTime + "', '" + receiveTime + "', "
				+ SQLUtils.sqlString(scriptId) + ", " + SQLUtils.sqlString(suiteId) + ", " + SQLUtils.sqlString(urlEncoded) + ", '" + stepCounter
				+ "', '" + loadCount + "')";
			// The configuration flag chooses between a plain execute and one that also logs the
			// SQL against the script info.
			if(Configuration.isDrunFetchHarLogsEnabled()){
				reportDB.executeAndLogSQL(sqlQuery, request.session().getScriptInfo());
			}else{
				reportDB.executeSQL(sqlQuery);
			}
		} catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
		}
	}
}
