/*
 * Wraps one script's XML result string and derives a summary fragment and a testcase summary
 * fragment from it. The public constructor runs createSummaries once. That step reads the summary
 * and sets the status. It then rewrites the closing summary tag in both the summary and the full
 * XML so it carries nodeHost, nodePort, reportId and load. getFailedReport builds a placeholder
 * FAILURE report for a script without running that parsing.
 */
package in.co.torlevia.report;

import java.util.logging.Logger;

import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.Utils;

public class XMLReport {

	private static final Logger logger = Logger.getLogger(XMLReport.class.getName());

	private String xmlResults;

	private String xmlSummary;

	private String testCaseXmlSummary;

	private String host = null;

	private int port = -1;

	private String reportId = null;

	private int load = -1;

	private Status status;

	private String scriptPath;

	public XMLReport(String xml, String host, int port, String scriptPath, String reportId, int load) {
		xmlResults = xml;
		this.host = host;
		this.port = port;
		this.scriptPath = scriptPath;
		this.reportId = reportId;
		this.load = load;
		createSummaries();
	}

	private XMLReport() {
	}

	/**
	 * The summary and testcase summaries are sliced before xmlResults is rewritten. Status is
	 * SUCCESS only if the summary contains exactly <status>SUCCESS</status>. Every
	 * </testCaseSummary> gains a reportId child.
	 */
	private void createSummaries() {
		xmlSummary = fetchContentWithinWithStartTag("<summary>", "</summary>");
		status = xmlSummary.indexOf("<status>SUCCESS</status>") != -1 ? Status.SUCCESS : Status.FAILURE;
		String newSummaryEnd = getSummarySuffixXML(host, port, reportId, load);
		xmlSummary += newSummaryEnd;

		// The slice stops before the end tag, so the end tag is appended back.
		testCaseXmlSummary = fetchContentWithinWithStartTag("<testCaseSummaries>", "</testCaseSummaries>") + "</testCaseSummaries>";
		testCaseXmlSummary = testCaseXmlSummary.replace("</testCaseSummary>", "<reportId>" + reportId + "</reportId></testCaseSummary>");
		xmlResults = xmlResults.replace("</summary>", newSummaryEnd);
	}

	public String fetchContentWithin(String tag) {
		return fetchContentWithin("<" + tag + ">", "</" + tag + ">");
	}

	/**
	 * Any failure, including a missing tag (null) or non-numeric text, is logged and yields
	 * defaultValue.
	 */
	public int fetchIntContentWithin(String tag, int defaultValue) {
		try {
			return Integer.parseInt(fetchContentWithin(tag));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return defaultValue;
	}

	/**
	 * Returns text from the first start tag up to the first end tag, including the start tag.
	 * Returns null if the start tag is absent. For "<a><b>x</b></a>" with <b> and </b> it returns
	 * "<b>x".
	 */
	public String fetchContentWithinWithStartTag(String startTag, String endTag) {
		int startIx = xmlResults.indexOf(startTag);
		if (startIx == -1) {
			return null;
		}
		int endIx = xmlResults.indexOf(endTag);
		String content = xmlResults.substring(startIx, endIx);
		return content;
	}

	/**
	 * Same search without the start tag: the example above gives "x".
	 */
	public String fetchContentWithin(String startTag, String endTag) {
		int startIx = xmlResults.indexOf(startTag);
		if (startIx == -1) {
			return null;
		}
		int endIx = xmlResults.indexOf(endTag);
		String content = xmlResults.substring(startIx + startTag.length(), endIx);
		return content;
	}

	public static String getSummarySuffixXML(String host, int port, String reportId, int load) {
		StringBuilder sb = new StringBuilder();
		sb.append("<nodeHost>" + host + "</nodeHost>");
		sb.append("<nodePort>" + port + "</nodePort>");
		sb.append("<reportId>" + reportId + "</reportId>");
		sb.append("<load>" + load + "</load>");
		sb.append("</summary>");
		String newSummaryEnd = sb.toString();
		return newSummaryEnd;
	}

	/**
	 * Summary counts and time are zero. testCaseXmlSummary and scriptPath stay null.
	 */
	public static XMLReport getFailedReport(String scriptName, String host, int port, String reportId, int load) {
		XMLReport xmlReport = new XMLReport();
		xmlReport.xmlSummary = "<summary><scriptName>" + scriptName
				+ "</scriptName><steps>0</steps><failures>0</failures><errors>0</errors><status>FAILURE</status><timeTaken>0</timeTaken>" + getSummarySuffixXML(host, port, reportId, load);
		xmlReport.xmlResults = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + xmlReport.xmlSummary + "<steps></steps></result>";
		xmlReport.status = Status.FAILURE;
		return xmlReport;
	}

	public String getSummaryXML() {
		return xmlSummary;
	}

	public String getTestCaseSummaryXML() {
		return testCaseXmlSummary;
	}

	public String getXML() {
		return xmlResults;
	}

	public String getReportId() {
		return reportId;
	}

	public Status getStatus() {
		return status;
	}

	public String getScriptPath() {
		return scriptPath;
	}

}
