/*
 * Runs one .dd.csv suite once in run, then checks in each test a different output of that run. The
 * run is started by DSahiRunner with excel, pdf and html report types, HAR logging, JavaScript and
 * script code coverage, and a result mail. The mail goes to smtp, a listener thread that stores
 * each message in mails. The tests read the script and suite report ids saved by run, and open the
 * server's report views in one shared Chromium driver. stop quits the driver and server, then
 * closes the SMTP socket, which ends the listener thread.
 */
package in.co.torlevia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.DSahiRunner;
import net.sf.torlevia.TestServer;

/**
 * The report types, views, result mail, HAR and code coverage of one suite run: a .dd.csv suite of
 * two scripts on a page of the test's web server, one passing and one failing, run by DSahiRunner
 * through the server behind the licence with the excel, pdf and html types, HAR logging and both
 * code coverages on, and the result mail sent to a small SMTP listener of the test. The views are
 * then opened in headless Chromium.
 */
public class ReportsTest {
	/**
	 * Clicking Add writes sum(2, 3), which is 5, from app.js into span r. The link gives the
	 * navigation to next.html that the HAR test looks for.
	 */
	static final String PAGE = "<html><head><title>App</title><script src='/app.js'></script></head><body>"
			+ "<input type='button' value='Add' onclick=\"document.getElementById('r').innerHTML = sum(2, 3)\"><span id='r'></span>"
			+ "<a href='/next.html'>next</a></body></html>";
	/**
	 * For (2, 3) the a > b branch is never taken, so the coverage view can show its block as
	 * missed.
	 */
	static final String SCRIPT = "function sum(a, b) {\n\tif (a > b) {\n\t\treturn a - b;\n\t}\n\treturn a + b;\n}\n";
	static Path dir;
	static String page;
	static String suiteReportId;
	static String pass;
	static String fail;
	static WebDriver driver;
	/**
	 * Synchronized because the listener thread appends while the tests read.
	 */
	static List<String> mails = Collections.synchronizedList(new ArrayList<String>());
	static ServerSocket smtp;

