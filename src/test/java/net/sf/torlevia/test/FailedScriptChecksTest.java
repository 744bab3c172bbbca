package net.sf.torlevia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Test;

import junit.framework.TestResult;
import junit.framework.TestSuite;
import net.sf.torlevia.TestServer;

/**
 * The failing-script checks (a JUnit 3 class under src/main, named by the subclass), run with
 * JUnit as the README says, on this machine's chromium and the shipped demo pages: on a base
 * folder whose config and htdocs are the shipped ones and whose userdata holds the settings (this
 * server's port, the database) and a copy of the shipped scripts. Every check passes; one fails
 * once its reference is changed.
 */
public abstract class FailedScriptChecksTest {
	static String settings = "";

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	abstract Class<? extends FailedScriptTestCase> checks();

	@Test
	public void everyCheckPassesAndOneFailsOnceItsReferenceIsChanged() throws Exception {
		String all = "session.by_user_agent.enabled=true\n" + settings;
		TestServer.start(0, all);
		Path base = Files.createTempDirectory("base");
		Files.createSymbolicLink(base.resolve("config"), Paths.get("config").toAbsolutePath());
		Files.createSymbolicLink(base.resolve("htdocs"), Paths.get("htdocs").toAbsolutePath());
		Path config = Files.createDirectories(base.resolve("userdata/config"));
		Files.copy(Paths.get("userdata/config/browser_types.xml"), config.resolve("browser_types.xml"));
		Files.write(config.resolve("userdata.properties"), ("proxy.port=" + TestServer.server.getLocalPort() + "\n" + all).getBytes(StandardCharsets.UTF_8));
		Path shipped = Paths.get("userdata/scripts");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, base.resolve("userdata").resolve(shipped.getParent().relativize(file)));
			}
		}
		Path demo = base.resolve("userdata/scripts/internal/shouldfail/demo");
		for (String page : new String[] {"index.html", "training/login.htm", "positionalApiTest.htm"}) {
			TestServer.serve("/demo/" + page.replace("index.html", ""), "text/html", Files.readAllBytes(demo.resolve(page)));
		}
		System.setProperty("basedir", base.toString());
		System.setProperty("browser", "chromium");
		System.setProperty("baseurl", TestServer.serve("/", "text/html", new byte[0]).replaceAll("/$", ""));

		TestResult result = junit.textui.TestRunner.run(new TestSuite(checks()));
		assertTrue(result.wasSuccessful());
		Path reference = base.resolve("userdata/scripts/internal/shouldfail/click_null.xml");
		Files.write(reference, new String(Files.readAllBytes(reference), StandardCharsets.UTF_8).replace("FAILURE", "SUCCESS").getBytes(StandardCharsets.UTF_8));
		result = new TestResult();
		TestSuite.createTest(checks(), "testScriptFailsIfClick_null").run(result);
		assertEquals(1, result.failureCount());
	}
}
