package in.co.torlevia.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Playback and recording in headless Chromium (the shipped browser type), through the server
 * behind the licence, on pages of the test's web server (the sum is done by the page's own
 * script). Scripts run as the command-line runner (and Ant) runs them: DSahiRunner has the
 * server's Master run the suite, and its worker launches the browser. Chromium sends no cookie on
 * the page's cross-site request for its session, so sessions go by user agent.
 */
public class BrowserPlaybackTest {
	static final String CALC = "<html><head><title>Calc</title></head><body>"
			+ "<input type='text' id='a'><input type='text' id='b'>"
			+ "<input type='button' value='Add' onclick=\"document.getElementById('r').innerHTML = (+document.getElementById('a').value) + (+document.getElementById('b').value)\">"
			+ "<span id='r'></span></body></html>";
	static String page;
	static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		start("");
	}

	/** Starts the server with these more settings. */
	static void start(String settings) throws Exception {
		TestServer.start(0, "session.by_user_agent.enabled=true\n" + settings);
		page = TestServer.serve("/calc.html", "text/html", CALC.getBytes(StandardCharsets.UTF_8));
		dir = Files.createTempDirectory("scripts");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/** Runs the sum script expecting this result, and gives its report (as play does). */
	static List<String> play(String name, String expected) throws Exception {
		return play(name, "_navigateTo(" + Utils.quoted(page) + ");\n_setValue(_textbox(\"a\"), \"2\");\n_setValue(_textbox(\"b\"), \"3\");\n"
				+ "_click(_button(\"Add\"));\n_assertEqual(\"" + expected + "\", _getText(_span(\"r\")));\n", page);
	}

	/**
	 * Runs the script at startUrl, and gives its report: the script's report id and status, then
	 * its steps as "type message failure".
	 */
	static List<String> play(String name, String text, String startUrl) throws Exception {
		Path script = dir.resolve(name);
		Files.write(script, text.getBytes(StandardCharsets.UTF_8));
		DSahiRunner.main(new String[] {"-suite", script.toString(), "-browserDeviceParams", "chromium", "-baseURL", startUrl, "-host", "localhost",
				"-port", "" + TestServer.server.getLocalPort(), "-threads", "1", "-isNonDistributedRun", "true"});
		return report(name);
	}

	/** The report of the script of this name, as play gives it. */
	static List<String> report(String name) throws Exception {
		List<String> report = new ArrayList<String>();
		for (LinkedHashMap<String, String> row : ReportDB.getInstance().selectAsMapList("select SCRIPTREPORTID, SCRIPTNAME, SCRIPTSTATUS from SCRIPTREPORTS")) {
			if (!name.equals(row.get("SCRIPTNAME"))) continue;
			report.add(row.get("SCRIPTREPORTID"));
			report.add(row.get("SCRIPTSTATUS"));
			for (LinkedHashMap<String, String> step : ReportDB.getInstance().selectAsMapList("select SCRIPTREPORTID, MESSAGETYPE, STEPMESSAGE, FAILUREMESSAGE from STEPREPORTS order by MESSAGETIMESTAMP")) {
				if (row.get("SCRIPTREPORTID").equals(step.get("SCRIPTREPORTID"))) {
					report.add(step.get("MESSAGETYPE") + " " + step.get("STEPMESSAGE").replace("&quot;", "\"") + " " + step.get("FAILUREMESSAGE"));
				}
			}
		}
		return report;
	}

	@Test
	public void playsAScriptToSuccess() throws Exception {
		List<String> report = play("sum.sah", "5");
		assertEquals("SUCCESS", report.get(1));
		assertTrue(report.contains("SUCCESS _setValue(_textbox(\"b\"), \"3\") null"));
		assertTrue(report.contains("SUCCESS _assertEqual(\"5\", _getText(_span(\"r\"))) null"));
		assertTrue(report.contains("SCRIPT_END SUCCESS null"));
		String html = TestServer.local("/_s_/dyn/pro/DBReports_scriptReport?id=" + report.get(0));
		assertTrue(html, html.contains("sum.sah: <span class=\"SUCCESS\">SUCCESS</span>"));
		String suites = TestServer.local("/_s_/dyn/pro/DBReports_execute");
		assertTrue(suites, suites.contains(">sum.sah</a>"));
	}

	@Test
	public void aFailingAssertionFailsTheScript() throws Exception {
		List<String> report = play("wrong_sum.sah", "6");
		assertEquals("FAILURE", report.get(1));
		assertTrue(report.contains("SUCCESS _click(_button(\"Add\")) null"));
		assertTrue(report.contains("FAILURE _assertEqual(\"6\", _getText(_span(\"r\"))) Expected [6] but was [5]"));
	}

	/** _selectWindow, as the recorder writes it, puts the later steps in the popup, then back in the base window. */
	@Test
	public void playsStepsInAPopupWindow() throws Exception {
		TestServer.serve("/popup.html", "text/html", "<html><head><title>Pop</title></head><body><input type='text' id='p'></body></html>".getBytes(StandardCharsets.UTF_8));
		String main = TestServer.serve("/main.html", "text/html", ("<html><head><title>Main</title></head><body><input type='text' id='m'>"
				+ "<a href='#' onclick=\"window.open('/popup.html', 'pop'); return false;\">open</a></body></html>").getBytes(StandardCharsets.UTF_8));
		List<String> report = play("popup.sah", "_click(_link(\"open\"));\n_selectWindow(\"pop\");\n_setValue(_textbox(\"p\"), \"x\");\n"
				+ "_selectWindow();\n_setValue(_textbox(\"m\"), \"y\");\n_assertEqual(\"y\", _getValue(_textbox(\"m\")));\n", main);
		assertEquals(report.toString(), "SUCCESS", report.get(1));
		assertTrue(report.toString(), report.contains("SUCCESS _popup(\"pop\")._setValue(_textbox(\"p\"), \"x\") null"));
		assertTrue(report.toString(), report.contains("SUCCESS _setValue(_textbox(\"m\"), \"y\") null"));
	}

	/** The other actions the client library sends for a page, in one script whose assertions check each. */
	@Test
	public void playsTheOtherPageActions() throws Exception {
		String more = TestServer.serve("/more.html", "text/html", ("<html><body><input type='password' id='pw'><input type='text' id='t'>"
				+ "<div id='ed' contenteditable='true'>old</div><div id='box' style='position:absolute;left:10px;top:200px;width:50px;height:50px'"
				+ " onmouseup=\"this.setAttribute('data-up', event.clientX + ',' + event.clientY)\"></div></body></html>").getBytes(StandardCharsets.UTF_8));
		List<String> report = play("more.sah", "_setPassword(_password(\"pw\"), \"s3\");\n_assertEqual(\"s3\", _getValue(_password(\"pw\")));\n"
				+ "_type(_textbox(\"t\"), \"ab\");\n_type(_textbox(\"t\"), \"cd\");\n_assertEqual(\"abcd\", _getValue(_textbox(\"t\")));\n"
				+ "_selectTextRange(_textbox(\"t\"), \"bc\");\n_assertEqual(1, _getAttribute(_textbox(\"t\"), \"selectionStart\"));\n"
				+ "_assertEqual(3, _getAttribute(_textbox(\"t\"), \"selectionEnd\"));\n"
				+ "_rteWrite(_div(\"ed\"), \"<b>x</b>\");\n_assertEqual(\"<b>x</b>\", _rteHTML(_div(\"ed\")));\n_assertEqual(\"x\", _rteText(_div(\"ed\")));\n"
				+ "_assertFalse(_isFF());\n_assertTrue(_userAgent().indexOf(\"Chrome\") != -1);\n"
				+ "_dragDropXY(_div(\"box\"), 100, 300);\n_assertEqual(\"100,300\", _getAttribute(_div(\"box\"), \"data-up\"));\n", more);
		assertEquals(report.toString(), "SUCCESS", report.get(1));
	}

	/** Images by their file name (src without the query), fields by the text of their label (for= or wrapping). */
	@Test
	public void findsImagesByFileNameAndFieldsByLabel() throws Exception {
		String login = TestServer.serve("/login.html", "text/html", ("<html><body><img src='img/dot.png?v=2' width='10' height='10' onclick=\"document.getElementById('u').value='clicked'\">"
				+ "<label for='u'>User name</label><input id='u'><label><input type='checkbox'> Remember me</label></body></html>").getBytes(StandardCharsets.UTF_8));
		List<String> report = play("labels.sah", "_click(_image(\"dot.png\"));\n_assertEqual(\"clicked\", _getValue(_textbox(\"u\")));\n"
				+ "_setValue(_textbox(\"User name\"), \"ann\");\n_assertEqual(\"ann\", _getValue(_textbox(\"u\")));\n"
				+ "_check(_checkbox(\"Remember me\"));\n_assertTrue(_getAttribute(_checkbox(0), \"checked\"));\n", login);
		assertEquals(report.toString(), "SUCCESS", report.get(1));
		report = play("no_image.sah", "_assertExists(_image(\"nothere.png\"));\n", login);
		assertTrue(report.toString(), report.contains("FAILURE _assertExists(_image(\"nothere.png\")) The element does not exist"));
	}

	/** _log lines of their own type, and a caught step error logged as a failure with its message. */
	@Test
	public void logsLinesAndCaughtErrors() throws Exception {
		List<String> report = play("log.sah", "_log(\"hello\");\n_log(\"note\", \"custom\");\n"
				+ "try {\n_click(_link(\"none\"));\n} catch (e) {\n_logExceptionAsFailure(e);\n}\n", page);
		assertTrue(report.toString(), report.contains("SCRIPT_END FAILURE null"));
		assertTrue(report.toString(), report.contains("INFO _log(\"hello\") null"));
		assertTrue(report.toString(), report.contains("CUSTOM _log(\"note\", \"custom\") null"));
		assertTrue(report.toString(), report.stream().anyMatch(r -> r.startsWith("FAILURE _logExceptionAsFailure(") && r.endsWith("_click: element not found")));
	}

	/** The example build file's two targets: a run on this server, with its html report, and a run through it as master to itself as node. */
	@Test
	public void antRunsTheExampleSuite() throws Exception {
		Project project = new Project();
		project.init();
		// Surefire's basedir system property would stand for the build file's folder.
		project.setUserProperty("basedir", new File("examples").getAbsolutePath());
		project.setUserProperty("port", "" + TestServer.server.getLocalPort());
		project.setUserProperty("baseURL", TestServer.serve("/example.html", "text/html", Files.readAllBytes(Paths.get("examples/calc.html"))));
		project.setUserProperty("logDir", dir.resolve("reports").toString());
		ProjectHelper.configureProject(project, new File("examples/build.xml"));
		project.executeTarget("run");
		String index = new String(Files.readAllBytes(dir.resolve("reports/index.html")), StandardCharsets.UTF_8);
		assertTrue(index, index.contains("sum.sah: <span class=\"SUCCESS\">SUCCESS</span>"));
		project.executeTarget("drun");
		assertTrue(project.getProperty("firstRunSuiteReportId").startsWith("sum.sah__chromium__"));
	}

	@Test
	public void recordsTypingAndClicks() throws Exception {
		WebDriver driver = TestServer.proxiedChromium();
		try {
			driver.get("http://" + Configuration.getCommonDomain() + "/_s_/dyn/Player_auto?sahisid=rec&startUrl=" + Utils.encode(page));
			for (int i = 0; i < 100 && driver.findElements(By.id("a")).isEmpty(); i++) {
				Thread.sleep(100);
			}
			Path file = dir.resolve("recorded.sah");
			TestServer.local("/_s_/dyn/Recorder_start?sahisid=rec&file=" + Utils.encode(file.toString()));
			// The page learns that the session records at its next poll of the session's state.
			Thread.sleep(3000);
			driver.findElement(By.id("a")).sendKeys("7");
			driver.findElement(By.cssSelector("input[value=Add]")).click();
			String recorded = "";
			for (int i = 0; i < 50 && !recorded.contains("_click"); i++) {
				Thread.sleep(200);
				recorded = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
			}
			TestServer.local("/_s_/dyn/Recorder_stop?sahisid=rec");
			assertEquals("_setValue(_textbox(\"a\"), \"7\");\n_click(_button(\"Add\"));\n", recorded);
		} finally {
			driver.quit();
		}
	}
}