	@BeforeClass
	public static void run() throws Exception {
		// Port 0 picks a free port; the socket is bound to the loopback address only.
		smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Started before the run, because DSahiRunner sends the result mail during main.
		new Thread(ReportsTest::smtp).start();
		TestServer.start(0, "session.by_user_agent.enabled=true\nhar.logging.enabled=true\ncode_coverage.js.enabled=true\ncode_coverage.sahi.enabled=true\n");
		page = TestServer.serve("/app.html", "text/html", PAGE.getBytes(StandardCharsets.UTF_8));
		TestServer.serve("/app.js", "application/javascript", SCRIPT.getBytes(StandardCharsets.UTF_8));
		TestServer.serve("/next.html", "text/html", "<html><body><h1>Next</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		dir = Files.createTempDirectory("reports");
		// add() runs once and the if (false) block never runs, which is what the script coverage
		// test reads back.
		Files.write(dir.resolve("pass.sah"), "function add() {\n\t_click(_button(\"Add\"));\n}\nadd();\nif (false) {\n\t_log(\"never\");\n}\n_assertEqual(\"5\", _getText(_span(\"r\")));\n_click(_link(\"next\"));\n_assertExists(_heading1(\"Next\"));\n".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("fail.sah"), "_click(_button(\"Add\"));\n_assertEqual(\"6\", _getText(_span(\"r\")));\n".getBytes(StandardCharsets.UTF_8));
		// A header line starting with #, then one row per script giving its script, start URL and
		// test case id.
		Files.write(dir.resolve("two.dd.csv"), ("#script,url,Test Case Id\npass.sah," + page + ",tc1\nfail.sah," + page + ",tc2\n").getBytes(StandardCharsets.UTF_8));
		// Two recipients in mail.to, each of which must appear as its own RCPT line.
		Files.write(dir.resolve("email.properties"), ("mail.smtp.host=127.0.0.1\nmail.smtp.port=" + smtp.getLocalPort()
				+ "\nmail.from=runner@localhost\nmail.to=a@localhost,b@localhost\n").getBytes(StandardCharsets.UTF_8));
		DSahiRunner.main(new String[] {"-suite", dir.resolve("two.dd.csv").toString(), "-browserDeviceParams", "chromium", "-baseURL", page, "-host", "localhost",
				"-port", "" + TestServer.server.getLocalPort(), "-threads", "1", "-isNonDistributedRun", "true",
				"-logsInfo", "excel:" + dir.resolve("excel") + ",pdf:" + dir.resolve("pdf") + ",html:" + dir.resolve("html"), "-sendEmail", "true", "-emailProperties", dir.resolve("email.properties").toString()});
		// These ids are read after main returns, and every test uses them to build its report
		// URLs.
		suiteReportId = ReportDB.getInstance().selectSingleValue("select SUITEREPORTID from SUITEREPORTS where SUITENAME='two.dd.csv'");
		pass = ReportDB.getInstance().selectSingleValue("select SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTNAME='pass.sah'");
		fail = ReportDB.getInstance().selectSingleValue("select SCRIPTREPORTID from SCRIPTREPORTS where SCRIPTNAME='fail.sah'");
		driver = TestServer.chromium();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (driver != null) driver.quit();
		TestServer.stop();
		smtp.close();
	}

	/** A minimal SMTP server: takes each mail and keeps its recipients and text. */
	static void smtp() {
		// accept throws once stop closes the socket, and the catch then ends the thread.
		while (!smtp.isClosed()) {
			try (Socket socket = smtp.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream();
				// Every SMTP session begins with a 220 greeting.
				out.write("220 test\r\n".getBytes());
				StringBuilder mail = new StringBuilder();
				for (String line; (line = in.readLine()) != null;) {
					// After DATA the lines up to the lone "." are the message. The mail is stored,
					// and the 250 below acknowledges it.
					if (line.startsWith("DATA")) {
						out.write("354 go\r\n".getBytes());
						for (String data; !(data = in.readLine()).equals(".");) {
							mail.append(data).append('\n');
						}
						mails.add(mail.toString());
					} else if (line.startsWith("RCPT")) {
						mail.append(line).append('\n');
					} else if (line.startsWith("QUIT")) {
						// QUIT gets 221 and ends the session without the 250 reply. Every other
						// command, such as HELO or MAIL, just gets 250.
						out.write("221 bye\r\n".getBytes());
						break;
					}
					out.write("250 ok\r\n".getBytes());
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	static String url(String command) {
		return "http://localhost:" + TestServer.server.getLocalPort() + "/_s_/dyn/pro/" + command;
	}

	/** The first sheet's rows of a workbook, each as its cells followed by "|". */
	static List<String> rows(byte[] workbook) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(workbook))) {
			Sheet sheet = wb.getSheetAt(0);
			for (Row row : sheet) {
				StringBuilder sb = new StringBuilder();
				// For example, a row with cells pass.sah and SUCCESS becomes
				// "pass.sah|SUCCESS|...".
				row.forEach(cell -> sb.append(cell.toString()).append('|'));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	@Test
	public void excelTypeWritesWorkbooks() throws Exception {
		// The suite workbook is named after the suite file; each script workbook is named after
		// its script report id.
		List<String> rows = rows(Files.readAllBytes(dir.resolve("excel/two.dd.csv.xls")));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("pass.sah|SUCCESS|")));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("fail.sah|FAILURE|")));
		rows = rows(Files.readAllBytes(dir.resolve("excel/" + fail + ".xls")));
		// The last cell links to the failing line: the script path plus &n=2.
		assertTrue(rows.toString(), rows.contains("FAILURE|_assertEqual(\"6\", _getText(_span(\"r\")))|Expected [6] but was [5]|" + dir.resolve("fail.sah") + "&n=2|"));
		rows = rows(TestServer.body(TestServer.open(url("DBReports_failureReport?type=excel&id=" + suiteReportId), false)));
		// The failure report downloaded as excel holds the step with its quotes escaped by
		// backslashes.
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("|fail.sah|") && r.contains("_assertEqual(\\\"6\\\"")));
	}

	@Test
	public void pdfTypePrintsTheSuiteReport() throws Exception {
		byte[] pdf = Files.readAllBytes(dir.resolve("pdf/two.dd.csv.pdf"));
		// Every PDF file starts with the bytes %PDF.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void resultMailGoesToEachRecipient() throws Exception {
		// Exactly one mail is sent for the suite, with a RCPT line for each address in mail.to, in
		// order.
		assertEquals(mails.toString(), 1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("RCPT TO:<a@localhost>\nRCPT TO:<b@localhost>"));
		assertTrue(mails.get(0), mails.get(0).contains("Subject: FAILURE [chromium] two.dd.csv: 1 of 2 scripts passed"));
		assertTrue(mails.get(0), mails.get(0).contains("Failed: fail.sah."));
	}

	/** Opens the server's page in headless Chromium, as a person would, and gives its text. */
	static String open(String command) throws Exception {
		driver.get(url(command));
		// Waits up to 100 × 100 ms, that is 10 s, for a body element before reading the text.
		for (int i = 0; i < 100 && driver.findElements(By.tagName("body")).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return driver.findElement(By.tagName("body")).getText();
	}

	@Test
	public void viewsShowTheRunsRows() throws Exception {
		String failures = open("DBReports_failureReport?id=" + suiteReportId);
		assertTrue(failures, failures.contains("Failures of two.dd.csv: FAILURE") && failures.contains("fail.sah&n=2 1 fail.sah"));
		String testCases = open("DBReports_testCaseReport?id=" + suiteReportId);
		// The counts are 0 for this suite, even though the rows carry tc1 and tc2; those ids
		// appear in the csv test cases view instead.
		assertTrue(testCases, testCases.contains("Test cases of two.dd.csv: 0, passed 0, failed 0"));
		String csv = open("DBReports_csvTestCasesReport?id=" + suiteReportId);
		assertTrue(csv, csv.contains("pass.sah " + page + " tc1") && csv.contains("fail.sah " + page + " tc2"));
		// The failed run is compared with the passed one, and each is listed with its id, name and
		// status.
		String compared = open("DBReports_scriptUIComparisonReport?id=" + fail + "&compareIds=" + pass);
		assertTrue(compared, compared.contains(fail + " fail.sah FAILURE") && compared.contains(pass + " pass.sah SUCCESS")
				&& compared.contains("FAILURE _assertEqual(\"6\", _getText(_span(\"r\"))) Expected [6] but was [5]"));
		String reconciled = open("DBReports_reconciledReport?id=" + suiteReportId);
		assertTrue(reconciled, reconciled.contains(pass + " SUCCESS _click(_link(\"next\"))") && reconciled.contains("next.html"));
		String runs = open("DBReports_compare?logFile1=" + pass + "&logFile2=" + fail);
		assertTrue(runs, runs.contains("Compare " + pass + " with " + fail) && runs.contains("No screenshots of the first run to compare."));
	}

	/** The page's navigation to next.html, in the step that clicked its link, is in the network log of that step. */
	@Test
	public void harViewerListsThePlaybacksRequests() throws Exception {
		String steps = TestServer.local("/_s_/dyn/pro/HARViewer_getStepsWithNetworkActivity?scriptReportId=" + pass);
		// Finds the step of pass.sah whose network log recorded the request for next.html.
		String step = ReportDB.getInstance().selectSingleValue("select STEPID from HARREQUESTRESPONSE where SCRIPTREPORTID='" + pass + "' and URL like '%next.html'");
		assertTrue(steps, steps.contains(step));
		String log = open("HARViewer_viewHARLogs?scriptReportId=" + pass + "&stepId=" + step);
		assertTrue(log, log.contains("GET " + page.replace("app.html", "next.html") + " 200"));
	}

	@Test
	public void jsCoverageShowsExecutedAndMissedCode() throws Exception {
		String summary = open("JSCodeCoverage_execute?suiteReportId=" + suiteReportId);
		String js = page.replace("app.html", "app.js");
		assertTrue(summary, summary.contains(js + " 1 1 1 0"));
		driver.findElement(By.linkText(js)).click();
		String script = driver.findElement(By.tagName("pre")).getText().replaceAll("\\s+", " ");
		// sum ran 2 times, once for the Add click in pass.sah and once for the one in fail.sah;
		// the if line shows 0.
		assertTrue(script, script.contains("function sum(a, b) 2 {") && script.contains("if (a > b) 0 {"));
	}

	/** The run's html report folder has the scripts' own coverage: add() ran, the if (false) block did not. */
	@Test
	public void scriptCoverageShowsExecutedAndMissedCode() throws Exception {
		// The html coverage report is opened straight from disk through its file URI.
		driver.get(dir.resolve("html/sahi_code_coverage.html").toUri().toString());
		driver.findElement(By.partialLinkText("pass.sah")).click();
		String script = driver.findElement(By.tagName("pre")).getText().replaceAll("\\s+", " ");
		assertTrue(script, script.contains("function add() 1 {") && script.contains("if (false) 0 {"));
	}

	@Test
	public void artifactsZipDownloads() throws Exception {
		// Both downloads must answer 200 with a body that starts with PK, the signature of a zip
		// file.
		for (String command : new String[] {"DBReports_allArtifactsAsZip?suiteReportId=" + suiteReportId,
				"DBReports_downloadScriptsArchive?type=artifact&suiteReportId=" + suiteReportId + "&id=" + pass}) {
			HttpURLConnection connection = TestServer.open(url(command), false);
			byte[] zip = TestServer.body(connection);
			assertEquals(command, 200, connection.getResponseCode());
			assertEquals(command, "PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));
		}
	}
}
