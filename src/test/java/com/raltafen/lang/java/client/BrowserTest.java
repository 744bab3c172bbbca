/*
 * Drives a calculator page through the Browser client. One class-wide setup starts the test
 * server, serves examples/calc.html and opens a shared Browser on it. Each test first navigates
 * back to that page, so values typed by an earlier test don't carry over whatever order JUnit
 * picks. Teardown kills the browser through the session's launcher while the server still runs,
 * then stops the server.
 */
package com.raltafen.lang.java.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.session.Session;

/**
 * The client library drives headless Chromium through the server behind the licence, on its
 * default port: the server launches the browser type at the example's page.
 */
public class BrowserTest {
	static String page;
	static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		// Settings go in as newline-separated key=value lines; this turns on the two named
		// switches.
		TestServer.start(9999, "session.by_user_agent.enabled=true\nbrowser.cdp_debugging.enabled=true\n");
		page = TestServer.serve("/calc.html", "text/html", Files.readAllBytes(Paths.get("examples/calc.html")));
		browser = new Browser("localhost", "chromium", page);
	}

	@AfterClass
	public static void stop() throws Exception {
		Session.getInstance(browser.sessionId).getLauncher().kill();
		TestServer.stop();
	}

	@Test
	public void fillsClicksAndReadsBack() {
		browser.navigateTo(page);
		browser.textbox("a").setValue("2");
		browser.textbox("b").setValue("3");
		browser.button("Add").click();
		// getValue returns text, so 2 and 3 added by the page are compared as the string "5".
		assertEquals("5", browser.textbox("sum").getValue());
	}

	@Test
	public void collectsWhatAnAccessorFinds() {
		browser.navigateTo(page);
		// The page must hold exactly three textboxes, the a, b and sum fields used above.
		assertEquals(3, browser.collect(browser.textbox(0)).size());
		assertEquals(Arrays.asList("Add"), browser.collectAttributes(browser.button("Add"), "value"));
	}

	@Test
	public void savesAScreenShotOfThePage() throws Exception {
		browser.navigateTo(page);
		browser.textbox("a").setValue("2");
		browser.textbox("b").setValue("3");
		File png = TestServer.userdata.resolve("page.png").toFile();
		browser.takeScreenShot(png.getPath());
		BufferedImage image = ImageIO.read(png);
		// Both sides are built as "WxH" text, e.g. "800x600", so a failure shows both sizes in one
		// message.
		assertEquals(browser.fetch("window.innerWidth") + "x" + browser.fetch("window.innerHeight"), image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void aScreenShotWithNoWayToCaptureFailsSayingSo() {
		Session session = Session.getInstance(browser.sessionId);
		String endPoint = session.getDevToolsEndPoint();
		// With no endpoint the screenshot must take the failing path; the finally block restores
		// the endpoint because the session is shared with the screenshot test.
		session.setDevToolsEndPoint(null);
		try {
			browser.takeScreenShot(TestServer.userdata.resolve("none.png").toString());
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No screenshot: this session has neither a DevTools endpoint"));
		} finally {
			session.setDevToolsEndPoint(endPoint);
		}
	}

	@Test
	public void aMissingElementIsAnExecutionException() {
		try {
			browser.textbox("nothing").setValue("1");
			fail();
		} catch (ExecutionException e) {
			// The message must quote the accessor that found nothing, here _textbox("nothing").
			assertTrue(e.getMessage(), e.getMessage().contains("_textbox(\"nothing\")"));
		}
	}
}
