/*
 * Drives the controller in a proxied headless Chromium, and in some tests calls the server's
 * dynamic URLs directly for a named session. openController loads the served calc page in a new
 * tab and opens the controller with the gesture. It returns the page and controller window
 * handles, and the tests switch between them to act in one window and check the other. waitFor
 * polls a condition so each step can wait for the asynchronous page-to-controller traffic. The
 * server, the served page and the driver are static and shared by all tests, so every test opens
 * its own tab and session.
 */
package net.sf.torlevia.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WindowType;
import org.openqa.selenium.interactions.Actions;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.Utils;

/**
 * The controller in headless Chromium through the server behind the licence: a proxied page opens
 * it with CTRL-ALT-double-click, and it records, plays, runs steps in the page and shows what the
 * page sends it. Each test opens the page afresh, which starts a session of its own.
 */
public class ControllerTest {
	/**
	 * URL at which the test server serves examples/calc.html, set once in start.
	 */
	static String page;
	/**
	 * One browser shared by every test; windows opened by earlier tests stay open.
	 */
	static WebDriver driver;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
		page = TestServer.serve("/calc.html", "text/html", Files.readAllBytes(Paths.get("examples/calc.html")));
		driver = TestServer.proxiedChromium();
	}

	@AfterClass
	public static void stop() throws Exception {
		driver.quit();
		TestServer.stop();
	}

	/**
	 * Tries up to 100 times with a 100 ms sleep, about ten seconds in all. The final assert checks
	 * the condition once more, so a condition that turns true during the last sleep still passes,
	 * and a timeout fails as an assertion.
	 */
	static void waitFor(Supplier<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.get());
	}

	/** Loads the page in its own window and opens its controller; the driver is left in the controller. */
	static String[] openController() throws Exception {
		driver.switchTo().newWindow(WindowType.TAB).get(page);
		String pageWindow = driver.getWindowHandle();
		waitFor(() -> !driver.findElements(By.id("a")).isEmpty());
		Thread.sleep(500);
		// Handles before the gesture, so switchToNewWindow can tell which window the gesture
		// opened.
		Set<String> windows = driver.getWindowHandles();
		// CTRL and ALT are held during the double-click on field a and released afterwards, so
		// later actions in the shared driver run without modifiers.
		new Actions(driver).keyDown(Keys.CONTROL).keyDown(Keys.ALT).doubleClick(driver.findElement(By.id("a"))).keyUp(Keys.ALT).keyUp(Keys.CONTROL).perform();
		switchToNewWindow(windows);
		// The controller counts as ready once its URL is the controller page and its state field
		// is not empty.
		waitFor(() -> driver.getCurrentUrl().contains("/_s_/spr/controller.htm") && !text("state").isEmpty());
		// The page learns that its controller is open at its next ping.
		Thread.sleep(1000);
		// The page handle is always index 0 and the controller handle index 1, and callers rely on
		// this order.
		return new String[] {pageWindow, driver.getWindowHandle()};
	}

	static void switchToNewWindow(Set<String> before) throws Exception {
		waitFor(() -> driver.getWindowHandles().size() > before.size());
		Set<String> handles = new HashSet<String>(driver.getWindowHandles());
		handles.removeAll(before);
		// If more than one window appeared, the set's iteration order decides which one is taken.
		driver.switchTo().window(handles.iterator().next());
	}

	static String text(String id) {
		WebElement el = driver.findElement(By.id(id));
		// Form fields report their value attribute and other elements their visible text, so ids
		// such as state, step, result and logs read the same whatever element holds them.
		return el.getTagName().matches("input|textarea|select") ? el.getAttribute("value") : el.getText();
	}

	@Test
	public void ctrlAltDoubleClickOpensTheControllerOfThePagesSession() throws Exception {
		openController();
		// The controller is served on the common domain, not on the host of the proxied page.
		assertTrue(driver.getCurrentUrl().startsWith("http://" + Configuration.getCommonDomain() + "/"));
		// The sid shown in the controller must name a known session that is marked as having its
		// controller open.
		assertTrue(Session.getSessions().get(text("sid")).isControllerOpen());
		assertEquals("not recording", text("state"));
	}

	/** Records, from the controller, a value and a click in the page into the file named name. */
	static void record(String name) throws Exception {
		String[] windows = openController();
		// Clearing first leaves only name in the field, so an empty name leaves it blank.
		driver.findElement(By.id("file")).clear();
		driver.findElement(By.id("file")).sendKeys(name);
		driver.findElement(By.id("record")).click();
		waitFor(() -> text("state").startsWith("recording"));
		driver.switchTo().window(windows[0]);
		Thread.sleep(1000);
		// Typing 7 into a and clicking Add give exactly two steps, _setValue and _click, which the
		// file tests compare.
		driver.findElement(By.id("a")).sendKeys("7");
		driver.findElement(By.cssSelector("input[value=Add]")).click();
		driver.switchTo().window(windows[1]);
		// Stopping only after the click shows in the recorded list ensures that both steps were
		// recorded before the stop.
		waitFor(() -> text("recorded").contains("_click"));
		driver.findElement(By.id("stopRecord")).click();
		waitFor(() -> text("state").startsWith("not recording"));
	}

	@Test
	public void recordsIntoANewFile() throws Exception {
		record("new");
		// The name new ends up as scripts/new.sah under userdata.
		Path file = TestServer.userdata.resolve("scripts/new.sah");
		assertEquals("_setValue(_textbox(\"a\"), \"7\");\n_click(_button(\"Add\"));\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	/** With no file name the steps go to the session's file in the temp folder, as Recorder_start picks for a blank name. */
	@Test
	public void recordsWithNoFileNameIntoTheSessionsTempFile() throws Exception {
		record("");
		// A blank name gives recorded_ plus the session id plus .sah in the temp folder; sid is
		// read from the controller, where record leaves the driver.
		Path file = Paths.get(Configuration.getTempDir(), "recorded_" + text("sid") + ".sah");
		assertEquals("_setValue(_textbox(\"a\"), \"7\");\n_click(_button(\"Add\"));\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	@Test
	public void playsAChosenScriptInThePage() throws Exception {
		Path script = TestServer.userdata.resolve("scripts/sum.sah");
		Files.createDirectories(script.getParent());
		// Files.copy without options throws if scripts/sum.sah already exists.
		Files.copy(Paths.get("examples/sum.sah"), script);
		String[] windows = openController();
		// The option is matched by the end of its value, so the full value need not be known.
		waitFor(() -> driver.findElements(By.cssSelector("#scripts option[value$='sum.sah']")).size() > 0);
		driver.findElement(By.cssSelector("#scripts option[value$='sum.sah']")).click();
		driver.findElement(By.id("play")).click();
		waitFor(() -> text("logs").contains("SCRIPT_END"));
		// The log must end with the last assertion passing and then SCRIPT_END: SUCCESS; the log
		// is the failure message.
		assertTrue(text("logs"), text("logs").endsWith("SUCCESS: _assertEqual(\"5\", _getValue(_textbox(\"sum\")))\nSCRIPT_END: SUCCESS"));
		driver.switchTo().window(windows[0]);
		// The page's sum field holding 5 shows that the script ran in the page, not only in the
		// controller.
		assertEquals("5", driver.findElement(By.id("sum")).getAttribute("value"));
	}

	@Test
	public void runsAStepFromTheStepBoxInThePage() throws Exception {
		String[] windows = openController();
		driver.findElement(By.id("step")).sendKeys("_setValue(_textbox(\"a\"), \"4\")");
		driver.findElement(By.id("test")).click();
		driver.switchTo().window(windows[0]);
		// The first step is checked in the page window; the second step, a getter, is then checked
		// by its value in the controller's result field.
		waitFor(() -> "4".equals(driver.findElement(By.id("a")).getAttribute("value")));
		driver.switchTo().window(windows[1]);
		driver.findElement(By.id("step")).clear();
		driver.findElement(By.id("step")).sendKeys("_getValue(_textbox(\"a\"))");
		driver.findElement(By.id("test")).click();
		waitFor(() -> "4".equals(text("result")));
	}

	/** Pointing with CTRL held shows the accessor, a click shows its step, and Assertions the element's assertions. */
	@Test
	public void showsTheAccessorStepAndAssertionsOfThePage() throws Exception {
		String[] windows = openController();
		driver.switchTo().window(windows[0]);
		WebElement add = driver.findElement(By.cssSelector("input[value=Add]"));
		// CTRL is held only while the pointer moves onto Add, with no click, and this must fill
		// the controller's accessor field.
		new Actions(driver).keyDown(Keys.CONTROL).moveToElement(add).keyUp(Keys.CONTROL).perform();
		driver.switchTo().window(windows[1]);
		waitFor(() -> "_button(\"Add\")".equals(text("accessor")));
		driver.switchTo().window(windows[0]);
		driver.findElement(By.id("a")).sendKeys("1");
		// Clicking b after typing in a moves focus away from a; the controller's step field then
		// holds the setValue step for a.
		driver.findElement(By.id("b")).click();
		driver.switchTo().window(windows[1]);
		waitFor(() -> "_setValue(_textbox(\"a\"), \"1\");".equals(text("step")));
		driver.findElement(By.id("assert")).click();
		// Assertions are offered for the element last pointed at, the Add button, and not for
		// field a. startsWith allows further assertions to follow these three.
		waitFor(() -> text("step").startsWith("_assertExists(_button(\"Add\"));\n_assertVisible(_button(\"Add\"));\n_assertEqual(\"Add\", _getText(_button(\"Add\")));"));
	}

	@Test
	public void showActiveSessionsListsTwoSessionsAndOpensTheControllerOfOne() throws Exception {
		String[] first = openController();
		String firstId = text("sid");
		driver.switchTo().window(first[0]);
		// The ?second query gives a second page load, and so a second session, to tell apart in
		// the listing.
		driver.switchTo().newWindow(WindowType.TAB).get(page + "?second");
		driver.switchTo().newWindow(WindowType.TAB).get("http://" + Configuration.getCommonDomain() + "/_s_/dyn/ControllerUI_showActiveSessions");
		// The listing is ready once the second page's URL appears in it.
		waitFor(() -> driver.findElement(By.id("sessions")).getText().contains(page + "?second"));
		String rows = driver.findElement(By.id("sessions")).getText();
		assertTrue(rows, rows.contains(firstId));
		// The first cell of the ?second row is taken as that session's id. The last wait checks
		// that the controller opened from the row's link shows this id.
		String second = driver.findElement(By.xpath("//tr[contains(., '?second')]/td[1]")).getText();
		Set<String> windows = driver.getWindowHandles();
		driver.findElement(By.xpath("//tr[contains(., '?second')]//a")).click();
		switchToNewWindow(windows);
		waitFor(() -> second.equals(text("sid")) && !text("state").isEmpty());
	}

	@Test
	public void servesTheRootCertATranslationAndTheApiNames() throws Exception {
		// Makes sure the certificate generation files exist before the root certificate is
		// requested.
		SSLHelper.checkAndCreateCertGenFiles();
		byte[] cert = TestServer.body(TestServer.open("http://localhost:" + TestServer.server.getLocalPort() + "/_s_/dyn/ControllerUI_getRootCert", false));
		// The served body must equal, byte for byte, the CA file under userdata's certgen folder.
		assertArrayEquals(Files.readAllBytes(TestServer.userdata.resolve("certgen/X509CA/ca/new_ca.crt")), cert);
		// _near wraps near, assertValue becomes _assertEqual with the expected value first, and
		// assertChecked and assertNotChecked become _assertTrue and _assertFalse of _isChecked,
		// with the message kept.
		assertEquals("_click(_link(\"Login\", _near(_span(\"x\"))));\n_assertEqual(\"5\", _getValue(_textbox(\"sum\")));\n"
				+ "_assertTrue(_isChecked(_checkbox(\"x\")));\n_assertFalse(_isChecked(_checkbox(\"y\")), \"off\");",
				TestServer.local("/_s_/dyn/ControllerUI_translateJavaToSahi?java=" + Utils.encode("browser.link(\"Login\").near(browser.span(\"x\")).click();\n"
						+ "browser.textbox(\"sum\").assertValue(\"5\");\nbrowser.checkbox(\"x\").assertChecked();\nbrowser.checkbox(\"y\").assertNotChecked(\"off\");")));
		String keyWords = TestServer.local("/_s_/dyn/ControllerUI_getKeyWords");
		// Keywords come as a semicolon-joined list, so each name is checked with its surrounding
		// semicolons.
		assertTrue(keyWords, keyWords.contains(";_click;") && keyWords.contains(";_assertEqual;") && keyWords.contains(";_include;") && !keyWords.contains("null"));
		String actions = TestServer.local("/_s_/dyn/ControllerUI_getKeyWords?type=action");
		// With type=action only action names remain and no assertion is listed.
		assertTrue(actions, actions.contains(";_click;") && !actions.contains("_assert"));
		String apis = TestServer.local("/_s_/dyn/pro/SahiAPIHelper_getAllSahiApi");
		assertTrue(apis, apis.startsWith("[\"_blur\",") && apis.contains("\"_assertEqual\"") && !apis.contains("null"));
		String accessors = TestServer.local("/_s_/dyn/pro/SahiAPIHelper_getAccessorsInfo");
		assertTrue(accessors, accessors.contains("\"accessor\":\"_password\",\"element\":\"input of type password\""));
		assertTrue(TestServer.local("/_s_/dyn/ControllerUI_getChangeLog").startsWith("Build 1 (10.0.0)<br/>&nbsp;&nbsp;&nbsp;&nbsp;The controller"));
		Files.copy(Paths.get("userdata/config/function_names.txt"), TestServer.userdata.resolve("config/function_names.txt"));
		// Even with the shipped function_names.txt copied into userdata, the function name list is
		// empty.
		assertEquals("[]", TestServer.local("/_s_/dyn/ControllerUI_functionNameListJSON"));
	}

	/** In an interactive scenario run the chosen file is the library that a recorded function goes to; the steps go to a temp file and step-wise. */
	@Test
	public void recordsAFunctionIntoTheScenarioLibraryInAnInteractiveRun() throws Exception {
		// The interactive flag must be set before Recorder_start so that the chosen file becomes
		// the library.
		Session.getInstance("interactive", false).setInteractiveRun(true);
		Path lib = TestServer.userdata.resolve("scripts/lib.sah");
		// %s takes the command name, and the trailing ampersand lets further parameters be
		// appended.
		String sid = "/_s_/dyn/%s?sahisid=interactive&";
		TestServer.local(String.format(sid, "Recorder_start") + "file=" + Utils.encode(lib.toString()));
		TestServer.local(String.format(sid, "Recorder_record") + "domain=&popup=&webcontext=&applicationType=BROWSER&step=" + Utils.encode("_click(_link(\"x\"));"));
		// The step-wise list holds the step with no newline, while the file form below ends each
		// step with a newline.
		assertEquals("_click(_link(\"x\"));", TestServer.local(String.format(sid, "StepWiseRecorder_getSteps")));
		// The recorded step goes to the temp file; lib.sah later holds only the saved function, so
		// the step never reached it.
		assertEquals("_click(_link(\"x\"));\n", TestServer.local(String.format(sid, "Recorder_getAllStepsAndDeleteFile")));
		// The function text is written to the file chosen at Recorder_start.
		TestServer.local(String.format(sid, "ControllerUI_saveFunction") + "contents=" + Utils.encode("function f() {\n_click(_link(\"x\"));\n}\n"));
		assertEquals("function f() {\n_click(_link(\"x\"));\n}\n", new String(Files.readAllBytes(lib), StandardCharsets.UTF_8));
	}

	/** A step recorded as previous goes before the last step, once, in the file and step-wise. */
	@Test
	public void recordsAPreviousStepBeforeTheLastStepOnce() throws Exception {
		// The parameters shared by every call are in the template, so each call adds only its
		// step.
		String sid = "/_s_/dyn/%s?sahisid=previous&domain=&popup=&webcontext=&applicationType=BROWSER&";
		TestServer.local(String.format(sid, "Recorder_start"));
		TestServer.local(String.format(sid, "Recorder_record") + "step=" + Utils.encode("_click(_link(\"x\"));"));
		TestServer.local(String.format(sid, "Recorder_record") + "isPrevious=true&step=" + Utils.encode("_click(_link(\"y\"));"));
		// Step-wise steps are joined by the divider string. y, recorded second with isPrevious,
		// comes before x and appears once in each form.
		assertEquals("_click(_link(\"y\"));__xxSAHIDIVIDERxx___click(_link(\"x\"));", TestServer.local(String.format(sid, "StepWiseRecorder_getSteps")));
		assertEquals("_click(_link(\"y\"));\n_click(_link(\"x\"));\n", TestServer.local(String.format(sid, "Recorder_getAllStepsAndDeleteFile")));
	}

	/** A previous step as the first step of a recording has no last step to go before, so it is kept as the first. */
	@Test
	public void recordsAPreviousStepThatComesFirstAsTheFirstStep() throws Exception {
		String sid = "/_s_/dyn/%s?sahisid=previousFirst&domain=&popup=&webcontext=&applicationType=BROWSER&";
		TestServer.local(String.format(sid, "Recorder_start"));
		TestServer.local(String.format(sid, "Recorder_record") + "isPrevious=true&step=" + Utils.encode("_click(_link(\"y\"));"));
		TestServer.local(String.format(sid, "Recorder_record") + "step=" + Utils.encode("_click(_link(\"x\"));"));
		// With no earlier step, the previous step y stays first and x follows it.
		assertEquals("_click(_link(\"y\"));__xxSAHIDIVIDERxx___click(_link(\"x\"));", TestServer.local(String.format(sid, "StepWiseRecorder_getSteps")));
	}
}
