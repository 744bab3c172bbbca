package in.co.torlevia.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The step files of a suite's scripts (rows of SCRIPTREPORTID, SCREENSHOT, MESSAGETYPE), added to
 * the script summaries of a suite report: each summary gets SCREENSHOTS and ARTIFACTS, the files
 * of its steps as comma-separated lists (a step's value may itself list several files).
 */
public class StepReportInfo {
	private static final Pattern SCRIPT_REPORT_ID = Pattern
			.compile("<SCRIPTREPORTID>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</SCRIPTREPORTID>");
	private final LinkedHashMap<String, String> screenshots = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> artifacts = new LinkedHashMap<String, String>();

	public StepReportInfo(ArrayList<LinkedHashMap<String, String>> info) {
		for (LinkedHashMap<String, String> row : info) {
			LinkedHashMap<String, String> files = "ARTIFACT".equals(row.get("MESSAGETYPE")) ? artifacts : screenshots;
			String scriptReportId = row.get("SCRIPTREPORTID");
			String previous = files.get(scriptReportId);
			files.put(scriptReportId, previous == null ? row.get("SCREENSHOT") : previous + "," + row.get("SCREENSHOT"));
		}
	}

	/**
	 * The summaries (each closed by &lt;/summary&gt;) with the files of their script added before the
	 * closing tag.
	 */
	public String getProcessedInfo(String scriptSummaries) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int end;
		while ((end = scriptSummaries.indexOf("</summary>", start)) != -1) {
			String summary = scriptSummaries.substring(start, end);
			sb.append(summary);
			Matcher matcher = SCRIPT_REPORT_ID.matcher(summary);
			if (matcher.find()) {
				sb.append(filesTag("SCREENSHOTS", screenshots.get(matcher.group(1))));
				sb.append(filesTag("ARTIFACTS", artifacts.get(matcher.group(1))));
			}
			sb.append("</summary>");
			start = end + "</summary>".length();
		}
		sb.append(scriptSummaries.substring(start));
		return sb.toString();
	}

	private String filesTag(String tag, String files) {
		return "<" + tag + ">" + (files == null ? "" : "<![CDATA[" + files + "]]>") + "</" + tag + ">";
	}
}
