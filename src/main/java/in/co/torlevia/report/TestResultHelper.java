/*
 * Builds an XML result document for each script report from the report database and hands it to
 * every report type of a suite for transformation. When testcase-wise reports are enabled, it also
 * cuts that document into one document per testcase. writeTestResults picks which report ids to
 * handle. buildScriptSummaryPageXML assembles the XML from the script, testcase, step and suite
 * tables, wrapping header and footer in marker comments that splitTestcaseWiseForScriptReportXml
 * later cuts on. Screenshot references in each testcase document are recorded in the same
 * transformationData map that every transform call receives.
 */
package in.co.torlevia.report;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.SuiteInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class TestResultHelper {
	private static final Logger logger = Logger.getLogger(TestResultHelper.class.getName());

	/**
	 * One database handle, fetched once at class load and shared by every static method here.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	/*
	 * When a launcher id is given, all script report ids of that launcher are
	 * written except the newest one.
	 */
	public static void writeTestResults(String id, SuiteInfo suiteInfo, boolean isLauncherId,
			ConcurrentHashMap<String, byte[]> transformationData) {

		List<ReportType> reportTypes = suiteInfo.getReportTypes();
		// An empty report type list means nothing would be written, so the database is not queried
		// at all.
		if (reportTypes.size() == 0) {
			return;
		}

		String xmlResults = null;

		List<String> reportIds = new ArrayList<>();

		if (isLauncherId) {
			try {

				// A null list means the query threw and was already logged. If anything in this
				// block throws, the loop below runs over whatever list reportIds holds at that
				// point.
				reportIds = getScriptReportIdFromLauncherId(id);
				if (reportIds == null) {
					return;
				}

				/** Ids are ordered newest first; skip the newest */
				if (reportIds.size() > 0) {
					reportIds.remove(0);
				}
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}

		} else {
			reportIds.add(id);
		}

		// Each report id is handled on its own: an exception for one id is logged and the next id
		// still runs.
		for (String reportId : reportIds) {
			try {
				// Built once per id and reused for every report type.
				xmlResults = buildScriptSummaryPageXML(reportId);
				for (ReportType reportType : reportTypes) {
					if (Configuration.isTestcaseWiseReportsEnabled()) {
						// The split is redone for each report type. Each testcase document is
						// transformed under reportId/testcaseName, e.g. "r1/Login_Test", and the
						// whole-script document is then transformed under reportId alone.
						Map<String, String> testcaseXmlResults = splitTestcaseWiseForScriptReportXml(xmlResults);

						testcaseXmlResults.forEach((key, value) -> {

							reportType.transform(value, reportId + "/" + key, transformationData);

							// Screenshots are registered under the report type's own file path for
							// this report id.
							if (reportType.isInlineTCImages()) {
								copyTestcaseImages(reportType.getFilePath(reportId), value, transformationData);
							}
						});
					}

					reportType.transform(xmlResults, reportId, transformationData);
				}

			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	/**
	 * Finds SCREENSHOT elements, with or without a CDATA wrapper, and resolves each name against
	 * the configured images directory. Only files that exist get an entry, keyed by
	 * imagesDir/images/name. A name listed twice overwrites the same key.
	 */
	private static void copyTestcaseImages(String imagesDir, String testcaseXmlResults,
			ConcurrentHashMap<String, byte[]> transformationData) {
		Pattern pattern = Pattern.compile("<SCREENSHOT>(?:<!\\[CDATA\\[)?([^<>]+)(?:]]>)?</SCREENSHOT>");
		Matcher matcher = pattern.matcher(testcaseXmlResults);

		while (matcher.find()) {
			String imageName = matcher.group(1);
			String imageSrc = Utils.concatPaths(Configuration.getImagesDir(), imageName);
			File image = new File(imageSrc);

			if (image.exists()) {
				String dest = Utils.makePathOSIndependent(imagesDir + "/images/" + imageName);

				/** Stores the source path, prefixed with "(String)", under the destination path */
				transformationData.put(dest, ("(String)" + imageSrc).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Takes the last SCRIPTNAME CDATA value inside the header markers. The report counts as a
	 * scenario only if that name ends in .s.csv, .xls or .xlsx. With no SCRIPTNAME the name stays
	 * empty, so the result is false.
	 */
	private static boolean isScenario(String xml) {
		String headerStartFlag = "<!--__SAHI_HEADER_START__-->";
		String headerEndFlag = "<!--__SAHI_HEADER_END__-->";
		String header = xml.substring(xml.indexOf(headerStartFlag) + headerStartFlag.length(),
				xml.indexOf(headerEndFlag));

		String scriptName = "";

		Pattern scriptNamePattern = Pattern.compile("<SCRIPTNAME><!\\[CDATA\\[(.+)\\]\\]></SCRIPTNAME>");
		Matcher scriptNameMatcher = scriptNamePattern.matcher(header);
		while (scriptNameMatcher.find()) {
			scriptName = scriptNameMatcher.group(1);
		}

		if (!(scriptName.endsWith(".s.csv") || scriptName.endsWith(".xls") || scriptName.endsWith(".xlsx")))
			return false;

		return true;
	}

	/**
	 * Cuts a marked-up script report into one standalone result document per testcase, keyed by
	 * testcase name. Each document keeps the shared header, footer, script start and end tags, and
	 * the steps logged outside any testcase log, plus only that testcase's summary block and its
	 * own log section.
	 */
	private static Map<String, String> splitTestcaseWiseForScriptReportXml(String xml) {
		Map<String, String> testcaseWiseXml = new HashMap<>();

		// scenario or testscript. Both have different xml format
		boolean isReportForScenario = isScenario(xml);

		List<String> testcaseNames = new ArrayList<String>();
		List<String> testcases = new ArrayList<String>();
		List<String> testcaseSteps = new ArrayList<String>();

		String headerStartFlag = "<!--__SAHI_HEADER_START__-->";
		String headerEndFlag = "<!--__SAHI_HEADER_END__-->";

		String footerStartFlag = "<!--__SAHI_FOOTER_START__-->";
		String footerEndFlag = "<!--__SAHI_FOOTER_END__-->";

		String tcStartFlag = "<!--__SAHI_TESTCASE_START__-->";
		String tcEndFlag = "<!--__SAHI_TESTCASE_END__-->";
		// Scenario reports mark each testcase's log with testcase-log markers, other scripts with
		// unit-test markers.
		String tcLogStartFlag = isReportForScenario ? "<!--__SAHI_TESTCASE_LOG_START__-->"
				: "<!--__UNIT_TEST_START__-->";
		String tcLogEndFlag = isReportForScenario ? "<!--__SAHI_TESTCASE_LOG_END__-->" : "<!--__UNIT_TEST_END__-->";

		String scriptStartOpenFlag = "<!--__SAHI_SCRIPT_START_OPEN__-->";
		String scriptStartCloseFlag = "<!--__SAHI_SCRIPT_START_CLOSE__-->";
		String scriptEndOpenFlag = "<!--__SAHI_SCRIPT_END_OPEN__-->";
		String scriptEndCloseFlag = "<!--__SAHI_SCRIPT_END_CLOSE__-->";

		String header = xml.substring(xml.indexOf(headerStartFlag) + headerStartFlag.length(),
				xml.indexOf(headerEndFlag));
		String footer = xml.substring(xml.indexOf(footerStartFlag) + footerStartFlag.length(),
				xml.indexOf(footerEndFlag));

		String scriptStartTag = xml.substring(xml.indexOf(scriptStartOpenFlag) + scriptStartOpenFlag.length(),
				xml.indexOf(scriptStartCloseFlag));
		String scriptEndTag = xml.substring(xml.indexOf(scriptEndOpenFlag) + scriptEndOpenFlag.length(),
				xml.indexOf(scriptEndCloseFlag));
		String outsideStepsStart = "";
		// When a testcase log exists, the shared leading steps stop where the first log begins.
		// Otherwise every step up to the script end is shared.
		if (xml.indexOf(tcLogStartFlag) > 0) {
			outsideStepsStart = xml.substring(xml.indexOf(scriptStartCloseFlag) + scriptStartCloseFlag.length(),
					xml.indexOf(tcLogStartFlag));
		} else {
			outsideStepsStart = xml.substring(xml.indexOf(scriptStartCloseFlag) + scriptStartCloseFlag.length(),
					xml.indexOf(scriptEndOpenFlag));
		}
		String outsideStepsEnd = null;

		int startIndex = 0;
		int tcStart = 0;
		int tcEnd = 0;
		int tcLogStart = 0;
		int tcLogEnd = 0;
		String tcName = "";
		Pattern idPattern = null;
		Matcher idMatcher = null;
		Pattern namePattern = null;
		Matcher nameMatcher = null;

		// Walks the testcase summary blocks in document order, each pass resuming just past the
		// previous end marker. The loop ends only through the break, once no further start or end
		// marker is found.
		while (startIndex != -1) {
			tcStart = xml.indexOf(tcStartFlag, startIndex);
			tcEnd = xml.indexOf(tcEndFlag, startIndex);

			if (tcStart == -1 || tcEnd == -1) {
				break;
			}
			String tcXml = xml.substring(tcStart, tcEnd + tcEndFlag.length());
			testcases.add(tcXml);
			idPattern = Pattern.compile("<ID>\\D+(\\d+)\\D+</ID>");
			idMatcher = idPattern.matcher(tcXml);

			// The name is the bracketed part of TESTCASEREPORTID, with spaces turned into
			// underscores: "...[Login Test]..." gives Login_Test.
			namePattern = Pattern.compile("<TESTCASEREPORTID>.+\\[([^\\[\\]]+)\\].+</TESTCASEREPORTID>");
			nameMatcher = namePattern.matcher(tcXml);

			while (idMatcher.find() && nameMatcher.find()) {
				idMatcher.group(1);
				tcName = nameMatcher.group(1);
				testcaseNames.add(tcName.replace(" ", "_"));
			}

			startIndex = tcEnd + tcEndFlag.length();
		}

		startIndex = 0;
		// Collects each testcase's log section in order. Afterwards startIndex is the end of the
		// last log, or still 0 when there is none.
		while (startIndex != -1) {
			tcLogStart = xml.indexOf(tcLogStartFlag, startIndex);
			tcLogEnd = xml.indexOf(tcLogEndFlag, startIndex);

			if (tcLogStart == -1) {
				break;
			}
			// A testcase that a script error or abort ended has no end step: its log runs up to the
			// script end.
			int tcLogStop = tcLogEnd == -1 ? xml.indexOf(scriptEndOpenFlag) : tcLogEnd + tcLogEndFlag.length();

			String tcLogXml = xml.substring(tcLogStart, tcLogStop);
			testcaseSteps.add(tcLogXml);

			startIndex = tcLogStop;
		}

		// Steps after the last log and before the script end are shared by every testcase. With no
		// logs, the leading part already holds them, so this stays empty.
		if ((startIndex > 0)) {
			outsideStepsEnd = xml.substring(startIndex, xml.indexOf(scriptEndOpenFlag));
		} else {
			outsideStepsEnd = "";
		}

		// Names, summary blocks and log sections are matched by position: the i-th name goes with
		// the i-th block and the i-th log. A repeated name overwrites the earlier map entry.
		for (int i = 0; i < testcaseNames.size(); i++) {
			String key = testcaseNames.get(i);

			String tcXml = testcases.get(i);
			String tcLogXml = testcaseSteps.get(i);

			StringBuilder sb = new StringBuilder();
			sb.append("<result>");
			sb.append(header);
			sb.append("<testCaseSummaries>");
			sb.append(tcXml);
			sb.append("</testCaseSummaries>");
			sb.append("<steps>");
			sb.append(scriptStartTag);
			sb.append(outsideStepsStart);

			sb.append(tcLogXml);

			sb.append(outsideStepsEnd);
			sb.append(scriptEndTag);
			sb.append("</steps>");
			sb.append(footer);
			sb.append("</result>");

			testcaseWiseXml.put(key, sb.toString());
		}

		return testcaseWiseXml;
	}

	/**
	 * Returns the launcher's non-null script report ids, newest first by row id. Returns null if
	 * the query throws; the error is logged.
	 */
	private static List<String> getScriptReportIdFromLauncherId(String id) {
		List<String> reportIds = null;

		String sql = "select scriptReportId from SCRIPTREPORTS where launcherId=" + SQLUtils.sqlString(id)
				+ " and scriptReportId is not null order by id desc";
		try {
			reportIds = reportDB.selectAs1DList(sql);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}

		return reportIds;
	}

	/**
	 * Assembles a result document from four queries: the script's summary row, its testcase
	 * summaries, its steps in timestamp order, and the summary of the suite it belongs to. Only
	 * the header and footer markers are added here. The testcase, log and script markers the split
	 * needs are expected in the fragments selectAsXMLFragment returns when the flag is true.
	 */
	private static String buildScriptSummaryPageXML(String scriptReportId) throws Exception {
		StringBuilder xmlTemp = new StringBuilder();

		String xml = null;
		xmlTemp.append("<result>");

		boolean isTestcaseWiseReportsEnabled = Configuration.isTestcaseWiseReportsEnabled();

		if (Configuration.isTestcaseWiseReportsEnabled()) {
			xmlTemp.append("<!--__SAHI_HEADER_START__-->");
		}
		String summary = reportDB
				.selectAsXMLFragment(
						"select * from SCRIPTREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId),
						"summary", isTestcaseWiseReportsEnabled);
		xmlTemp.append(summary);

		if (Configuration.isTestcaseWiseReportsEnabled()) {
			xmlTemp.append("<!--__SAHI_HEADER_END__-->");
		}

		xmlTemp.append("<testCaseSummaries>");
		String testCases = reportDB.selectAsXMLFragment(
				"select * from TESTCASEREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId),
				"testCaseSummary", isTestcaseWiseReportsEnabled);
		xmlTemp.append(testCases);
		xmlTemp.append("</testCaseSummaries>");

		xmlTemp.append("<steps>");
		String steps = reportDB.selectAsXMLFragment(
				"select * from STEPREPORTS where SCRIPTREPORTID=" + SQLUtils.sqlString(scriptReportId)
						+ " order by MESSAGETIMESTAMP asc",
				"step", isTestcaseWiseReportsEnabled);
		xmlTemp.append(steps);
		xmlTemp.append("</steps>");

		if (Configuration.isTestcaseWiseReportsEnabled()) {
			xmlTemp.append("<!--__SAHI_FOOTER_START__-->");
		}

		String suiteSummary = reportDB.selectAsXMLFragment(
				"select * from SUITEREPORTS where SUITEREPORTID=(SELECT SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID="
						+ SQLUtils.sqlString(scriptReportId) + ")",
				"suiteInfo", isTestcaseWiseReportsEnabled);

		xmlTemp.append(suiteSummary);

		if (Configuration.isTestcaseWiseReportsEnabled()) {
			xmlTemp.append("<!--__SAHI_FOOTER_END__-->");
		}

		xmlTemp.append("</result>");

		xml = xmlTemp.toString();

		return xml;
	}
}
