/*
 * Runs in two phases against the database described by the subclass's settings. First it starts
 * the server's main class in a child JVM on a fresh user data folder and checks what it printed.
 * Then it starts the test server with the same settings, checks the stored version and the
 * metadata table, runs a two-script suite with the command-line runner, and checks the script rows
 * and the suite report.
 */
package in.co.torlevia.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;

import in.co.torlevia.distributed.DSahiRunner;
import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.plugin.DBClient;

/**
 * The reports database on a database server (the subclasses name it): the README's start creates
 * the report tables there (and the metadata tables in another database) and then stops at the
 * licence check; behind the check, a two-script suite's results land there, and the suite report
 * shows them.
 */
public abstract class ReportDatabaseTest {
	static String settings;

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void startCreatesTheTablesAndASuiteRunLandsThere() throws Exception {
		Path userdata = Files.createTempDirectory("userdata");
		Files.createDirectories(userdata.resolve("config"));
		Files.write(userdata.resolve("config/userdata.properties"), settings.getBytes(StandardCharsets.UTF_8));
		// Uses the test's own java binary and class path, passing "." as the install folder and
		// the new user data folder.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"net.sf.torlevia.Proxy", ".", userdata.toString()).redirectErrorStream(true).start();
		// waitFor fails the test if the child still runs after 120 seconds; its output, merged
		// with stderr, is read only after it exits.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("Hidden text is not decoded in this build"));

		TestServer.start(0, "session.by_user_agent.enabled=true\n" + settings);
		DBClient db = new DBClient(Configuration.getDBDriverName(), Configuration.getDBJdbcURL(), Configuration.getDBUserName(), Configuration.getDBPassword());
		// The version row, read from row 1 of the result, must hold the current version timestamp.
		assertEquals(Configuration.getVersionTimeStamp(), db.getResult("select SAHIVALUE from SAHIINFO where SAHIKEY='versionNo'").get(1).get(0));
		// The metadata tables are reached with their own driver, URL and credentials, apart from
		// the reports database.
		DBClient metadata = new DBClient(Configuration.getMetaDataDBDriverName(), Configuration.getMetaDataDBJdbcURL(), Configuration.getMetaDataDBUserName(),
				Configuration.getMetaDataDBPassword());
		assertEquals(1, metadata.getResult("select FILEPATH from FILE_METADATA").size());
		String page = TestServer.serve("/page.html", "text/html", "<html><body><span id='r'>5</span></body></html>".getBytes(StandardCharsets.UTF_8));
		Path scripts = Files.createTempDirectory("scripts");
		Files.write(scripts.resolve("right.sah"), "_assertEqual(\"5\", _getText(_span(\"r\")));\n".getBytes(StandardCharsets.UTF_8));
		Files.write(scripts.resolve("wrong.sah"), "_assertEqual(\"6\", _getText(_span(\"r\")));\n".getBytes(StandardCharsets.UTF_8));
		Files.write(scripts.resolve("two.suite"), "right.sah\nwrong.sah\n".getBytes(StandardCharsets.UTF_8));
		// One thread, non-distributed, on the test server's port, with the served page as base URL
		// so both scripts read its span holding 5.
		DSahiRunner.main(new String[] {"-suite", scripts.resolve("two.suite").toString(), "-browserDeviceParams", "chromium", "-baseURL", page, "-host",
				"localhost", "-port", "" + TestServer.server.getLocalPort(), "-threads", "1", "-isNonDistributedRun", "true"});

		List<ArrayList<String>> scriptRows = db.getResult("select SCRIPTNAME, SCRIPTSTATUS from SCRIPTREPORTS order by SCRIPTNAME");
		// Ordered by name, right.sah (expects 5) succeeds and wrong.sah (expects 6) fails; row 0
		// is skipped as at the version check.
		assertEquals("[[right.sah, SUCCESS], [wrong.sah, FAILURE]]", scriptRows.subList(1, scriptRows.size()).toString());
		String html = TestServer.local("/_s_/dyn/pro/DBReports_suiteReport?id=latest");
		// The suite shows FAILURE although one of its two scripts succeeded.
		assertTrue(html, html.contains("two.suite: <span class=\"FAILURE\">FAILURE</span>"));
		assertTrue(html, html.contains(">right.sah</a></td><td class=\"SUCCESS\">SUCCESS</td>"));
		assertTrue(html, html.contains(">wrong.sah</a></td><td class=\"FAILURE\">FAILURE</td>"));
	}
}
