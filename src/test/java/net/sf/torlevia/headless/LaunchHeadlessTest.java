/*
 * Runs LaunchHeadless against the test server with an install folder built from links to the
 * shipped config and htdocs and to the system chromedriver. Headless Chrome starts through the
 * server's proxy with Player_auto for session headless1. A local page records the User-Agent
 * header to show that the headless browser loaded it. A script then played in that session takes
 * two screenshots, and their widths show the resize option at work.
 */
package net.sf.torlevia.headless;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.test.ChromeHLHelper;
import net.sf.torlevia.util.Utils;

/**
 * LaunchHeadless on an install folder of the test's own (the shipped config and htdocs), with
 * Debian's chromedriver linked where ChromeHLHelper looks for it, as the README says.
 */
public class LaunchHeadlessTest {
	@BeforeClass
	public static void start() throws Exception {
		// The second argument adds this property, which lets pages of the headless session be
		// matched to it by user agent.
		TestServer.start(0, "session.by_user_agent.enabled=true\n");
		Path base = Files.createTempDirectory("base");
		// Links stand in for copies of the shipped folders, so the install folder needs only the
		// chromedriver path of its own.
		Files.createSymbolicLink(base.resolve("config"), Paths.get("config").toAbsolutePath());
		Files.createSymbolicLink(base.resolve("htdocs"), Paths.get("htdocs").toAbsolutePath());
		Files.createDirectories(base.resolve("ext/headless/chrome"));
		// The link must point to an existing /usr/bin/chromedriver, or launching fails.
		Files.createSymbolicLink(base.resolve("ext/headless/chrome/chromedriver"), Paths.get("/usr/bin/chromedriver"));
		// Must come after the links exist, and it points Configuration at the linked base and the
		// server's userdata.
		Configuration.init(base.toString(), TestServer.userdata.toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The headless session is killed before the server stops.
		ChromeHLHelper.kill("headless1");
		TestServer.stop();
	}

	@Test
	public void opensAPageInAHeadlessSession() throws Exception {
		AtomicReference<String> agent = new AtomicReference<String>();
		byte[] body = "<html><body>hello</body></html>".getBytes(StandardCharsets.UTF_8);
		// The handler runs on the HTTP server's thread, so the User-Agent is handed to the test
		// thread through an AtomicReference.
		TestServer.web.createContext("/headless.html", ex -> {
			agent.set(ex.getRequestHeaders().getFirst("User-Agent"));
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		String page = "http://127.0.0.1:" + TestServer.web.getAddress().getPort() + "/headless.html";
		int port = TestServer.server.getLocalPort();
		LaunchHeadless.main(new String[] {"" + port, "chrome", "--headless", "--disable-features=HttpsUpgrades", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--ignore-certificate-errors",
				"--user-data-dir=" + Files.createTempDirectory("profile"), "--proxy-server=127.0.0.1:" + port, "--proxy-bypass-list=<-loopback>",
				"http://" + Configuration.getCommonDomain() + "/_s_/dyn/Player_auto?sahisid=headless1&startUrl=" + Utils.encode(page)});
		// Waits up to 600 times 100 ms, one minute, for the page request.
		for (int i = 0; i < 600 && agent.get() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(true, agent.get().contains("HeadlessChrome"));

		// A script played in that session (its pages find it by user agent) takes its screenshots through the session's driver.
		Path script = Files.createTempDirectory("scripts").resolve("shots.sah");
		Files.write(script, "var half = {resizePercentage: 50};\n_takeScreenShot(\"hl.png\");\n_takePageScreenShot(null, \"half.png\", false, half);\n".getBytes(StandardCharsets.UTF_8));
		Session session = Session.getInstance("headless1");
		TestServer.local("/_s_/dyn/Player_start?sahisid=headless1&file=" + Utils.encode(script.toString()));
		// Until the script runner exists, isPlaying may not yet be true, so the loop also waits
		// for the runner, with the same one-minute limit.
		for (int i = 0; i < 600 && (session.getScriptRunner() == null || session.isPlaying()); i++) {
			Thread.sleep(100);
		}
		BufferedImage whole = ImageIO.read(script.resolveSibling("hl.png").toFile());
		BufferedImage half = ImageIO.read(script.resolveSibling("half.png").toFile());
		// resizePercentage 50 halves the width with integer division: a width of 800 gives 400,
		// and 801 also gives 400.
		assertEquals(whole.getWidth() / 2, half.getWidth());
	}
}
