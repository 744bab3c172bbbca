/*
 * Writes keyword scenarios, as .s.csv text or an .xls sheet, and plays them against the sum page.
 * The page is served through the BrowserPlaybackTest helpers, or through DSahiRunner directly. The
 * tests then check the step lines, statuses and report files that come back. start configures the
 * shared server with test case reports on and writes lib.sah into BrowserPlaybackTest.dir, and
 * every scenario loads that file through HEADER. All tests share that folder, the page and the
 * server, so start has to run first and stop last.
 */
package in.co.torlevia.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.util.ExcelPOI;

/**
 * Data-driven scripts (.s.csv, .xls) run as suites through DSahiRunner, in headless Chromium on the
 * sum page: htdocs/spr/excelfw.sah runs each keyword row's function, from a library that the
 * scenario includes.
 */
public class DataDrivenScriptTest {
	/**
	 * A column row, then a row with an empty TestCase cell whose _include keyword loads lib.sah,
	 * so that the add and sumIs keywords of later rows have functions to call.
	 */
	static final String HEADER = "TestCase,Key Word,Argument 1,Argument 2\n,_include,lib.sah\n";

	@BeforeClass
	public static void start() throws Exception {
		// Test case reports change only the report files, which runs write where -logsInfo says.
		BrowserPlaybackTest.start("report.testcase_wise.enabled=true\n");
		// add fills textboxes a and b and clicks Add; sumIs asserts that span r shows its
		// argument. For example, add,2,3 followed by sumIs,5 asserts "5".
		Files.write(BrowserPlaybackTest.dir.resolve("lib.sah"), ("function add(a, b) {\n_setValue(_textbox(\"a\"), a);\n_setValue(_textbox(\"b\"), b);\n"
				+ "_click(_button(\"Add\"));\n}\nfunction sumIs(s) {\n_assertEqual(s, _getText(_span(\"r\")));\n}\n").getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() throws Exception {
		BrowserPlaybackTest.stop();
	}

	@Test
	public void runsAScenariosTestCases() throws Exception {
		List<String> report = BrowserPlaybackTest.play("sum.s.csv", HEADER + "add 2 and 3,add,2,3\n,sumIs,5\n//,sumIs,6\nadd 1 and 1,add,1,1\n,_assertEqual,2,2\n",
				BrowserPlaybackTest.page);
		// The second report entry is the scenario's status; the first is used below as its script
		// report id.
		assertEquals(report.toString(), "SUCCESS", report.get(1));
		// Arguments reach the step as quoted strings, so sumIs,5 plays as _assertEqual("5", ...),
		// with null as the message of a passing step.
		assertTrue(report.toString(), report.contains("SUCCESS _assertEqual(\"5\", _getText(_span(\"r\"))) null"));
		assertTrue(report.toString(), report.contains("SUCCESS _setValue(_textbox(\"b\"), \"1\") null"));
		assertFalse(report.toString(), report.toString().contains("\"6\""));
		// Each test case name gets a TESTCASE_START step carrying that case's own status.
		assertTrue(report.toString(), report.contains("TESTCASE_START [add 2 and 3] SUCCESS") && report.contains("TESTCASE_START [add 1 and 1] SUCCESS"));
		// add,2,3 puts 5 in the span, so sumIs,6 fails with Expected [6] but was [5].
		report = BrowserPlaybackTest.play("wrong.s.csv", HEADER + "add,add,2,3\n,sumIs,6\n", BrowserPlaybackTest.page);
		assertEquals("FAILURE", report.get(1));
		assertTrue(report.toString(), report.contains("FAILURE _assertEqual(\"6\", _getText(_span(\"r\"))) Expected [6] but was [5]"));
		String suite = ReportDB.getInstance().selectSingleValue("select SUITEREPORTID from SCRIPTREPORTS where SCRIPTREPORTID='" + report.get(0) + "'");
		// Whitespace is stripped so that the html cells can be matched as one unbroken string.
		String testCases = TestServer.local("/_s_/dyn/pro/DBReports_testCaseReport?id=" + suite).replaceAll("\\s+", "");
		// One test case, none passed and one failed, named add and belonging to wrong.s.csv.
		assertTrue(testCases, testCases.contains("wrong.s.csv:1,passed0,failed1") && testCases.contains("<td>add</td><td>wrong.s.csv</td><td>FAILURE</td>"));
	}

	/**
	 * With -logsInfo, the html report of the scenario, and one of each test case with its own steps, the one
	 * that a script error ended too (a misspelt keyword: it has no TESTCASE_END step).
	 */
	@Test
	public void writesAReportOfEachTestCaseWhenAScriptErrorEndsTheLast() throws Exception {
		Path script = BrowserPlaybackTest.dir.resolve("cases.s.csv"), logs = BrowserPlaybackTest.dir.resolve("logs");
		// The keyword ad has no function in lib.sah, so test case second ends in a script error,
		// with no TESTCASE_END step.
		Files.write(script, (HEADER + "first,add,2,3\n,sumIs,5\nsecond,ad,1,1\n").getBytes(StandardCharsets.UTF_8));
		// Run directly rather than through play, so that -logsInfo html:<logs> can choose where
		// the html reports go.
		DSahiRunner.main(new String[] {"-suite", script.toString(), "-browserDeviceParams", "chromium", "-baseURL", BrowserPlaybackTest.page, "-host", "localhost",
				"-port", "" + TestServer.server.getLocalPort(), "-threads", "1", "-isNonDistributedRun", "true", "-logsInfo", "html:" + logs});
		List<String> report = BrowserPlaybackTest.report("cases.s.csv");
		// A script error gives ERROR, not the FAILURE that a failed assert gives.
		assertEquals(report.toString(), "ERROR", report.get(1));
		// The scenario report is <logs>/<id>.html, and each test case report is <logs>/<id>/<case
		// name>.html.
		assertTrue(Files.exists(logs.resolve(report.get(0) + ".html")));
		String first = new String(Files.readAllBytes(logs.resolve(report.get(0) + "/first.html")), StandardCharsets.UTF_8);
		String second = new String(Files.readAllBytes(logs.resolve(report.get(0) + "/second.html")), StandardCharsets.UTF_8);
		// &quot;5&quot; is the html-escaped "5" of the sumIs step. Neither case's report may hold
		// the other case's steps.
		assertTrue(first, first.contains("[first]") && first.contains("&quot;5&quot;") && !first.contains("[second]"));
		assertTrue(second, second.contains("[second]") && second.contains("TypeError") && !second.contains("[first]"));
	}

	/** A suite line names the test cases to run; the scenario is an Excel sheet. */
	@Test
	public void runsTheNamedTestCasesOfAnExcelScenario() throws Exception {
		ExcelPOI excel = new ExcelPOI(BrowserPlaybackTest.dir.resolve("sum.xls").toString());
		excel.createNew();
		excel.setData(new String[][] {{"TestCase", "Key Word", "Argument 1", "Argument 2"}, {"", "_include", "lib.sah", ""}, {"first", "add", "2", "3"},
				{"", "sumIs", "6", ""}, {"second", "add", "4", "4"}, {"", "sumIs", "8", ""}});
		BrowserPlaybackTest.play("sum_xls.suite", "sum.xls " + BrowserPlaybackTest.page + " testcases=second\n", BrowserPlaybackTest.page);
		List<String> report = BrowserPlaybackTest.report("sum.xls");
		assertEquals(report.toString(), "SUCCESS", report.get(1));
		assertTrue(report.toString(), report.contains("SUCCESS _assertEqual(\"8\", _getText(_span(\"r\"))) null"));
		assertFalse(report.toString(), report.toString().contains("\"6\""));
	}
}
