/*
 * Builds suite, script, test-case, coverage, analysis and reconciled report XML from the report
 * database, hands it to each ReportType of a suite for transformation, and writes the results to
 * disk, mails them or pushes them to a remote report server. Most writers take a shared
 * ConcurrentHashMap from destination path to bytes, which the report types and copy helpers fill.
 * Nothing reaches disk until writeTransformationDataToFile flushes that map; each public ...ToFS
 * wrapper creates a fresh map, fills it and flushes it. Email goes through triggerEmail, which
 * rebuilds the summary XML, fills template placeholders from the SUITEREPORTS row and can attach a
 * zip of the report directory. The remaining methods insert or update script and step rows and run
 * small lookups.
 */
package in.co.torlevia.report;

import static in.co.torlevia.datastore.SQLUtils.sqlNumber;
import static in.co.torlevia.datastore.SQLUtils.sqlString;
import static in.co.torlevia.datastore.SQLUtils.sqlStringFormat;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Arrays.copyOfRange;
import static net.sf.torlevia.util.Utils.concatPaths;
import static net.sf.torlevia.util.Utils.deleteFile;
import static net.sf.torlevia.util.Utils.getMailTo;
import static net.sf.torlevia.util.Utils.isBlankOrNull;
import static net.sf.torlevia.util.Utils.makePathOSIndependent;
import static net.sf.torlevia.util.Utils.readFile;

