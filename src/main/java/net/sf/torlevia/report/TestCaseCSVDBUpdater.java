package net.sf.torlevia.report;

import in.co.torlevia.datastore.ReportDB;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Utils;

/**
 * Keeps a copy of a CSV suite in CSVREPORTS, its rows (by "Test Case Id") updated with the result
 * of each test case as it comes in.
 */
public class TestCaseCSVDBUpdater {
	private static ReportDB reportDB = ReportDB.getInstance();
	private final String suiteReportId;
	private final CSV csv = new CSV();

	public TestCaseCSVDBUpdater(String suiteReportId) {
		this.suiteReportId = suiteReportId;
	}

	public void initialize(String csvFilePath) {
		// A missing suite file (run as a script, which fails) has no rows.
		String content = Objects.toString(Utils.readFileAsString(csvFilePath), "");
		csv.load(content);
		csv.setIdField("Test Case Id");
		reportDB.executeSQL("insert into CSVREPORTS (SUITEREPORTID, CSVDATA) values (?, ?)", suiteReportId, content);
	}

	public synchronized void update(String id, String status, String timeTaken, String scriptReportId) {
		LinkedHashMap<String, String> changes = new LinkedHashMap<String, String>();
		changes.put("Status", status);
		changes.put("Time", timeTaken);
		changes.put("Report Id", scriptReportId);
		csv.update(id, changes);
		reportDB.executeSQL("update CSVREPORTS set CSVDATA=? where SUITEREPORTID=?", csv.toString(), suiteReportId);
	}
}
