package net.sf.torlevia.test;

import in.co.torlevia.distributed.AndroidBrowserType;
import in.co.torlevia.distributed.BrowserType;
import in.co.torlevia.distributed.GenericStartType;
import in.co.torlevia.distributed.IOSBrowserType;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ScriptFactory;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.BrowserTypesLoader;

/**
 * Runs one script of a suite on this node: it opens the browser the suite starts with (a desktop
 * browser type, or the browser of an Android or iOS device) on the script's start URL in the
 * script's session, and plays the script there. A single session's browser is already open, so
 * nothing is launched for it; other start modes (applications) need no browser.
 */
public class TestLauncher {
	private static final Logger logger = Logger.getLogger(TestLauncher.class.getName());
	private final ScriptInfo scriptInfo;
	private String suiteId;
	private String childSessionId;
	private int threadNo = -1;
	private boolean isSingleSession;
	private RhinoScriptRunner scriptRunner;
	private Status status = Status.INITIAL;
	private Status stopStatus;
	private Runnable browserKiller;

	public TestLauncher(ScriptInfo scriptInfo) {
		this.scriptInfo = scriptInfo;
	}

	/**
	 * The script runs in the child session childSessionId of the suite's session suiteId.
	 */
	public void setSessionId(String suiteId, String childSessionId) {
		this.suiteId = suiteId;
		this.childSessionId = childSessionId;
	}

	/**
	 * The thread of the suite this script takes; it goes to the script's report.
	 */
	public void setThreadNo(int threadNo) {
		this.threadNo = threadNo;
		scriptInfo.setThreadNo(threadNo);
	}

	public int getThreadNo() {
		return threadNo;
	}

	public void setIsSingleSession(boolean isSingleSession) {
		this.isSingleSession = isSingleSession;
	}

	/**
	 * Opens the browser and plays the script in the session: with async on a thread of its own,
	 * otherwise returning when the script has ended. switchProxy switches the system proxy for a
	 * browser that uses it. When the browser cannot be opened, the script's status is ERROR.
	 */
	public void execute(Session session, boolean async, boolean switchProxy) throws Exception {
		SuiteInfo suiteInfo = session.getSuiteInfo();
		logger.info("Running " + scriptInfo.getScriptPath() + " in session " + childSessionId + " of suite " + suiteId);
		scriptRunner = new RhinoScriptRunner(new ScriptFactory().getScript(scriptInfo.getModifiedScriptPath(),
				scriptInfo.getScriptPathRel2ScriptDir(), session.isSahiCodeCoverageEnabled()), scriptInfo, suiteInfo);
		session.setScriptRunner(scriptRunner);
		session.setIsPlaying(true);
		status = Status.RUNNING;
		try {
			if (!isSingleSession) launchBrowser(session, suiteInfo, switchProxy);
		} catch (Exception e) {
			status = Status.ERROR;
			session.setIsPlaying(false);
			scriptRunner.getReport().addScriptReportToDBWithStatus(status);
			throw e;
		}
		if (async) {
			new Thread(new Runnable() {
				public void run() {
					runScript();
				}
			}).start();
		} else {
			runScript();
		}
	}

	private void runScript() {
		Status scriptStatus = scriptRunner.execute();
		status = stopStatus != null ? stopStatus : scriptStatus;
		logger.info(scriptInfo.getScriptPath() + " ended with " + status);
	}

	private void launchBrowser(Session session, SuiteInfo suiteInfo, boolean switchProxy) throws Exception {
		String startWith = suiteInfo.startWith() == null ? "BROWSER" : suiteInfo.startWith().toUpperCase().replace("_", "");
		String startURL = scriptInfo.getStartURL() == null ? "" : scriptInfo.getStartURL();
		String browserName = scriptInfo.getBrowserName() != null ? scriptInfo.getBrowserName() : suiteInfo.browserType();
		if (startWith.equals("BROWSER") || startWith.equals("DESKTOPBROWSER")) {
			final BrowserType browserType = BrowserTypesLoader.getAvailableBrowserType(browserName);
			if (browserType == null) throw new Exception("Browser type " + browserName + " is not available on this node");
			session.setLauncher(browserType.launchInstanceFromScript(childSessionId, startURL, switchProxy, -1));
			browserKiller = new Runnable() {
				public void run() {
					browserType.killInstance(childSessionId);
				}
			};
		} else if (startWith.equals("ANDROIDBROWSER")) {
			final AndroidBrowserType androidBrowserType = AndroidBrowserType.getInstance(suiteInfo.androidDevice());
			androidBrowserType.launchInstanceFromScript(childSessionId, startURL, -1, true);
			browserKiller = new Runnable() {
				public void run() {
					androidBrowserType.killInstance(childSessionId);
				}
			};
		} else if (startWith.equals("IOSBROWSER")) {
			final IOSBrowserType iOSBrowserType = IOSBrowserType.getInstance(suiteInfo.iOSDevice());
			iOSBrowserType.launchInstanceFromScript(scriptRunner, childSessionId, startURL, -1, browserName, true);
			browserKiller = new Runnable() {
				public void run() {
					iOSBrowserType.killInstance(childSessionId);
				}
			};
		}
	}

	/**
	 * Stops the script: user aborted, or aborted on its timeout.
	 */
	public void stop(Session session, boolean isUserAborted) {
		stopStatus = isUserAborted ? Status.USER_ABORTED : Status.ABORTED_TIMEOUT;
		ScriptRunner runner = session.getScriptRunner();
		if (runner != null) runner.stop();
		session.setIsPlaying(false);
	}

	/**
	 * Closes the browser this launcher opened and gives back the instances the script's launcher
	 * reserved on this node.
	 */
	public void kill() {
		if (browserKiller != null) {
			browserKiller.run();
			browserKiller = null;
		}
		GenericStartType genericStartType = GenericStartType.getInstance(scriptInfo.getLauncherId());
		if (genericStartType != null) genericStartType.releaseInstances();
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * The images this script saved in the images folder (named after its report id), as names in
	 * that folder.
	 */
	public List<String> getScreenShots() {
		final String prefix = scriptInfo.getScriptReportId() + "_";
		String[] names = new File(Configuration.getImagesDir()).list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix);
			}
		});
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}
}