import in.co.torlevia.command.DBReports;
import in.co.torlevia.command.JSCodeCoverage;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.util.XSLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.ForbiddenException;
import net.sf.torlevia.util.Mailer;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;
import net.sf.torlevia.util.ZipUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportHelper2 {
	private static final Logger logger = Logger.getLogger(ReportHelper2.class.getName());
	/**
	 * Shared database handle from ReportDB.getInstance(), used by every query, insert and update
	 * in this class.
	 */
	private static ReportDB reportDB = ReportDB.getInstance();

	/**
	 * Flushes before returning, so the suite and test-case pages are on disk when it ends;
	 * synchronized on the class, so it never overlaps with the other synchronized statics here.
	 */
	public static synchronized void writeSuiteResultsToFS(SuiteInfo suiteInfo, boolean isDone, String status) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		writeSuiteResults(suiteInfo, isDone, status, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Passes null script and sub-suite filters, so every script and child suite of the suite is
	 * included.
	 */
	public synchronized static void writeSuiteResults(SuiteInfo suiteInfo, boolean isDone, String status,
		ConcurrentHashMap<String, byte[]> transformationData) {
		writeSuiteResults(suiteInfo, isDone, status, null, null, transformationData);
	};

	/**
	 * For each report type, transforms the suite and test-case summary XML and queues screenshot
	 * copies; when the suite is done and email is on, it also mails the report for each report
	 * type whose type is "email". An empty reportTypes list returns at once. Any exception is
	 * logged and swallowed, so callers never see a failure. When scriptReportIds and suiteIds are
	 * given, they narrow both the XML and the images.
	 */
	public synchronized static void writeSuiteResults(SuiteInfo suiteInfo, boolean isDone, String status,
		String scriptReportIds, String suiteIds, ConcurrentHashMap<String, byte[]> transformationData) {
		try {
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			String suiteReportId = suiteInfo.suiteReportId();
			// Both XML strings are built once before the loop and shared by every report type.
			String suiteXML = buildSuiteSummaryPageXMLNew(suiteReportId, scriptReportIds, suiteIds);
			String testcaseXML = ReportHelper.buildTestcaseSummaryPageXMLNew(suiteReportId, scriptReportIds, suiteIds);

			List<String> images = null;
			// With a script filter, only screenshots of those scripts are gathered; otherwise all
			// of the suite's screenshots are.
			if (!Utils.isBlankOrNull(scriptReportIds))
				images = getSuiteImages(suiteReportId, "SCREENSHOT", scriptReportIds);
			else
				images = getSuiteImages(suiteReportId, "SCREENSHOT");

			for (ReportType reportType : reportTypes) {
				reportType.transformSuite(suiteXML, suiteReportId, suiteInfo.suiteName(), transformationData);
				reportType.transformTestcaseSummary(testcaseXML, suiteReportId, suiteInfo.suiteName(), transformationData);
				if (reportType.isCopyImages()) {
					copyImages(reportType.getImagesDir(), images, transformationData);
				}

				if (isDone && suiteInfo.isSendEmail() && "email".equals(reportType.type)) {
					try {
						String emailTrigger = suiteInfo.emailTrigger();
						String emailAttachment = suiteInfo.emailAttachment();
						// A blank trigger list defaults to the four finishing statuses, and a
						// blank attachment list then falls back to the trigger list. Example:
						// status FAILURE, emailTrigger "SUCCESS,FAILURE", blank emailAttachment:
						// the attachment list becomes "SUCCESS,FAILURE", FAILURE matches in both,
						// and the mail goes out with the zip.
						if (Utils.isBlankOrNull(emailTrigger)) {
							emailTrigger = Status.SUCCESS + "," + Status.FAILURE + "," + Status.USER_ABORTED + "," + Status.ABORTED_TIMEOUT;
						}
						if (Utils.isBlankOrNull(emailAttachment)) {
							emailAttachment = emailTrigger;
						}
						// Entries are compared as split, without trimming, so "SUCCESS, FAILURE"
						// yields " FAILURE" with a leading space.
						String[] triggerTypes = emailTrigger.split(",");
						String[] attachementStatusTypes = emailAttachment.split(",");
						// transform code coverage report if exist
						writeJSCodeCoverageReport(suiteInfo, transformationData, false);
						writeSuiteAnalysis(suiteInfo, transformationData);
						writeCommonStylesAndScripts(suiteInfo, transformationData);
						writeTransformationDataToFile(transformationData);

						for (int i = 0; i < triggerTypes.length; i++) {
							if (status.equalsIgnoreCase(triggerTypes[i])) {
								boolean isSendAttachment = false;
								for (int j = 0; j < attachementStatusTypes.length; j++) {
									if (status.equalsIgnoreCase(attachementStatusTypes[j])) {
										isSendAttachment = true;
										break;
									}
								}
								// The send flag is cleared before mailing, so a later call for
								// this suite does not mail again even if this send throws.
								suiteInfo.setIsSendEmailS("false");
								triggerEmail(suiteInfo.suiteReportId(), status, suiteInfo.emailProp(), reportType, isSendAttachment);
								// Stops after the first matching trigger, so each report type
								// sends at most one email per call.
								break;
							}
						}
					} catch (Exception e) {
						logger.warning(Utils.getStackTraceString(e));
					}
				}
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	/**
	 * Queues one TestResultHelper.writeTestResults task per script report of the suite on a fixed
	 * pool sized by the offline-report thread count, and all tasks fill the shared concurrent map.
	 * Scripts whose status is ABORTED_RETRY or FAILED_RETRY are left out.
	 */
	private static void writeScriptReport(final SuiteInfo suiteInfo, String scriptReportIds, final boolean isLauncherId,
		final ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
		final String suiteReportId = suiteInfo.suiteReportId();
		final ArrayList<String> scriptReportIdList = reportDB
			.selectAs1DList("select SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTSTATUS NOT IN ('ABORTED_RETRY', 'FAILED_RETRY') AND SUITEREPORTID="
				+ sqlString(suiteReportId));
		ExecutorService es = Executors.newFixedThreadPool(Configuration.getThreadCountForOfflineReport());
		// Starts at index 1, in the same way that getSuiteImages and getJSErrors drop element 0 of
		// a selectAs1DList result as not being a data value.
		for (int i = 1; i < scriptReportIdList.size(); i++) {
			final String scriptReportId = scriptReportIdList.get(i);
			// A null filter keeps every script; otherwise the id must equal one comma-separated
			// entry exactly, with no trimming.
			if (scriptReportIds == null || asList(scriptReportIds.split(",")).contains(scriptReportId)) {
				es.execute(new Runnable() {
					@Override
					public void run() {
						try {
							TestResultHelper.writeTestResults(scriptReportId, suiteInfo, isLauncherId, transformationData);
						} catch (Exception e) {
							logger.warning(Utils.getStackTraceString(e));
						}
					}
				});
			}
		}
		// shutdown refuses new tasks; the empty loop then spins until every queued task has ended,
		// so the caller flushes a complete map.
		es.shutdown();
		while (!es.isTerminated()) {
		}
	}

	/**
	 * Writes one script's pages into a fresh map and flushes it; unlike the suite writers it is
	 * not synchronized.
	 */
	public static void writeTestResultsToFS(String id, SuiteInfo suiteInfo, boolean isLauncherId) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		TestResultHelper.writeTestResults(id, suiteInfo, isLauncherId, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	public static void writeSuiteAndScriptReportToFS(SuiteInfo suiteInfo) throws Exception {
		writeSuiteAndScriptReportToFS(suiteInfo, null, null);
	}

	/**
	 * Script pages are written with isLauncherId false.
	 */
	public static void writeSuiteAndScriptReportToFS(SuiteInfo suiteInfo, String scriptReportIds, String suiteIds) throws Exception {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		writeSuiteAndScriptReport(suiteInfo, scriptReportIds, suiteIds, false, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	public static void writeSuiteAndScriptReport(SuiteInfo suiteInfo, boolean isLauncherId,
		ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
		ReportHelper2.writeSuiteAndScriptReport(suiteInfo, null, null, isLauncherId, transformationData);
	}

	/**
	 * Suite pages come first, with isDone true and an empty status, then script pages; both go
	 * into the same map, which the caller must flush.
	 */
	public static void writeSuiteAndScriptReport(SuiteInfo suiteInfo, String scriptReportIds, String suiteIds, boolean isLauncherId,
		ConcurrentHashMap<String, byte[]> transformationData) throws Exception {
		writeSuiteResults(suiteInfo, true, "", scriptReportIds, suiteIds, transformationData);
		writeScriptReport(suiteInfo, scriptReportIds, isLauncherId, transformationData);
	}

	/**
	 * Same as writeJSCodeCoverageReport with the flag set to true, so the other coverage transform
	 * and coverage directory are used.
	 */
	public static void writeSahiCodeCoverageReport(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		writeJSCodeCoverageReport(suiteInfo, transformationData, true);
	}

	/**
	 * Does nothing unless coverage reporting is enabled. Builds one coverage summary XML for the
	 * suite and passes it to each report type's coverage transform, chosen by isSahiScript. When a
	 * report type asks for it, adds one HTML page per covered file. Errors are logged, not thrown.
	 */
	public static void writeJSCodeCoverageReport(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData,
		boolean isSahiScript) {
		if (!Configuration.isOfflineReportJsCodeCoverageEnabled())
			return;
		try {
			String suiteReportId = suiteInfo.suiteReportId();
			// Built before the empty check below, so the query runs even when no report type will
			// use it.
			String xmlResults = new JSCodeCoverage(isSahiScript).buildJSCodeCoverageSummaryXML(suiteReportId);
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			for (ReportType reportType : reportTypes) {
				if (isSahiScript) {
					reportType.transformSahiCodeCoverage(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
				}
				else {
					reportType.transformJSCodeCoverage(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
				}
				if (reportType.isCopyCodeCoverage(isSahiScript))
					copyJSCodeCoverageMetadata(reportType, suiteReportId, transformationData, isSahiScript);

			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public static void writeJSCodeCoverageReportToFS(SuiteInfo suiteInfo, boolean isSahiScript) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		ReportHelper2.writeJSCodeCoverageReport(suiteInfo, transformationData, isSahiScript);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * When the setting is disabled or there are no report types, nothing is added; otherwise the
	 * failure summary XML is built once and passed to each report type.
	 */
	public static void writeSuiteAnalysis(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		if (!Configuration.isOfflineReportSuiteAnalysisEnabled())
			return;
		try {
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			String suiteReportId = suiteInfo.suiteReportId();
			String xmlResults = ReportHelper.buildFailureSummaryPageXML(suiteReportId);
			for (ReportType reportType : reportTypes) {
				reportType.transformSuiteAnalysis(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public static void writeSuiteAnalysisToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		writeSuiteAnalysis(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Uses the same enable setting and the same failure summary XML as writeSuiteAnalysis; only
	 * the transform called differs.
	 */
	public static void writeNodeAnalysis(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		if (!Configuration.isOfflineReportSuiteAnalysisEnabled())
			return;
		try {
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			String suiteReportId = suiteInfo.suiteReportId();
			String xmlResults = ReportHelper.buildFailureSummaryPageXML(suiteReportId);
			for (ReportType reportType : reportTypes) {
				reportType.transformNodeAnalysis(xmlResults, suiteReportId, suiteInfo.suiteName(), transformationData);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public static void writeNodeAnalysisToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		writeNodeAnalysis(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * For each report type whose JavaScript or CSS is not inlined, queues the shared files under
	 * that report's log directory: common.js from the config tree, and common.css, styles.css and
	 * script_report.css from the config and htdocs trees. Files are read as strings and encoded
	 * with the platform default charset. Unlike most writers here, this method has no try/catch.
	 */
	public static void writeCommonStylesAndScripts(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		List<ReportType> reportTypes = suiteInfo.getReportTypes();
		if (reportTypes.isEmpty())
			return;
		for (ReportType reportType : reportTypes) {
			String logDir = reportType.logDir;
			if (!reportType.isInlineJSCode()) {
				String commonJs = Utils.readFileAsString(makePathOSIndependent(concatPaths(Configuration.getConfigPath(),
					"reports/html/common.js")));
				transformationData.put(makePathOSIndependent(concatPaths(logDir, "common.js")), commonJs.getBytes());
			}
			if (!reportType.isInlineCSSCode()) {
				String commonCss = Utils.readFileAsString(makePathOSIndependent(concatPaths(Configuration.getConfigPath(),
					"reports/html/common.css")));
				String reportsStyles = Utils.readFileAsString(makePathOSIndependent(concatPaths(Configuration.getHtdocsRoot(),
					"spr/css/reports_styles.css")));
				String scriptReportStyles = Utils.readFileAsString(makePathOSIndependent(concatPaths(Configuration.getHtdocsRoot(),
					"spr/css/script_report_styles.css")));
				transformationData.put(makePathOSIndependent(concatPaths(logDir, "common.css")), commonCss.getBytes());
				transformationData.put(makePathOSIndependent(concatPaths(logDir, "styles.css")), reportsStyles.getBytes());
				transformationData.put(makePathOSIndependent(concatPaths(logDir, "script_report.css")), scriptReportStyles.getBytes());
			}
		}
	}

	public static void writeCommonStylesAndScriptsToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		writeCommonStylesAndScripts(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * writes transformationData to files at filePath.
	 * if entry has "(String)" at start then the rest is a source file path whose content is read and written
	 * else the content itself is written
	 * 
	 * @param transformationData
	 */
	protected static void writeTransformationDataToFile(ConcurrentHashMap<String, byte[]> transformationData) {
		// Keys are destination paths. A value that begins with the marker "(String)" holds a
		// source file path, and that file's bytes are written; any other value is written as is.
		// Example: the value "(String)/img/a.png" reads /img/a.png and writes its bytes at the key
		// path.
		for (Entry<String, byte[]> entry : transformationData.entrySet()) {
			String filePath = entry.getKey();
			byte[] content = entry.getValue();
			byte[] prefix = "(String)".getBytes(UTF_8);
			// copyOfRange pads with zero bytes when the content is shorter than the marker, so
			// short content never matches and is written unchanged.
			String dataStr = new String(copyOfRange(content, 0, prefix.length), UTF_8);
			if (dataStr.equals("(String)")) {
				dataStr = new String(copyOfRange(content, prefix.length, content.length), UTF_8);
				content = Utils.readFile(dataStr);
			}
			Utils.writeFile(content, filePath, true);
		}
	}

	/**
	 * Writes one page per file hash, named hash + ".html", in the report type's coverage
	 * directory. When there is no coverage data, the directory is not created. The directory is
	 * created at once, while the pages wait for the flush.
	 */
	private static void copyJSCodeCoverageMetadata(ReportType reportType, String suiteReportId,
		ConcurrentHashMap<String, byte[]> transformationData, boolean isSahiScript) {
		JSCodeCoverage jsCodeCoverage = new JSCodeCoverage(isSahiScript);
		Map<String, Map<String, Object>> codeCoverageData = jsCodeCoverage.getCodeCoverageData(suiteReportId);
		if (codeCoverageData.size() == 0)
			return;
		Set<String> keySet = codeCoverageData.keySet();
		String jsCodeCoverageDir = reportType.getCodeCoverageDir(isSahiScript);
		Utils.createDirectory(jsCodeCoverageDir);
		for (String fileHash : keySet) {
			String jsReport = jsCodeCoverage.buildJSReport(fileHash);
			transformationData.put(makePathOSIndependent(concatPaths(jsCodeCoverageDir, fileHash + ".html")), jsReport.getBytes());
		}
	}

	/**
	 * Builds the reconciled summary from every SCRIPTREPORTS id of the suite (unlike
	 * writeScriptReport, with no retry filter), then lets each report type transform it. Errors
	 * are logged.
	 */
	public static void writeReconciledReport(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		try {
			String suiteReportId = suiteInfo.suiteReportId();
			ArrayList<ArrayList<String>> result = reportDB.selectAs2DList("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID="
				+ sqlString(suiteReportId));
			String xml = new DBReports().buildReconciledSummaryPageXML(result, suiteReportId);
			writeReconciledReport(suiteInfo, xml, transformationData);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	};

	public static void writeReconciledReportToFS(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		ReportHelper2.writeReconciledReport(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	private static void writeReconciledReport(SuiteInfo suiteInfo, String xml,
		ConcurrentHashMap<String, byte[]> transformationData) {
		List<ReportType> reportTypes = suiteInfo.getReportTypes();
		if (reportTypes.size() == 0)
			return;
		for (ReportType reportType : reportTypes) {
			reportType.transformReconciled(xml, transformationData);
		}
	};

	/**
	 * Runs only when auto sync is enabled, the suite is done and its name does not match the
	 * ignore pattern; String.matches needs the pattern to match the whole name. The steps are:
	 * check the host, port and machine name; fetch the remote version; check database
	 * compatibility; post the suite's XML; and on "SUCCESS", push images, artifacts and coverage
	 * data. Progress and the final status go to standard output.
	 */
	public static synchronized void autoSyncSuiteReport(SuiteInfo suiteInfo, boolean isDone, String status) {
		boolean isAutoSyncDbEnabled = Configuration.isAutoSyncDBEnable();
		if (!isAutoSyncDbEnabled)
			return;
		String syncStatus = "";
		String suiteFileName = suiteInfo.suiteName();
		String ignorePattern = Configuration.getAutoSyncIgnoreTestPattern();
		if (isDone && !suiteFileName.matches(ignorePattern)) {
			String suiteReportId = suiteInfo.suiteReportId();
			DBReports dbReports = new DBReports();
			String host = Configuration.getAutoSyncDBHost();
			String port = Configuration.getAutoSyncDBPort();
			String machineName = Configuration.getAutoSyncDBMachineName();
			boolean getSteps = Configuration.isAutoSyncStepsEnabled();
			boolean syncImages = Configuration.isAutoSyncImagesEnabled();
			String imagesPerBatch = Configuration.getAutoSyncDBNumberOfImagesPerBatch();
			boolean syncArtifacts = Configuration.isAutoSyncArtifactsEnabled();
			String artifactsPerBatch = Configuration.getAutoSyncDBNumberOfArtifactsPerBatch();

			if ("".equals(host) || "".equals(port)) {
				System.out.println("alert : please specify host and port in sync_db.property file.");
				return;
			}
			if ("".equals(machineName)) {
				System.out.println("alert : please specify your machineName in sync_db.property file.");
				return;
			}

			// Check host and dest schema match
			String URLforSahiVersion = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_getVersion";
			String hostSahiVersion = null;
			String failureMessage = "You are not allowed to Sync logs. Please allow your ip at " + host + ":" + port
				+ " machine's sahi report profile";
			try {
				// A ForbiddenException means the remote side refused this machine; that and any
				// other error both end the sync with FAILURE.
				hostSahiVersion = new String(Utils.readURLThrowException(URLforSahiVersion, true));
			} catch (ForbiddenException fe) {
				syncStatus = "FAILURE";
				System.out.println(failureMessage);
				System.out.println("Auto Sync Status:" + syncStatus);
				return;
			} catch (Exception e1) {
				syncStatus = "FAILURE";
				logger.warning(Utils.getStackTraceString(e1));
				System.out.println("Auto Sync Status:" + syncStatus);
				return;
			}
			boolean isHostDBCompatible = DBReports.isDatabaseCompatible(hostSahiVersion);
			if (!isHostDBCompatible) {
				System.out.println("alert:The databases you are trying to sync are not compitable with each other.");
				return;
			}

			// The suite id is passed already wrapped in single quotes.
			String result = dbReports.getXMLReportsFromDB("'" + suiteReportId + "'", getSteps, false, isHostDBCompatible);
			// Syncing to this same server is refused: a loopback address, or localhost with this
			// server's own port, only prints an alert, and syncStatus stays empty in the final
			// line. An empty result also leaves it empty.
			if (Utils.isLocalhostIPAddress(host) || (Utils.isLocalhost(host) && port.equals(Configuration.getPort() + ""))) {
				System.out
					.println("alert: Ip Address and Port number given in syncdb.autosync.host, syncdb.autosync.port in sync_db.property file is of the same machine and port. Please give different machine IP Address or Port name.");
			}
			else if (!"".equals(result)) {
				// The image settings are sent under two pairs of parameter names, carrying the
				// same values.
				String URL = "http://" + host + ":" + port + "/_s_/dyn/pro/DBReports_addReportsToDB?machineName="
					+ machineName + "&syncImages=" + syncImages + "&imagesPerBatch=" + imagesPerBatch + "&syncScreenshot="
					+ syncImages + "&noOfImgs=" + imagesPerBatch + "&syncArtifacts=" + syncArtifacts + "&artifactsPerBatch="
					+ artifactsPerBatch + "&machinePort=" + Configuration.getPort();
				try {
					syncStatus = new String(Utils.readURLThrowException(URL, "POST", result));
					// The extra transfers run only after the remote side accepts the reports; if
					// any of them throws, the status becomes FAILURE.
					if (syncStatus.equalsIgnoreCase("SUCCESS")) {
						if (syncImages)
							dbReports.syncImages(host + ":" + port, "'" + suiteReportId + "'", imagesPerBatch);
						if (syncArtifacts)
							dbReports.syncArtifacts(host + ":" + port, "'" + suiteReportId + "'", artifactsPerBatch);
						dbReports.syncJSCodeCoverageData(host + ":" + port, new String[] { suiteReportId });
					}
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
					syncStatus = "FAILURE";
				}
			}
			System.out.println("Auto Sync Status:" + syncStatus);
		}
	}

	/**
	 * emailProperties is properties text loaded with Properties.load; when an encrypted password
	 * is present, it is decrypted with the configured salt into mail.password. The body comes from
	 * the email template transformed with the suite summary XML, after which its placeholders are
	 * filled. The subject is either built from the summary or taken from the template. The zip is
	 * attached only when reportType is given and isSendAttachment is true.
	 */
	private synchronized static void triggerEmail(String suiteReportId, String status, String emailProperties,
		ReportType reportType, boolean isSendAttachment) throws IOException, ClassNotFoundException, SQLException,
		FileNotFoundException, AddressException, MessagingException, Exception {
		DBReports dbReports = new DBReports();
		Properties emailProp = new Properties();
		emailProp.load(new StringReader(emailProperties));
		String encryptedPassword = emailProp.getProperty("mail.encrypted.password");
		if (!Utils.isBlankOrNull(encryptedPassword)) {
			String password = Utils.decrypt(encryptedPassword, Configuration.getSaltForPasswordEncryption());
			emailProp.setProperty("mail.password", password);
		}

		Mailer mailer = new Mailer(emailProp);

		String xml = ReportHelper.buildSuiteSummaryPageXMLNew(suiteReportId, true);

		Document document = null;
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			document = documentBuilder.parse(is);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}

		Element root = document.getDocumentElement();

		// A null status, as passed by the sync email thread, is read from the SUITESTATUS element.
		if (status == null)
			status = getTextValue(root, "SUITESTATUS");

		String suiteName = getTextValue(root, "SUITENAME");
		String browserType = getTextValue(root, "BROWSERTYPE");

		String emailTemplateFilePath = Configuration.getEmailTemplateFilePath();
		String body = dbReports.getTransformedResponseAsString(xml, emailTemplateFilePath, false, null, null);
		String customDate = XSLUtils.humanTime(getTextValue(root, "STARTTIME"));
		// Default subject, for example "FAILURE [B] [start time] - nightly" for browser B and
		// suite nightly.
		String subject = status + " [" + browserType + "] [" + customDate + "] - " + suiteName;
		String template = new String(readFile(emailTemplateFilePath));
		// Index 1 is the template's second line. If the text before its first colon contains
		// SUBJECT in any case, that line supplies the subject: placeholders are substituted,
		// comment markers are removed, and everything after the first colon is kept. Example:
		// "<!--Subject:Nightly run-->" gives "Nightly run". A one-line template throws here.
		String templateFirstLine = template.split("\n")[1];
		boolean isSubjectProvidedInTemplate = false;
		String[] firstLineArr = templateFirstLine.split(":");
		if (firstLineArr[0].toUpperCase().indexOf("SUBJECT") != -1) {
			isSubjectProvidedInTemplate = true;
		}
		if (isSubjectProvidedInTemplate) {
			String str = modifySubject(templateFirstLine, suiteReportId, status);
			str = str.replaceAll("<!--", "").replaceAll("-->", "");
			subject = str.substring(str.indexOf(":") + 1);
		}
		body = setPropertiesInEmailXSL(body, suiteReportId);
		mailer.setBody(body);

		String zipFile = "";
		// Zips the whole log directory into suiteName.zip, passing a pattern that matches names
		// ending in .zip. The zip is attached only when attachments are enabled and the size limit
		// is 0 (no limit) or at least the zip's length. Example: with a limit of 5000000 and a
		// 6000000-byte zip, the zip is built but not attached.
		if (reportType != null && isSendAttachment) {
			ZipUtils zu = new ZipUtils();
			zipFile = concatPaths(reportType.logDir, suiteName + ".zip");
			zu.zip(reportType.logDir, ".*([.]zip)$", zipFile);
			File zipFileObj = new File(zipFile);
			if (Configuration.isSendAttachment()
				&& (Configuration.sendAttachmentAllowedSize() == 0 || zipFileObj.length() <= Configuration
					.sendAttachmentAllowedSize())) {
				mailer.addAttachment(suiteName + ".zip", zipFile);
			}
		}
		mailer.setSubject(subject, !isSubjectProvidedInTemplate);
		mailer.send();
		// The zip is deleted after sending, whether or not it was attached.
		if (!zipFile.equals("")) {
			deleteFile(zipFile);
		}
	}

	/**
	 * Fills placeholders in the subject line from the suite's SUITEREPORTS row. Each child element
	 * becomes a map entry from tag name to trimmed text, with the literal text "null" turned into
	 * empty. Each "key=value" line of SUITEINFO is added as SUITEINFO_ plus the upper-cased key.
	 * Returns null when the row XML cannot be parsed.
	 */
	private static String modifySubject(String subject, String suiteReportId, String status) throws Exception {
		String suiteSummary = "";
		suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID="
			+ sqlString(suiteReportId), "ROOT");

		// Parse suite Summary
		Document document = null;
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(suiteSummary.getBytes("UTF-8"));
			document = documentBuilder.parse(is);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}

		HashMap<String, String> suiteSummaryMap = new HashMap<String, String>();

		Element root = document.getDocumentElement();

		NodeList nodeList = root.getChildNodes();
		int nodeListLength = nodeList.getLength();
		for (int i = 0; i < nodeListLength; i++) {
			// Each child node is cast to Element, so the fragment must contain only element
			// children, with no text between them.
			Element el = (Element) nodeList.item(i);
			String nodeName = el.getTagName();
			String nodeVal = el.getTextContent();
			if (nodeVal == null || nodeVal.equalsIgnoreCase("null"))
				nodeVal = "";
			suiteSummaryMap.put(nodeName, nodeVal.trim());
		}

		// Parse suite info
		String suiteInfo = getTextValue(root, "SUITEINFO");
		String[] suiteInfoArray = suiteInfo.split("\n");
		String[] suiteInfoNods;
		for (int i = 0; i < suiteInfoArray.length; i++) {
			// Only the part between the first and second '=' is kept as the value, untrimmed: "env
			// = qa=1" yields key SUITEINFO_ENV and value " qa".
			suiteInfoNods = suiteInfoArray[i].split("=");
			if (suiteInfoNods.length >= 2) {
				suiteSummaryMap.put("SUITEINFO_" + suiteInfoNods[0].trim().toUpperCase(), suiteInfoNods[1]);
			}
		}

		if (status == null)
			status = getTextValue(root, "SUITESTATUS");

		String modified = setEmailTemplatePropertiesToSuiteInfo(suiteReportId, status, subject, suiteSummaryMap);

		return modified;
	}

	private static String getTextValue(Element ele, String tagName) {
		return XMLUtils.getTextValue(ele, tagName);
	}

	/**
	 * Fills HOST, PORT, FAILEDSCRIPT and VERSION in the transformed email body.
	 */
	private static String setPropertiesInEmailXSL(String template, String suiteReportId) {
		Properties p = new Properties();
		p.setProperty("HOST", Configuration.getCentralDBNetworkHost());
		p.setProperty("PORT", Configuration.getCentralDBNetworkPort());
		p.setProperty("FAILEDSCRIPT", getFailedScripts(suiteReportId));
		p.setProperty("VERSION", Configuration.getVersion());
		String modified = Utils.substitute(template, p);
		return modified;
	}

	/**
	 * Returns the relative paths of the suite's scripts with status FAILURE, joined by ", ". A
	 * query error is logged and leaves an empty wrapper, which yields an empty string. Example:
	 * the loop builds "a.js, b.js, ", which becomes "a.js, b.js".
	 */
	private static String getFailedScripts(String suiteReportId) {
		String failedScripts = "<failedScripts>";
		try {
			failedScripts += reportDB.selectAsXMLFragment("select SCRIPTRELPATH from SCRIPTREPORTS where SUITEREPORTID="
				+ sqlString(suiteReportId) + " AND SCRIPTSTATUS='FAILURE'", null);
		} catch (ClassNotFoundException e1) {
			logger.warning(Utils.getStackTraceString(e1));
		} catch (SQLException e1) {
			logger.warning(Utils.getStackTraceString(e1));
		}
		failedScripts += "</failedScripts>";
		// Parse failed scripts
		Document document = null;
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(failedScripts.getBytes("UTF-8"));
			document = documentBuilder.parse(is);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		Element failedSRoot = document.getDocumentElement();
		NodeList failedSNodeList = failedSRoot.getChildNodes();
		int failedSLength = failedSNodeList.getLength();
		String failedScriptStr = "";
		for (int i = 0; i < failedSLength; i++) {
			Element el = (Element) failedSNodeList.item(i);
			String nodeVal = el.getTextContent();
			if (nodeVal == null || nodeVal.equalsIgnoreCase("null"))
				nodeVal = "";
			failedScriptStr += nodeVal + ", ";
		}
		// lastIndexOf(',') drops the final comma and the space after it.
		if (failedScriptStr.indexOf(',') != -1) {
			failedScriptStr = failedScriptStr.substring(0, failedScriptStr.lastIndexOf(','));
		}

		return failedScriptStr;
	}

	/**
	 * Copies every summary map entry into the properties, then overrides same-named keys with
	 * derived values before substituting them into the template. STARTTIME, ENDTIME and the six
	 * count keys must be present in the map, because their values are dereferenced without a null
	 * check.
	 */
	private static String setEmailTemplatePropertiesToSuiteInfo(String suiteReportId, String status, String template,
		HashMap<String, String> suiteSummaryMap) {
		Properties p = new Properties();
		for (String key : suiteSummaryMap.keySet()) {
			p.setProperty(key, suiteSummaryMap.get(key));
		}
		p.setProperty("VERSION", Configuration.getVersion());

		// Only an exact "FAILURE" is shown in red; every other status, including the aborted ones,
		// is shown in green.
		if ("FAILURE".equals(status)) {
			String statusFailure = "<span style='color:red'>" + "FAILURE" + "</span>";
			p.setProperty("HTMLSTATUS", statusFailure);
		}
		else {
			String statusSuccess = "<span style='color:green'>" + status + "</span>";
			p.setProperty("HTMLSTATUS", statusSuccess);
		}
		p.setProperty("STATUS", status);

		int i = 0;

		// Fractional seconds are cut at the first dot: "10:15:30.123" becomes "10:15:30".
		String startTime = suiteSummaryMap.get("STARTTIME");
		if ((i = startTime.indexOf(".")) != -1) {
			startTime = startTime.substring(0, i);
		}
		p.setProperty("STARTTIME", startTime);

		String endTime = suiteSummaryMap.get("ENDTIME");
		if ((i = endTime.indexOf(".")) != -1) {
			endTime = endTime.substring(0, i);
		}
		p.setProperty("ENDTIME", endTime);

		String timeTaken = suiteSummaryMap.get("TIMETAKEN");
		try {
			p.setProperty("TIMETAKEN", XSLUtils.prettyTimeMoreThan24Hours(timeTaken));
		} catch (Exception e) {
			p.setProperty("TIMETAKEN", "");
		}

		// An empty count becomes "0", so the percentage parsing below still succeeds.
		String totalScripts = suiteSummaryMap.get("TOTALCOUNT").equals("") ? "0" : suiteSummaryMap.get("TOTALCOUNT");
		p.setProperty("TOTALCOUNT", totalScripts);

		String scriptsPassed = suiteSummaryMap.get("PASSEDCOUNT").equals("") ? "0" : suiteSummaryMap.get("PASSEDCOUNT");
		p.setProperty("PASSEDCOUNT", scriptsPassed);

		String scriptsFailed = suiteSummaryMap.get("FAILEDCOUNT").equals("") ? "0" : suiteSummaryMap.get("FAILEDCOUNT");
		p.setProperty("FAILEDCOUNT", scriptsFailed);

		String tcCount = suiteSummaryMap.get("TCCOUNT").equals("") ? "0" : suiteSummaryMap.get("TCCOUNT");
		p.setProperty("TCCOUNT", tcCount);

		String tcPass = suiteSummaryMap.get("TCPASSED").equals("") ? "0" : suiteSummaryMap.get("TCPASSED");
		p.setProperty("TCPASSED", tcPass);

		String tcFail = suiteSummaryMap.get("TCFAILED").equals("") ? "0" : suiteSummaryMap.get("TCFAILED");
		p.setProperty("TCFAILED", tcFail);

		try {
			// Example: 7 passed of 9 gives 77.777…, times 100 rounds to 7778, divided by 100 gives
			// 77.78. A zero total gives 0.0, and unparsable counts set both percentages to 0.0.
			double scriptPassedPercentage = Double.parseDouble(totalScripts) == 0 ? 0.0 : (Double.parseDouble(scriptsPassed) / Double.parseDouble(totalScripts)) * 100;
			scriptPassedPercentage = (double) Math.round(scriptPassedPercentage * 100) / 100;
			p.setProperty("SCRIPTPERCENTAGE", String.valueOf(scriptPassedPercentage));

			double testcasePassedPercentage = Double.parseDouble(tcCount) == 0 ? 0.0 : (Double.parseDouble(tcPass) / Double.parseDouble(tcCount)) * 100;
			testcasePassedPercentage = (double) Math.round(testcasePassedPercentage * 100) / 100;
			p.setProperty("TESTCASEPERCENTAGE", String.valueOf(testcasePassedPercentage));
		} catch (Exception e) {
			p.setProperty("SCRIPTPERCENTAGE", "0.0");
			p.setProperty("TESTCASEPERCENTAGE", "0.0");
		}

		p.setProperty("HOST", Configuration.getCentralDBNetworkHost());
		p.setProperty("PORT", Configuration.getCentralDBNetworkPort());

		// LOGURL points at the suite report list view on the central database host and port.
		String url = "http://" + Configuration.getCentralDBNetworkHost() + ":" + Configuration.getCentralDBNetworkPort()
			+ "/_s_/dyn/pro/DBReports_suiteReport?id=" + suiteReportId + "&o=list";
		p.setProperty("LOGURL", url);
		String modified = Utils.substitute(template, p);
		return modified;
	}

	/**
	 * Uses the single suite id both as the target and as the id list.
	 */
	public static String buildSuiteSummaryPageXML(String suiteReportId) throws Exception {
		return buildSuiteSummaryPageXML(suiteReportId, suiteReportId, null);
	}

	/**
	 * Older layout: one <suite> element wraps a <suiteSummary> with nodes for each id in allIds,
	 * then one script summary block covering all the ids, then test cases for suiteReportId only.
	 * scriptReportIds narrows both the scripts and the test cases through the same unqualified
	 * SCRIPTREPORTID clause.
	 */
	public static String buildSuiteSummaryPageXML(String suiteReportId, String allIds, String scriptReportIds) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("<suite>");
		String[] ids = allIds.split(",");
		for (String id : ids) {
			sb.append("<suiteSummary>");
			String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID="
				+ sqlString(id), null);
			sb.append(suiteSummary);
			sb.append("<nodes>");
			String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID="
				+ sqlString(id), "node");
			sb.append(nodeSummaries);
			sb.append("</nodes>");
			sb.append("</suiteSummary>");
		}
		sb.append("<scriptSummaries>");
		String scriptReportIdsClause = "";
		if (!isBlankOrNull(scriptReportIds)) {
			scriptReportIdsClause = " and SCRIPTREPORTID in (" + sqlStringList(scriptReportIds) + ")";
		}

		String scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in ("
			+ sqlStringList(allIds) + ")" + scriptReportIdsClause + " order by scriptName, suiteReportId asc",
			"summary");

		// Screenshot, artifact and output details are merged into the script summary XML before it
		// is appended.
		scriptSummaries = addScreenshotArtifactAndOutput(allIds, scriptSummaries);
		sb.append(scriptSummaries);
		sb.append("</scriptSummaries>");

		sb.append("<testCaseSummaries>");
		String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID="
			+ sqlString(suiteReportId) + scriptReportIdsClause, "testCaseSummary");
		sb.append(testCases);
		sb.append("</testCaseSummaries>");

		sb.append("</suite>");
		String xml = sb.toString();
		return xml;
	}

	/**
	 * Builds <suites> with one <suite> per comma-separated id, containing the summary and nodes,
	 * the script summaries, nested child suites and test cases. Ids from the old layout query
	 * SCRIPTREPORTS by SUITEREPORTID. Other ids query by SUITEID, either plainly in optimized view
	 * or joined with SUITEREPORTS to add SUITENAME and SUITEINFO. Optimized view also skips the
	 * screenshot merge and the test cases.
	 */
	public static String buildSuiteSummaryPageXMLNew(String suiteReportIds, String scriptReportIds, String subSuiteIds)
		throws Exception {
		StringBuilder sb = new StringBuilder();
		String[] suiteReportIdArr = suiteReportIds.split(",");
		sb.append("<suites>");

		for (int i = 0; i < suiteReportIdArr.length; i++) {
			String suiteReportId = suiteReportIdArr[i];
			sb.append("<suite>");
			sb.append("<suiteSummary>");
			String suiteSummary = reportDB.selectAsXMLFragment("select * from SUITEREPORTS where SUITEREPORTID="
				+ sqlString(suiteReportId), null);
			sb.append(suiteSummary);
			sb.append("<nodes>");
			String nodeSummaries = reportDB.selectAsXMLFragment("select * from NODEREPORTS where SUITEREPORTID="
				+ sqlString(suiteReportId), "node");
			sb.append(nodeSummaries);
			sb.append("</nodes>");
			sb.append("</suiteSummary>");

			boolean isFromOldDB = isFromOldDB(suiteReportId);

			String scriptSummaries = "";
			String scriptReportIdsClause = "";
			if (!isBlankOrNull(scriptReportIds)) {
				scriptReportIdsClause = " and SCRIPTREPORTS.SCRIPTREPORTID in (" + sqlStringList(scriptReportIds) + ")";
			}
			if (isFromOldDB) {
				scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SUITEREPORTID in ("
					+ sqlString(suiteReportId) + ")" + scriptReportIdsClause + " order by STARTTIME, SCRIPTNAME, SUITEREPORTID asc",
					"summary");
			}
			else {
				if (Configuration.isReportOptimizedViewEnabled()) {
					scriptSummaries = reportDB.selectAsXMLFragment("select * from SCRIPTREPORTS where SCRIPTREPORTS.SUITEID in ("
						+ sqlString(suiteReportId) + ")" + scriptReportIdsClause, "summary");

				}
				else {
					String nullOrder = "";
					String summarySql = "select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in ("
						+ sqlString(suiteReportId) + ")" + scriptReportIdsClause + " order by SCRIPTREPORTS.STARTTIME";
					// On Oracle and PostgreSQL, NULLS FIRST is appended right after STARTTIME, so
					// scripts without a start time sort first; it applies only to that sort key.
					if (Configuration.isOracle() || Configuration.isPostgresql()) {
						nullOrder = " NULLS FIRST";
					}
					summarySql += nullOrder + ", SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc";
					scriptSummaries = reportDB.selectAsXMLFragment(summarySql, "summary");
				}

			}
			sb.append("<scriptSummaries>");

			if (!Configuration.isReportOptimizedViewEnabled()) {
				scriptSummaries = addScreenshotArtifactAndOutput(suiteReportId, scriptSummaries);
			}
			sb.append(scriptSummaries);
			sb.append("</scriptSummaries>");

			// Child suites are nested only for ids that are not from the old layout.
			if (!isFromOldDB) {
				recursivelyAddSuiteInfo(suiteReportId, scriptReportIds, subSuiteIds, sb);
			}

			if (!Configuration.isReportOptimizedViewEnabled()) {
				sb.append("<testCaseSummaries>");
				String testCases = reportDB.selectAsXMLFragment("select * from TESTCASEREPORTS where SUITEREPORTID="
					+ sqlString(suiteReportId), "testCaseSummary");
				sb.append(testCases);
				sb.append("</testCaseSummaries>");
			}

			sb.append("</suite>");
		}
		sb.append("</suites>");
		String xml = sb.toString();
		return xml;
	}

	/**
	 * Works depth-first: for each SUITEREPORTS row whose PARENTSUITEID is this id, it opens a
	 * nested <suite> with that suite's summary and scripts and recurses before closing it, so
	 * grandchildren nest inside children. Child suites get no node or test-case blocks. A null
	 * subSuiteIds keeps every child; otherwise the filter is a String.contains test on the raw
	 * string, so id "12" is kept when the list is "123".
	 */
	private static void recursivelyAddSuiteInfo(String suiteReportId, String scriptReportIds, String subSuiteIds, StringBuilder sb)
		throws Exception {
		ArrayList<LinkedHashMap<String, String>> subSuitesInfo = reportDB
			.selectAsMapList("select * from SUITEREPORTS where PARENTSUITEID=" + sqlString(suiteReportId));
		for (LinkedHashMap<String, String> rows : subSuitesInfo) {
			if (subSuiteIds != null) {
				if (!subSuiteIds.contains(rows.get(ReportDB.formatColumnName("SUITEREPORTID")))) {
					continue;
				}
			}
			sb.append("<suite>");
			sb.append("<suiteSummary>");
			String suiteSummary = reportDB.selectAsXMLFragment(
				"select * from SUITEREPORTS where SUITEREPORTID=" + sqlString(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))), null);
			sb.append(suiteSummary);
			sb.append("</suiteSummary>");

			sb.append("<scriptSummaries>");
			String scriptReportIdsClause = "";
			if (!isBlankOrNull(scriptReportIds)) {
				scriptReportIdsClause = " and SCRIPTREPORTS.SCRIPTREPORTID in (" + sqlStringList(scriptReportIds) + ")";
			}
			String scriptSummaries = reportDB
				.selectAsXMLFragment(
					"select SCRIPTREPORTS.*, SUITEREPORTS.SUITENAME, SUITEREPORTS.SUITEINFO from SCRIPTREPORTS LEFT JOIN SUITEREPORTS on SCRIPTREPORTS.SUITEID=SUITEREPORTS.SUITEREPORTID where SCRIPTREPORTS.SUITEID in ("
						+ sqlString(rows.get(ReportDB.formatColumnName("SUITEREPORTID"))) + ")" + scriptReportIdsClause
						+ " order by SCRIPTREPORTS.STARTTIME, SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc", "summary");
			sb.append(scriptSummaries);
			sb.append("</scriptSummaries>");
			recursivelyAddSuiteInfo(rows.get(ReportDB.formatColumnName("SUITEREPORTID")), scriptReportIds, subSuiteIds, sb);
			sb.append("</suite>");
		}

	}

	/**
	 * Returns true only when the list has exactly one element. Since element 0 of selectAs1DList
	 * results is dropped as non-data elsewhere in this class, that means no script row of the
	 * suite has a SUITEID.
	 */
	private static boolean isFromOldDB(String suiteReportId) throws Exception {
		ArrayList<String> listSuiteIds = reportDB.selectAs1DList("select SUITEID FROM SCRIPTREPORTS WHERE SUITEREPORTID="
			+ sqlString(suiteReportId) + " and SUITEID IS NOT NULL");
		if (listSuiteIds.size() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Loads every step with a non-empty screenshot for the scripts of the given suites, ordered
	 * like the script summaries, and StepReportInfo merges them into the summary XML. Each comma
	 * in allIds is rewritten as ',' before sqlString is applied.
	 */
	protected static String addScreenshotArtifactAndOutput(String allIds, String scriptSummaries) throws Exception {
		boolean isPostgres = Configuration.getDBType().equals("postgresql");
		String sql = "select SCRIPTREPORTS.SCRIPTREPORTID \"SCRIPTREPORTID\",STEPREPORTS.SCREENSHOT \"SCREENSHOT\", STEPREPORTS.MESSAGETYPE \"MESSAGETYPE\" from SCRIPTREPORTS LEFT JOIN STEPREPORTS ON SCRIPTREPORTS.SCRIPTREPORTID=STEPREPORTS.SCRIPTREPORTID where SCRIPTREPORTS.SUITEREPORTID in ("
			+ sqlString(allIds.replaceAll(",", "','")) + ") and STEPREPORTS.SCREENSHOT is not null AND STEPREPORTS.SCREENSHOT != '" + "' order by SCRIPTREPORTS.scriptName, SCRIPTREPORTS.suiteReportId asc";
		ArrayList<LinkedHashMap<String, String>> info = reportDB.selectAsMapList(sql);
		StepReportInfo stepReportInfo = new StepReportInfo(info);
		return stepReportInfo.getProcessedInfo(scriptSummaries);
	}

	private static List<String> getSuiteImages(String suiteReportId, String dbColumn) {
		return getSuiteImages(suiteReportId, dbColumn, null);
	}

	/**
	 * Returns the given column's values for the suite's steps, and a single value may list several
	 * names separated by commas, which copyImages splits. Oracle compares against the text 'null'
	 * and other databases against ''. Element 0 is removed, and any error returns an empty list.
	 */
	private static List<String> getSuiteImages(String suiteReportId, String dbColumn, String scriptReportIds) {
		List<String> images = new ArrayList<String>();
		try {
			String scriptReportIdsClause = "";
			if (!isBlankOrNull(scriptReportIds)) {
				String inClause = getScriptReportIdInClause(suiteReportId, scriptReportIds);
				scriptReportIdsClause = " and st.SCRIPTREPORTID in (" + inClause + ")";
			}
			String sqlPart1 = "select st." + dbColumn + " from STEPREPORTS st, SCRIPTREPORTS sc where st.SCRIPTREPORTID = sc.SCRIPTREPORTID" + scriptReportIdsClause + " and sc.SUITEREPORTID=" + sqlString(suiteReportId) + " and st." + dbColumn;
			String sqlPart2;
			if (Configuration.isOracle())
				sqlPart2 = " != 'null'";
			else
				sqlPart2 = " != ''";

			String sql = sqlPart1 + sqlPart2;
			ArrayList<String> images2D = reportDB.selectAs1DList(sql);
			images2D.remove(0); // the first entry is not an image
			return images2D;
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return images;
		}
	}

	/**
	 * When the suite has as many scripts as ids were given, a subquery over all the suite's
	 * scripts replaces the literal list. Only the counts are compared: with 3 scripts and "x,y,z",
	 * the subquery is used.
	 */
	private static String getScriptReportIdInClause(String suiteReportId, String scriptReportIds) {
		String sql = "SELECT COUNT(*) FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + sqlString(suiteReportId);
		String result = reportDB.selectSingleValue(sql);
		if (!isBlankOrNull(result)) {
			String[] scriptReportIdData = scriptReportIds.split(",");
			int count = Integer.parseInt(result);
			if (count == scriptReportIdData.length) {
				return "SELECT SCRIPTREPORTID FROM SCRIPTREPORTS WHERE SUITEREPORTID=" + sqlString(suiteReportId);
			}
		}
		return sqlStringList(scriptReportIds);
	}

	/**
	 * The limit of -1 keeps trailing empty fields, so "a,b," gives three entries; each is passed
	 * through sqlString and the results are joined by commas.
	 */
	private static String sqlStringList(String commaSeparatedValues) {
		StringBuilder sb = new StringBuilder();
		for (String value : commaSeparatedValues.split(",", -1)) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(sqlString(value));
		}
		return sb.toString();
	}

	/**
	 * Creates the destination directory at once and queues each existing image for copying at
	 * flush time, using the "(String)" marker; missing sources are skipped. An entry "a.png,b.png"
	 * queues two files, and a name that repeats maps to the same key.
	 */
	private static void copyImages(String imagesDir, List<String> images, ConcurrentHashMap<String, byte[]> transformationData) {
		Utils.createDirectory(imagesDir);
		for (String imageName : images) {
			String[] multipleImages = imageName.split(",");
			for (int i = 0; i < multipleImages.length; i++) {
				String src = Utils.concatPaths(Configuration.getImagesDir(), multipleImages[i]);
				File image = new File(src);

				if (image.exists()) { // only if source file exist copy to dest file
					String dest = makePathOSIndependent(concatPaths(imagesDir, multipleImages[i]));
					transformationData.put(dest, ("(String)" + src).getBytes(UTF_8));
				}
			}
		}
	}

	/**
	 * Inserts a SCRIPTREPORTS row with a start time: the script title is used when it is not
	 * blank, otherwise the script name, and SUITEID falls back to the suite report id when the
	 * script's suite id is empty. startTime is in epoch milliseconds and is formatted by
	 * sqlStringFormat, with the Oracle flag deciding the form.
	 */
	public static void addScriptReportToDB(ScriptInfo scriptInfo, SuiteInfo suiteInfo, long startTime) {
		String scriptName = isBlankOrNull(scriptInfo.getScriptTitle()) ? scriptInfo.getScriptName() : scriptInfo
			.getScriptTitle();
		String sql = "insert into SCRIPTREPORTS (SCRIPTREPORTID, SCRIPTNAME, SUITENAME, SUITEREPORTID, NODEHOST, NODEPORT, LOADCOUNT, SCRIPTRELPATH, STARTURL, LAUNCHERID, STARTTIME, SCRIPTARGS, SUITEID) ";
		sql += "values (" + sqlString(scriptInfo.getScriptReportId()) + ", " + sqlString(scriptName) + ", "
			+ sqlString(suiteInfo.suiteName()) + ", " + sqlString(suiteInfo.suiteReportId()) + ", " + sqlString(scriptInfo.nodeHost())
			+ ", " + sqlString(scriptInfo.nodePort()) + ", " + sqlNumber(scriptInfo.load()) + ", "
			+ sqlString(scriptInfo.getScriptPathRel2Suite()) + ", " + sqlString(scriptInfo.getStartURL()) + ", "
			+ sqlString(scriptInfo.getLauncherId()) + ", " + sqlStringFormat(new Date(startTime), Configuration.isOracle()) + ", "
			+ sqlString(ScriptInfo.scriptArgsToJS(scriptInfo.getScriptArgs())) + ", "
			+ sqlString(scriptInfo.getSuiteId().length() == 0 ? suiteInfo.suiteReportId() : scriptInfo.getSuiteId()) + ")";

		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	/**
	 * The same insert, with SCRIPTSTATUS set from status and no STARTTIME column.
	 */
	public static void addScriptReportToDBWithStatus(ScriptInfo scriptInfo, SuiteInfo suiteInfo, long startTime, Status status) {
		String scriptName = isBlankOrNull(scriptInfo.getScriptTitle()) ? scriptInfo.getScriptName() : scriptInfo
			.getScriptTitle();
		String sql = "insert into SCRIPTREPORTS (SCRIPTREPORTID, SCRIPTNAME, SUITENAME, SUITEREPORTID, NODEHOST, NODEPORT, SCRIPTSTATUS, LOADCOUNT, SCRIPTRELPATH, STARTURL, LAUNCHERID, SCRIPTARGS, SUITEID) ";
		sql += "values (" + sqlString(scriptInfo.getScriptReportId()) + ", " + sqlString(scriptName) + ", "
			+ sqlString(suiteInfo.suiteName()) + ", " + sqlString(suiteInfo.suiteReportId()) + ", " + sqlString(scriptInfo.nodeHost())
			+ ", " + sqlString(scriptInfo.nodePort()) + ", " + sqlString(status.toString()) + ", "
			+ sqlNumber(scriptInfo.load()) + ", " + sqlString(scriptInfo.getScriptPathRel2Suite()) + ", "
			+ sqlString(scriptInfo.getStartURL()) + ", " + sqlString(scriptInfo.getLauncherId()) + ", "
			+ sqlString(ScriptInfo.scriptArgsToJS(scriptInfo.getScriptArgs())) + ", "
			+ sqlString(scriptInfo.getSuiteId().length() == 0 ? suiteInfo.suiteReportId() : scriptInfo.getSuiteId()) + ")";

		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	/**
	 * Sets a step's screenshot file name. stepId is concatenated unquoted, so it must be numeric
	 * text. When both type and subtype are given, they are upper-cased on Oracle and PostgreSQL;
	 * when only type is given, it is upper-cased on Oracle only. A subtype without a type is
	 * ignored.
	 */
	public static void setScreenShotForStep(String stepId, String fileName, String type, ScriptInfo scriptInfo, String subtype) {
		String sql = "update STEPREPORTS set SCREENSHOT=" + sqlString(fileName) + " where SCRIPTREPORTID="
			+ sqlString(scriptInfo.getScriptReportId()) + " and STEPID=" + stepId;
		if (type != null && subtype != null) {
			if (Configuration.isOracle() || Configuration.isPostgresql()) {
				sql += " and MESSAGETYPE=" + sqlString(type.toUpperCase()) + " and MESSAGESUBTYPE="
					+ sqlString(subtype.toUpperCase());
			}
			else {
				sql += " and MESSAGETYPE=" + sqlString(type) + " and MESSAGESUBTYPE=" + sqlString(subtype);
			}
		}
		else if (type != null) {
			if (Configuration.isOracle()) {
				sql += " and MESSAGETYPE=" + sqlString(type.toUpperCase());
			}
			else {
				sql += " and MESSAGETYPE=" + sqlString(type);
			}
		}
		reportDB.executeAndLogSQL(sql, scriptInfo);
	}

	public static void setScreenShotForStep(String stepId, String fileName, String type, ScriptInfo scriptInfo) {
		setScreenShotForStep(stepId, fileName, type, scriptInfo, null);
	}

	/**
	 * mail.to comes from the trigger file entry for machineName, and nothing is sent when there is
	 * none. The passed status is null, so triggerEmail reads it from SUITESTATUS. The mail is sent
	 * on a new, unpooled thread, and this method returns at once.
	 */
	public static void callTriggerEmailThread(String suiteReportId, String machineName) {
		Properties emailProp = new Properties(Configuration.getDefaultEmailProperty());
		String emailTriggerFile = Configuration.getSyncEmailTriggerFile();
		String emailFileStr = Utils.readFileAsString(emailTriggerFile);
		String mailTo = getMailTo(emailFileStr, machineName);
		if ("".equals(mailTo)) {
			return;
		}
		emailProp.setProperty("mail.to", mailTo);
		(new Thread(new TriggerEmailThread(suiteReportId, null, emailProp))).start();
	};

	public static void callTriggerEmailThread(String suiteReportId, String status, Properties emailProp) {
		(new Thread(new TriggerEmailThread(suiteReportId, status, emailProp))).start();
	};

	/**
	 * Holds the properties flattened into key=value lines with CRLF endings, so triggerEmail can
	 * reload them with Properties.load; it passes no report type, so no attachment is sent.
	 */
	static class TriggerEmailThread implements Runnable {
		private String suiteReportId;
		private String emailProp;
		private String status;

		TriggerEmailThread(String suiteReportId, String status, Properties prop) {
			emailProp = "";
			this.suiteReportId = suiteReportId;
			// propertyNames includes keys held only in the defaults, such as those set by
			// Configuration.getDefaultEmailProperty, so they are carried along too.
			for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();) {
				String key = e.nextElement().toString();
				emailProp += key + "=" + prop.getProperty(key) + "\r\n";
			}
			this.status = status;
		}

		public void run() {
			try {

				// A failure is only logged, since the starting thread has already returned.
				triggerEmail(suiteReportId, status, emailProp.toString(), null, false);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	/**
	 * Counts the suite's scripts that have no status yet. Returns the raw list, including the
	 * element 0 that other methods here drop, or an empty list on error.
	 */
	public static ArrayList<String> getRunningScriptsCount(String suiteId) {
		String sql = "SELECT COUNT(*) FROM SCRIPTREPORTS WHERE SUITEREPORTID = " + sqlString(suiteId) + " AND SCRIPTSTATUS IS NULL";
		try {
			return reportDB.selectAs1DList(sql);
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}

	/**
	 * Returns the CUSTOM1 step messages with step ids in the inclusive BETWEEN range, drops
	 * element 0 and encodes the rest as JSON. On any error it prints a message and returns the
	 * empty string.
	 */
	public static String getJSErrors(int start, int end, String scriptreportId) {
		String sql = "select STEPMESSAGE from STEPREPORTS where STEPId between " + start + " and " + end + " and SCRIPTREPORTID = "
			+ sqlString(scriptreportId) + " and MESSAGETYPE='CUSTOM1'";
		String result = "";
		try {
			List<String> resultList = reportDB.selectAs1DList(sql);
			resultList.remove(0);
			System.out.println();
			result = Utils.toJSON(resultList);
		} catch (Exception e) {
			System.out.println("Could not gather JS errors");
		}
		return result;
	}

	public synchronized static void copyConsoleLogs(SuiteInfo suiteInfo) {
		ConcurrentHashMap<String, byte[]> transformationData = new ConcurrentHashMap<String, byte[]>();
		copyConsoleLogs(suiteInfo, transformationData);
		writeTransformationDataToFile(transformationData);
	}

	/**
	 * Each report type copies its own console logs into the map, and errors are logged.
	 */
	public static void copyConsoleLogs(SuiteInfo suiteInfo, ConcurrentHashMap<String, byte[]> transformationData) {
		try {
			String suiteID = suiteInfo.suiteReportId();
			List<ReportType> reportTypes = suiteInfo.getReportTypes();
			if (reportTypes.size() == 0)
				return;
			for (ReportType reportType : reportTypes) {
				reportType.copyConsoleLogs(suiteID, transformationData);
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}

	}
}
