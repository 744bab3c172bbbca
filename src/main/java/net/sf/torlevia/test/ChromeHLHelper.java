/*
 * Launches Chrome through a shared ChromeDriverService and tracks each browser under a session id
 * read from the sahisid parameter of its URL, so later screenshot and kill calls can find it. The
 * static block points webdriver.chrome.driver at the platform-specific executable under the base
 * directory and starts the service on a free port. launchChromeHL restarts the service if it is
 * not running. The first driver for an id goes into drivers, and any later ones for that id go
 * into allDrivers. kill quits both kinds and stops the service once drivers is empty.
 */
package net.sf.torlevia.test;

import inco.sahi.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

public class ChromeHLHelper {

	/**
	 * Holds one primary driver per session id, and it is the only one the screenshot methods use.
	 */
	private static volatile ConcurrentMap<String, WebDriver> drivers = new ConcurrentHashMap<String, WebDriver>();
	/**
	 * Extra drivers launched for an id already present in drivers; they are kept only so that kill
	 * can quit them.
	 */
	private static volatile ConcurrentMap<String, List<WebDriver>> allDrivers = new ConcurrentHashMap<String, List<WebDriver>>();
	private static ChromeDriverService service;
	private static Logger logger = Configuration.getLogger("net.sf.torlevia.test.ChromeHLHelper");

	static {
		String driverName = null;
		if (Utils.isWindows()) {
			driverName = "chromedriver.exe";
		} else {
			driverName = "chromedriver";
		}

		String driverPath = Configuration.getBaseDir() + "/ext/headless/chrome/" + driverName;
		System.setProperty("webdriver.chrome.driver", driverPath);
		try {

			service = new ChromeDriverService.Builder().usingDriverExecutable(new File(driverPath)).usingAnyFreePort()
					.build();

			service.start();

		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	private static void startDriver() throws Exception {
		service.start();
		logger.fine("ChromeDriverService started");
	}

	public static synchronized void launchChromeHL(String command[]) {
		try {
			ChromeOptions chromeOptions = new ChromeOptions();
			// Skips indexes 0 and 1 and treats the last element as the URL, so every element in
			// between becomes a Chrome argument. For example, {a, b, --headless,
			// --window-size=800,600, url} adds two arguments.
			for (int i = 2; i < command.length - 1; i++) {
				chromeOptions.addArguments(command[i]);
			}
			chromeOptions.addArguments("disable-dev-shm-usage");

			if (!service.isRunning()) {
				try {
					startDriver();
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			WebDriver driver = null;

			// If connecting to the service fails, this falls back to a ChromeDriver started
			// directly with the same options.
			try {
				driver = new RemoteWebDriver(service.getUrl(), chromeOptions);
			} catch (Exception e) {
				logger.fine(e.getMessage());
				logger.info("Launching driver directly");
				driver = new ChromeDriver(chromeOptions);
			}

			String url = command[command.length - 1];
			String sessionId = getSessionId(url);
			logger.info("Creating driver with session: " + sessionId);

			// The check and the insert run inside this synchronized method, so two launches for
			// one id cannot both become primary.
			if(!drivers.containsKey(sessionId)) {
				drivers.putIfAbsent(sessionId, driver);
			}
			else {
				// if a driver already exists with this session id, add to the
				// list of drivers keyed by session id so that it can be closed later.
				logger.info("Duplicate request for same session Id.");
				List<WebDriver> driverList = new ArrayList<WebDriver>();
				if (allDrivers.containsKey(sessionId)) {
					driverList = allDrivers.get(sessionId);
				}
				driverList.add(driver);
				allDrivers.put(sessionId, driverList);
			}

			// Navigation happens after registration, so the driver stays tracked for kill even if
			// get throws; that exception is then logged below.
			driver.get(url);

		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public static String getSessionId(String cmd) {
		String sessionId = "";
		int startSession = cmd.indexOf("sahisid");
		if (startSession != -1) {
			// The +8 skips the seven letters of sahisid plus one separator character, and the
			// value ends at the next &. For example, "?sahisid=abc&x=1" gives "abc". A URL without
			// sahisid yields the empty string.
			sessionId = cmd.substring(startSession + 8).split("&")[0];
		}

		// Also cuts the id at the ampersand marker, e.g. "abc__SahiAmpersandSahi__x" gives "abc".
		int endSession = sessionId.indexOf("__SahiAmpersandSahi");
		if (endSession != -1) {
			sessionId = sessionId.substring(0, endSession);
		}
		return sessionId;
	}

	public static WebDriver getDriver(String sessionId) {
		return drivers.get(sessionId);
	}

	/**
	 * Requires a driver registered under the id, because getDriver returns null otherwise.
	 */
	public static synchronized void takeScreenShot(String screenSessionId, String filePath) throws IOException {
		final WebDriver driver = getDriver(screenSessionId);
		TakesScreenshot ts = (TakesScreenshot) driver;
		File source = ts.getScreenshotAs(OutputType.FILE);
		File dest = new File(filePath);
		FileUtils.copyFile(source, dest);
	}

	public static synchronized void takePageScreenShot(String elementString, String screenSessionId, String filePath,
			String format, int delay, int resizePercentage) {
		final WebDriver driver = getDriver(screenSessionId);
		logger.fine("Received request for takePageScreenShot for session Id, "+screenSessionId);
		try {
			
			// AShot scrolls through the page and pastes viewport captures into one image, waiting
			// 100 ms after each scroll.
			Screenshot screenshot = new AShot()
				    .shootingStrategy(ShootingStrategies.viewportPasting(100))
				    .takeScreenshot(driver);

			BufferedImage image = screenshot.getImage();


			ImageUtils.writeImage(image, filePath, format, resizePercentage);

		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			// Failures are logged and then rethrown unchecked, so callers still see them.
			throw new RuntimeException(e);
		}
	}

	public static synchronized void kill(String sessionId) {
		
		if(!drivers.containsKey(sessionId)) {
			logger.info("Drivers doesn't contain session id, "+sessionId);
			return;
		}
		
		WebDriver driver = getDriver(sessionId);
		logger.fine("Present in drivers: "+driver.toString());

		// Tries quit first and falls back to close; a failure of both is only logged.
		try {
			driver.quit();
			logger.info("Driver closed");
		} catch (Exception e) {
			logger.fine(e.getMessage());
			try {
				driver.close();
				logger.info("Driver closed");
			} catch (Exception ex) {
				logger.fine(ex.getMessage());
				logger.fine("Could not close driver. Already closed");
			}
			logger.fine("Could not quite driver. Already quit");
		}         
		
		drivers.remove(sessionId);

		List<WebDriver> driverList = allDrivers.get(sessionId);
		if(driverList!=null && !driverList.isEmpty()) {
			for(WebDriver childDriver: driverList) {
				logger.info("Present in driverlist " + childDriver.toString());
				try {
					childDriver.quit();
				} catch (Exception e) {
					logger.fine("Could not close extra driver");
				}
			}
		}

		allDrivers.remove(sessionId);

		// if no more drivers left, quit the service
		if(drivers.isEmpty()) {
			try {
				service.stop();
				logger.info("Service stopped");
			} catch (Exception e) {
				logger.info("Service already stopped");
			}
		}
	}
}
