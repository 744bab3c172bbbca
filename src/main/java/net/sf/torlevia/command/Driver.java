package net.sf.torlevia.command;

import in.co.torlevia.distributed.BrowserType;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.cdp.CDPExecutor;
import net.sf.torlevia.config.Configuration;

import net.sf.torlevia.playback.JSScript;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.test.ChromeHLHelper;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

/**
 * Browsers driven from outside a script: launching a configured browser type for a session (and
 * its first pages, Driver_start and Driver_initialized), headless Chrome for the launch helper,
 * the capacity of a browser type for other nodes, and the steps and files of the Java client
 * library.
 */
public class Driver {
	private static final Logger logger = Logger.getLogger(Driver.class.getName());

	/** Launches the browser type named by "browserType" for this session, opening "startUrl". */
	public void launchPreconfiguredBrowser(HttpRequest request) throws Exception {
		Session session = request.session();
		BrowserType browserType = BrowserTypesLoader.getAvailableBrowserType(request.getParameter("browserType"));
		if (browserType == null) {
			logger.warning("Browser type " + request.getParameter("browserType") + " not available");
			return;
		}
		session.setBrowserType(browserType.name());
		session.setLauncher(browserType.launchInstance(session.id(), request.getParameter("startUrl"), true, true));
	}

	/**
	 * The first page of a launched browser: it goes on through Player_auto, which keeps the session
	 * (in the sahisid cookie, and by the browser's user agent where that is on), to startUrl.
	 */
	public HttpResponse start(HttpRequest request) {
		return Player.goTo("/_s_/dyn/Player_auto?" + request.queryString());
	}

	/**
	 * The browser is up and in its session: the session is ready for the driver and the browser
	 * goes to startUrl (the launch page when there is none).
	 */
	public HttpResponse initialized(HttpRequest request) {
		Session session = request.session();
		session.setIsReadyForDriver(true);
		if (!Utils.isBlankOrNull(request.getParameter("browserType"))) session.setBrowserType(request.getParameter("browserType"));
		String startUrl = request.getParameter("startUrl");
		if (Utils.isBlankOrNull(startUrl)) startUrl = "/_s_/sprm/launch.htm";
		return Player.goTo(startUrl);
	}

	/** How many browsers of the type "browserType" this node can run; 0 when it has none. */
	public HttpResponse getCapacityStatus(HttpRequest request) {
		BrowserType browserType = BrowserTypesLoader.getAvailableBrowserType(request.getParameter("browserType"));
		return new NoCacheHttpResponse("" + (browserType == null ? 0 : browserType.getCapacity()));
	}

	/**
	 * Launches headless Chrome with the command that LaunchHeadless passed on: parameters "0" to
	 * length-2, then startUrl. LaunchHeadless renamed the ampersand marker of startUrl so that it
	 * survives this request; it gets its name back here.
	 */
	public void launchHeadless(HttpRequest request) {
		int length = Integer.parseInt(request.getParameter("length"));
		String[] command = new String[length];
		for (int i = 0; i < length - 1; i++) {
			command[i] = request.getParameter("" + i);
		}
		command[length - 1] = request.getParameter("startUrl").replace("__SahiAmpersandSahi1__", "__SahiAmpersandSahi__");
		ChromeHLHelper.launchChromeHL(command);
	}

	/** The bytes of the file at "filePath", for a client on another machine. */
	public HttpResponse readFile(HttpRequest request) {
		return new SimpleHttpResponse(Utils.readFile(request.getParameter("filePath")));
	}

	public void removeFile(HttpRequest request) {
		Utils.deleteFile(request.getParameter("filePath"));
	}

