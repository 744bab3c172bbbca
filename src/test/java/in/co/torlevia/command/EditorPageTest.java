/*
 * Drives the script editor page in a real browser through Selenium, against a test server on a
 * free port. Class setup creates a scripts folder under userdata, serves a one-textbox page for
 * scripts to run against and starts one driver shared by all tests. The small helpers find
 * elements by id and act on them; runStatus polls until a run ends. Each test writes its files
 * straight to disk, works the page, then checks the files, the page messages or the report
 * database.
 */
package in.co.torlevia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import in.co.torlevia.datastore.ReportDB;
import net.sf.torlevia.ProxyProcessor;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.Utils;

/**
 * The script editor (htdocs/spr/editor/editor.html) in headless Chromium, opened from the server
 * behind the licence as ControllerUI_openEditor opens it, and used as a person would. Runs launch
 * the shipped Chromium type on a page of the test's web server.
 */
public class EditorPageTest {
	/**
	 * Shared by every test; set once in start and quit in stop.
	 */
	static WebDriver driver;
	static String port;
	static Path scripts;
	static String page;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "session.by_user_agent.enabled=true\n");
		// Port 0 let the server pick a free port, so the real one is read back here and used in
		// every editor URL.
		port = "" + TestServer.server.getLocalPort();
		scripts = Files.createDirectories(TestServer.userdata.resolve("scripts"));
		page = TestServer.serve("/page.html", "text/html", "<html><body><input type='text' id='a'></body></html>".getBytes(StandardCharsets.UTF_8));
		driver = TestServer.chromium();
	}

	@AfterClass
	public static void stop() throws Exception {
		driver.quit();
		TestServer.stop();
	}

	static void open(String file) {
		// Both the folder and the file name are encoded so paths with slashes or spaces survive
		// the query string.
		driver.get("http://localhost:" + port + "/_s_/spr/editor/editor.html?dir=" + Utils.encode(scripts.toString()) + "&file=" + Utils.encode(file));
	}

	static WebElement field(String id) {
		return driver.findElement(By.id(id));
	}

	static void type(String id, String text) {
		field(id).clear();
		field(id).sendKeys(text);
	}

	static void click(String id) {
		field(id).click();
	}

	static String text(String id) {
		return field(id).getText();
	}

	/** The status the editor shows once the run has ended. */
	static String runStatus() throws Exception {
		// Waits at most 120 × 500 ms = 60 s while the status is empty, RUNNING or INITIAL; on
		// timeout it returns whatever is shown, so the assertion prints the stuck status.
		for (int i = 0; i < 120 && (text("status").isEmpty() || text("status").equals("RUNNING") || text("status").equals("INITIAL")); i++) {
			Thread.sleep(500);
		}
		return text("status");
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	public void editsRunsRenamesAndDeletesAScript() throws Exception {
		Files.write(scripts.resolve("edit.sah"), "_assertEqual(\"2\", _getValue(_textbox(\"a\")));\n".getBytes(StandardCharsets.UTF_8));
		open("edit.sah");
		// The contents box is read by its value attribute, which holds what a textarea or input
		// shows, rather than by getText.
		assertEquals("_assertEqual(\"2\", _getValue(_textbox(\"a\")));\n", field("contents").getAttribute("value"));
		type("contents", "_setValue(_textbox(\"a\"), \"1\");\n_assertEqual(\"1\", _getValue(_textbox(\"a\")));\n");
		click("save");
		assertEquals("_setValue(_textbox(\"a\"), \"1\");\n_assertEqual(\"1\", _getValue(_textbox(\"a\")));\n", read(scripts.resolve("edit.sah")));
		type("baseURL", page);
		click("run");
		assertEquals("SUCCESS", runStatus());

		type("dest", "renamed.sah");
		click("rename");
		assertEquals("Renamed", text("message"));
		assertTrue(Files.exists(scripts.resolve("renamed.sah")));
		// Delete acts on the file just renamed, so renamed.sah is the one that must vanish.
		click("delete");
		assertEquals("Deleted", text("message"));
		assertFalse(Files.exists(scripts.resolve("renamed.sah")));

		// With no file, Delete names the scripts root itself, without its ending slash.
		field("file").clear();
		click("delete");
		assertEquals("Not deleted", text("message"));
		// The scripts root must survive a delete that names it.
		assertTrue(Files.isDirectory(scripts));
	}

	/** The master (this server) runs a suite on two nodes: itself and a second accept loop of this JVM. */
	@Test
	public void runsASuiteOnTwoNodes() throws Exception {
		// Port 0 gives a free port; binding to loopback keeps the second node local.
		ServerSocket node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ExecutorService executor = Executors.newCachedThreadPool();
		executor.execute(() -> {
			while (true) {
				try {
					// Each accepted connection is handed to its own ProxyProcessor on the same
					// pool; accept throws once node is closed in the finally block, which ends
					// this loop.
					executor.execute(new ProxyProcessor(node.accept(), executor));
				} catch (Exception e) {
					return;
				}
			}
		});
		try {
			Files.write(scripts.resolve("one.sah"), "_setValue(_textbox(\"a\"), \"1\");\n".getBytes(StandardCharsets.UTF_8));
			Files.write(scripts.resolve("two.sah"), "_assertExists(_textbox(\"a\"));\n".getBytes(StandardCharsets.UTF_8));
			Files.write(scripts.resolve("both.suite"), "one.sah\ntwo.sah\n".getBytes(StandardCharsets.UTF_8));
			open("both.suite");
			type("baseURL", page);
			// Nodes are comma-separated host:port pairs: this server first, then the second accept
			// loop.
			type("nodes", "localhost:" + port + ",127.0.0.1:" + node.getLocalPort());
			click("drun");
			assertEquals("SUCCESS", runStatus());
			Set<String> nodes = new HashSet<String>();
			// The nodes the master ran the suite on. Both loops share this JVM's worker, so the
			// scripts may all run through one of them.
			for (LinkedHashMap<String, String> row : ReportDB.getInstance().selectAsMapList("select PORT from NODEREPORTS")) {
				nodes.add(row.get("PORT"));
			}
			// Both ports must appear, so at least one report row came from each node.
			assertEquals(Set.of(port, "" + node.getLocalPort()), nodes);
		} finally {
			node.close();
			// shutdownNow interrupts the workers still serving connections.
			executor.shutdownNow();
		}
	}

	@Test
	public void savesReloadsAndExportsTestData() throws Exception {
		Files.write(scripts.resolve("data.s.csv"), "name,value\na,1\n".getBytes(StandardCharsets.UTF_8));
		open("data.s.csv");
		// The trailing newline of the file isn't shown in the editor.
		assertEquals("name,value\na,1", field("contents").getAttribute("value"));
		type("contents", "name,value\na,\"2,3\"\n");
		click("save");
		assertEquals("Saved", text("message"));
		open("data.s.csv");
		// After a reload the quoted field keeps its quotes, so "2,3" stays one cell.
		assertEquals("name,value\na,\"2,3\"", field("contents").getAttribute("value"));
		click("export");
		assertTrue(text("message"), text("message").startsWith("Document is successfully Exported"));
		String html = read(TestServer.userdata.resolve("export/data.s.csv.htm"));
		// The export lands in userdata/export as the file name plus .htm, with the quoted cell
		// unquoted in one td.
		assertTrue(html, html.contains("<h1>data.s.csv.htm</h1>") && html.contains("<td>a</td><td>2,3</td>"));
	}

	/** A scenario in .xlsx made by POI opens, is saved back as .xlsx, and its suite line runs only the test case that it names. */
	@Test
	public void editsAndRunsAnXlsxScenario() throws Exception {
		ExcelPOI excel = new ExcelPOI(scripts.resolve("cases.xlsx").toString());
		excel.createNew();
		excel.setData(new String[][] {{"TestCase", "Key Word", "Argument 1", "Argument 2"}, {"first", "_assertEqual", "1", "1"}, {"second", "_assertEqual", "1", "2"}});
		open("cases.xlsx");
		// The sheet is shown as CSV: one line per row, cells joined by commas.
		assertEquals("TestCase,Key Word,Argument 1,Argument 2\nfirst,_assertEqual,1,1\nsecond,_assertEqual,1,2", field("contents").getAttribute("value"));
		type("contents", "TestCase,Key Word,Argument 1,Argument 2\nfirst,_assertEqual,2,2\nsecond,_assertEqual,1,2\n");
		click("save");
		assertEquals("Saved", text("message"));
		// An .xlsx file is a zip archive, and zip files start with the bytes PK.
		assertEquals("PK", read(scripts.resolve("cases.xlsx")).substring(0, 2));
		// A suite line names the script, the start page and, after testcases=, the cases to run.
		Files.write(scripts.resolve("first.suite"), ("cases.xlsx " + page + " testcases=first\n").getBytes(StandardCharsets.UTF_8));
		open("first.suite");
		type("baseURL", page);
		click("run");
		assertEquals("SUCCESS", runStatus());
		// The list starts with the column name; only "first" follows, and SUCCESS above also shows
		// that "second", whose assertion compares 1 with 2, never ran.
		assertEquals(List.of("TESTCASEREPORTID", "first"), ReportDB.getInstance().selectAs1DList("select TESTCASEREPORTID from TESTCASEREPORTS where SCRIPTNAME='cases.xlsx'"));
	}
}
