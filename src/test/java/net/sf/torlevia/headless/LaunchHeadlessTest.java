package net.sf.torlevia.headless;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.test.ChromeHLHelper;
import net.sf.torlevia.util.Utils;

/**
 * LaunchHeadless on an install folder of the test's own (the shipped config and htdocs), with
 * Debian's chromedriver linked where ChromeHLHelper looks for it, as the README says.
 */
public class LaunchHeadlessTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
		Path base = Files.createTempDirectory("base");
		Files.createSymbolicLink(base.resolve("config"), Paths.get("config").toAbsolutePath());
		Files.createSymbolicLink(base.resolve("htdocs"), Paths.get("htdocs").toAbsolutePath());
		Files.createDirectories(base.resolve("ext/headless/chrome"));
		Files.createSymbolicLink(base.resolve("ext/headless/chrome/chromedriver"), Paths.get("/usr/bin/chromedriver"));
		Configuration.init(base.toString(), TestServer.userdata.toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		ChromeHLHelper.kill("headless1");
		TestServer.stop();
	}

	@Test
	public void opensAPageInAHeadlessSession() throws Exception {
		AtomicReference<String> agent = new AtomicReference<String>();
		byte[] body = "<html><body>hello</body></html>".getBytes(StandardCharsets.UTF_8);
		TestServer.web.createContext("/headless.html", ex -> {
			agent.set(ex.getRequestHeaders().getFirst("User-Agent"));
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		String page = "http://127.0.0.1:" + TestServer.web.getAddress().getPort() + "/headless.html";
		int port = TestServer.server.getLocalPort();
		LaunchHeadless.main(new String[] {"" + port, "chrome", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--ignore-certificate-errors",
				"--user-data-dir=" + Files.createTempDirectory("profile"), "--proxy-server=127.0.0.1:" + port, "--proxy-bypass-list=<-loopback>",
				"http://" + Configuration.getCommonDomain() + "/_s_/dyn/Player_auto?sahisid=headless1&startUrl=" + Utils.encode(page)});
		for (int i = 0; i < 100 && agent.get() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(true, agent.get().contains("HeadlessChrome"));
	}
}