	/**
	 * The screenshot of the page that asks (its steps _takeScreenShot and _takePageScreenShot),
	 * written to "filePath" (relative to the running script): through the session's DevTools
	 * endpoint (the window whose URL or title is "windowContext"), else through its headless
	 * driver, which takes the "options" format, delay and resizePercentage for a page ("isPage").
	 * With no way to capture, or a capture that fails, status 500 and the reason.
	 */
	public HttpResponse takeScreenShot(HttpRequest request) {
		Session session = request.session();
		String filePath = request.getParameter("filePath");
		if (session.getScriptRunner() != null) filePath = session.getScriptRunner().resolvePathRelativeToInclude(filePath);
		String endPoint = session.getDevToolsEndPoint();
		try {
			if (!Utils.isBlankOrNull(endPoint)) {
				String answer = new CDPExecutor(endPoint).takePageScreenshot(request.getParameter("windowContext"));
				Object result = Utils.isBlankOrNull(answer) ? null : ((Map) RhinoJS.parseJSON(answer)).get("result");
				if (!(result instanceof Map) || ((Map) result).get("data") == null) {
					throw new IOException("no capture of " + request.getParameter("windowContext") + " through " + endPoint + (answer == null ? "" : " " + answer));
				}
				Utils.writeFile(Base64.getDecoder().decode((String) ((Map) result).get("data")), filePath, true);
			} else if (ChromeHLHelper.getDriver(session.id()) == null) {
				throw new IOException("this session has neither a DevTools endpoint (browser.cdp_debugging.enabled=true and a browser type with --remote-debugging-port)"
						+ " nor a headless driver");
			} else if ("true".equals(request.getParameter("isPage"))) {
				Map options = Utils.isBlankOrNull(request.getParameter("options")) ? new HashMap() : (Map) RhinoJS.parseJSON(request.getParameter("options"));
				ChromeHLHelper.takePageScreenShot(null, session.id(), filePath, option(options, "format", Configuration.getTakeSnapshotImageFormat()),
						(int) Double.parseDouble(option(options, "delay", "0")), (int) Double.parseDouble(option(options, "resizePercentage", "100")));
			} else {
				ChromeHLHelper.takeScreenShot(session.id(), filePath);
			}
			return new SimpleHttpResponse(filePath);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			SimpleHttpResponse response = new SimpleHttpResponse("No screenshot: " + e.getMessage());
			response.setStatus(500);
			return response;
		}
	}

	private static String option(Map options, String name, String value) {
		return options.get(name) == null ? value : options.get(name).toString();
	}

	/** The page tells the DevTools address of its window (CDPExecutor.setDevToolsEndPointToSession), for this session's screenshots. */
	public void setDevToolsEndPoint(HttpRequest request) {
		request.session().setDevToolsEndPoint(request.getParameter("endPoint"));
	}

	/**
	 * Runs "step", script text of the Java client library such as _setValue(_textbox("q"), "x"),
	 * in this session's browser, through a runner of the session's own for the client. Answers
	 * once the page has reported the step: with its value, or with status 500 and the message when
	 * the step was an error or a failed assertion.
	 */
	public HttpResponse setStep(HttpRequest request) {
		Session session = request.session();
		if (!(session.getScriptRunner() instanceof ClientScriptRunner)) session.setScriptRunner(new ClientScriptRunner());
		ClientScriptRunner runner = (ClientScriptRunner) session.getScriptRunner();
		session.setIsPlaying(true);
		HttpResponse response;
		try {
			String value = runner.schedule(SahiScript.modifyFunctionNames(request.getParameter("step")), null);
			if (runner.failure == null) return new SimpleHttpResponse(value);
			response = new SimpleHttpResponse(runner.failure);
		} catch (RuntimeException e) {
			logger.warning(Utils.getStackTraceString(e));
			response = new SimpleHttpResponse(e.getMessage());
		}
		response.setStatus(500);
		return response;
	}

	/** A runner without a script, taking its steps from the client; it keeps the message of a failed step. */
	private static class ClientScriptRunner extends RhinoScriptRunner {
		private String failure;

		ClientScriptRunner() {
			super(new JSScript(""));
		}

		@Override
		public String schedule(String step, String debugInfo) {
			failure = null;
			return super.schedule(step, debugInfo);
		}

		@Override
		public synchronized void markStepDone(String stepId, String type, String msg, String failureMsg, String value) {
			if (String.valueOf(getCounter()).equals(stepId) && type != null && type.toLowerCase().startsWith("failure")) {
				failure = Utils.isBlankOrNull(failureMsg) ? "Failure in step: " + msg : failureMsg;
			}
			super.markStepDone(stepId, type, msg, failureMsg, value);
		}
	}
}
