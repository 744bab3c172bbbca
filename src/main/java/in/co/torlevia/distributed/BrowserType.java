/*
 * Allocates numbered browser slots from a capacity tracker, then launches, tracks and kills
 * browser instances for dashboard, script and single-session runs. Each launch method builds a
 * start URL under the common domain and passes it to launchInstanceCommon. That method takes a
 * thread number (acquiring one with retries when given -1), opens the URL and records the launcher
 * by session id. It then starts a watcher thread that, once launcher.waitTillAlive returns,
 * releases the slot or kills the instance. runWithBarrier reserves a suite thread and a slot under
 * one lock, then runs a TestLauncher on a new thread. Each launcher's capacity-released flag
 * guards against releasing its slot twice across the kill paths and watcher threads.
 */
package in.co.torlevia.distributed;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Logger;

import net.sf.torlevia.cdp.CDPExecutor;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.BrowserLauncher;
import net.sf.torlevia.test.ChromeHLHelper;
import net.sf.torlevia.test.ProcessHelper;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Element;

public class BrowserType extends net.sf.torlevia.util.BrowserType {
	private static final Logger logger = Logger.getLogger(BrowserType.class.getName());
	/**
	 * Launchers keyed by session id; killInstance also locks this map so its get, kill and remove
	 * sequence is not interleaved with another killInstance.
	 */
	protected Map<String, BrowserLauncher> launchers = Collections.synchronizedMap(new HashMap<String, BrowserLauncher>());
	/**
	 * Serializes the check-then-acquire of the suite thread counter and a capacity slot, so two
	 * callers cannot both pass the availability checks for the last free slot.
	 */
	private Object threadCounterLock = new Object();

	/**
	 * Read when the class loads; initialize() re-reads it after the configuration changes.
	 */
	private static String commonDomainWithProtocol = Configuration.getCommonDomainWithProtocol();
	/**
	 * While false, and sessions are maintained by user agent, slot acquisition is restricted.
	 */
	private boolean isUserAgentStored = false;
	
	public static void initialize(){
		commonDomainWithProtocol = Configuration.getCommonDomainWithProtocol(); 
	}

	public BrowserType(String browserName, String browserPath,
			String browserOptions, String browserProcessToKill, int capacity,
			String displayName, String icon, boolean useSystemProxy,
			boolean force, String injectHeaders, boolean noRevertFromDashboard,
			boolean mobile, boolean manageProcess) {
		super(browserName, browserPath, browserOptions, browserProcessToKill,
				capacity, displayName, icon, useSystemProxy, force,
				injectHeaders, noRevertFromDashboard, mobile, manageProcess);
		this.capacityTracker = new CapacityTracker(capacity);
	}

	public BrowserType(Element xmlEl) {
		super(xmlEl);
		capacityTracker = new CapacityTracker(capacity);
	}

	public void setUserAgentStored(boolean isUserAgentStored){
		this.isUserAgentStored = isUserAgentStored;
	}
	
	
	/**
	 * Releases every slot in the tracker without consulting the per-launcher released flags.
	 */
	@Override
	public void killAll() {
		if (processName != null) {
			ProcessHelper.killAll(processName);
		}

		capacityTracker.releaseAll();
	}

	/**
	 * Passes no barrier and returns at once; the result starts as INITIAL and is filled in later
	 * by the worker thread.
	 */
	@Override
	public Result executeAsync(ScriptInfo scriptInfo, SuiteInfo suiteInfo,
			SuiteThreadCounter suiteThreadCounter) {
		return runWithBarrier(scriptInfo, suiteInfo, null, suiteThreadCounter,
				true);
	}

	/**
	 * Same as executeAsync but joins the worker, so the result is final on return unless the join
	 * is interrupted.
	 */
	public Result executeSync(ScriptInfo scriptInfo, SuiteInfo suiteInfo,
			SuiteThreadCounter suiteThreadCounter) {
		return runWithBarrier(scriptInfo, suiteInfo, null, suiteThreadCounter,
				false);
	}
	
	/**
	 * Passes -1 so a slot is acquired with retries, and asks the watcher to kill the instance
	 * rather than only release its slot.
	 */
	public BrowserLauncher launchInstanceFromDashboard(String sessionId) throws Exception{
		String url;
		if (mobile) {
			url = commonDomainWithProtocol + "/_s_/sprm/launch.htm";
		}else{
			url = commonDomainWithProtocol + "/_s_/dyn/Driver_initialized?browserType="
					+ name();
		}
		return launchInstanceCommon(sessionId, url, true, -1, true);
	}

	public BrowserLauncher launchInstance(String sessionId, String startURL,
			boolean isLaunchNewBrowser, boolean switchProxy) throws Exception {

				
		// startURL is encoded into the Driver_initialized URL, and that whole URL is encoded again
		// as the startUrl parameter of Driver_start.
		String url = commonDomainWithProtocol + "/_s_/dyn/Driver_start?sahisid=" + sessionId
				+ "&startUrl="
				+ Utils.encode(commonDomainWithProtocol + "/_s_/dyn/Driver_initialized?startUrl="
						+ Utils.encode(startURL));

		return launchInstanceCommon(sessionId, url, switchProxy, -1, true);

	}

	public BrowserLauncher launchInstanceFromScript(String sessionId,
			String startURL, boolean switchProxy, int scriptThreadNo)
			throws Exception {
		
		// Passes the script's own thread number, so no slot is acquired here and none is released
		// if the launch fails.
		String url = commonDomainWithProtocol + "/_s_/dyn/Player_auto?startUrl="
				+ URLEncoder.encode(startURL, "UTF8") + "&sahisid="
				+ sessionId + "&isSingleSession=false";
		return launchInstanceCommon(sessionId, url, switchProxy, scriptThreadNo);
	}
	
	
	protected BrowserLauncher launchInstanceCommon(String sessionId, String url,
			boolean switchProxy, int scriptThreadNo)
					throws Exception {
		return launchInstanceCommon(sessionId, url, switchProxy, scriptThreadNo, false);
	}

	
	/**
	 * killInstanceIfNotAlive selects what the watcher thread does once waitTillAlive returns: kill
	 * the whole instance, or only release its slot.
	 */
	protected BrowserLauncher launchInstanceCommon(String sessionId, String url,
			boolean switchProxy, int scriptThreadNo, boolean killInstanceIfNotAlive) throws Exception {
		
		int threadNo = scriptThreadNo;
		// -1 means the caller holds no slot. The loop sleeps one second after each failed attempt,
		// so with a maximum of 3 it waits up to about three seconds. A maximum of 0 throws at
		// once.
		if (threadNo == -1) {
			int max = Configuration.getMaxTimeToRetryDuringLaunchInstance();
			for (int i = 0; i < max; i++) {
				threadNo = capacityTracker.acquire(isZeroThreadsOnwardsNeedsToBeRestricted());
				if (threadNo >= 0) {
					logger.info("Acquired available browser instance after retries:"
							+ i + "  threadNo:" + threadNo + "\nsessionId:" + sessionId);
					break;
				}
				Thread.sleep(1000);
			}
			if (threadNo == -1) {
				logger.info("Could not acquire browser instance even after " + max + " retries");
				throw new Exception("Could not acquire browser instance even after " + max + " retries");
			}
		}

		BrowserLauncher launcher = new BrowserLauncher(path, processName,
				options, useSystemProxy, manageProcess, name);
		launcher.setThreadNo(threadNo);
		try {
			launcher.openURL(url, switchProxy);
		} catch (Exception e) {
			// Only a slot acquired in this method is released; a thread number supplied by the
			// caller stays owned by the caller.
			if (scriptThreadNo == -1) {
				capacityTracker.release(threadNo);
			}
			throw e;
		}
		launcher.setLastOpenedUrl(url);
		// Registered only after openURL succeeds, so a failed launch leaves no map entry.
		launchers.put(sessionId, launcher);
		
		if (Configuration.isCDPDebuggingForBrowserEnabled()) {
			String devToolsEndPoint = launcher.getDevToolsEndpoint();
			if (!Utils.isBlankOrNull(devToolsEndPoint)) {
				Session.getInstance(sessionId).setDevToolsEndPoint(devToolsEndPoint);	
				// Launches that kill when not alive also hand the endpoint to a CDPExecutor for
				// the session.
				if (killInstanceIfNotAlive){
					CDPExecutor executor = new CDPExecutor(devToolsEndPoint);
					executor.setDevToolsEndPointToSession();
				}
			}
		}
		
		// Started after registration, so a killInstance call from the watcher can find the
		// launcher.
		releaseCapacityOrKillInstanceIfNotAlive(sessionId, launcher, killInstanceIfNotAlive);
		return launcher;
	}

	
	
	/*
	 * Threads from zero onwards are restricted while sessions are maintained
	 * by user agent and the user agent has not been stored yet.
	 */
	private boolean isZeroThreadsOnwardsNeedsToBeRestricted(){
		boolean isMaintainingSessionByUserAgent = Configuration.isMaintainingSessionByUserAgentEnabled();
		boolean shouldRestrictZeroThreadOnwards = isMaintainingSessionByUserAgent && !isUserAgentStored;
		return shouldRestrictZeroThreadOnwards;
	}
	
	/**
	 * Synchronizing on the launcher pairs with killInstance and killLauncher, so the released
	 * check and the set happen together. shouldCapacityRelease lets killLauncher keep the slot
	 * held.
	 */
	private void releaseCapacityOrKillInstanceIfNotAlive(final String sessionId, final BrowserLauncher launcher, final boolean killInstanceIfNotAlive) {
		new Thread(new Runnable() {
			public void run() {
				launcher.waitTillAlive();
				if (killInstanceIfNotAlive) {
					killInstance(sessionId);
				}else{
					synchronized (launcher) {
						if (!launcher.isCapacityReleased() && launcher.shouldCapacityRelease()) {
							capacityTracker.release(launcher.getThreadNo());
							launcher.setCapacityReleased(true);
						}
					}
				}
				
			}
		}).start();
	}

	
	@Override
	public String killInstance(String sessionId) {
		synchronized (launchers) {
			BrowserLauncher launcher = launchers.get(sessionId);
			if (launcher != null) {
				launcher.kill();
				if (launcher.isHeadless()) {
					killDriverForHL(sessionId, launcher);
				}
				synchronized (launcher) {
					if (!launcher.isCapacityReleased()) {
						capacityTracker.release(launcher.getThreadNo());
						launcher.setCapacityReleased(true);
					}
				}
				launchers.remove(sessionId);
			}
		}
		return null;
	}
	
	public void killLauncher(String sessionId, boolean switchProxy, boolean releaseCapacity){
		// Leaves the launcher in the map. The flag is stored before kill so the watcher thread
		// also honours it; false keeps the slot held.
		BrowserLauncher launcher = launchers.get(sessionId);
		if (launcher != null) {
			launcher.setShouldCapacityRelease(releaseCapacity);
			launcher.kill(switchProxy);
			synchronized (launcher) {
				if (releaseCapacity && !launcher.isCapacityReleased()) {
					capacityTracker.release(launcher.getThreadNo());
					launcher.setCapacityReleased(true);
				}
			}
		}
	}
	
	/**
	 * Exceptions from the run are only logged. The launcher is then killed, its status and
	 * screenshots are copied into the result, and the suite thread is released.
	 */
	public void execute(TestLauncher launcher, Session session, int threadNo,
			Result result, SuiteThreadCounter suiteThreadCounter) {
		try {
			launcher.execute(session, false, false);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		launcher.kill();
		result.setStatus(launcher.getStatus());
		result.setScreenShots(launcher.getScreenShots());
		suiteThreadCounter.release();
	}

	public Result runWithBarrier(final ScriptInfo scriptInfo,
			final SuiteInfo suiteInfo, final CyclicBarrier barrier,
			final SuiteThreadCounter suiteThreadCounter, boolean async) {
		String suiteId = suiteInfo.suiteId();
		// A missing suite id is replaced with a generated one.
		if (suiteId == null) {
			suiteId = Utils.generateId();
		}
		
		String childSessionId = null;
		// Single-session suites reuse one fixed child session; other suites get a new child
		// session id.
		if (suiteInfo.isSingleSession()) {
			childSessionId = suiteInfo.singleSessionChildSessionId();
		} else {
			childSessionId = Utils.addChildSessionId(suiteId);
		}
		
		final Result result = new Result();
		result.setSuiteReportId(suiteInfo.suiteReportId());
		result.setScriptReportId(scriptInfo.getScriptReportId());
		int threadNo = -1;

		synchronized (threadCounterLock) {
			// The early returns here hold nothing, because the suite counter is acquired last
			// inside the lock.
			if (!suiteThreadCounter.available()) {
				result.setStatus(Status.INTERNAL_RETRY);
				return result;
			}

			// A single session reuses the thread number already bound to it.
			// launchInCurrentBrowser uses 0 without taking a slot from the tracker.
			if (suiteInfo.isSingleSession()) {
				if (Session.getInstance(childSessionId).getSingleSessionThreadId() != -1) {
					threadNo = Session.getInstance(childSessionId).getSingleSessionThreadId();
				} else if (suiteInfo.launchInCurrentBrowser()) {
					threadNo = 0;
				}
			}

			threadNo = (threadNo == -1) ? capacityTracker.acquire(isZeroThreadsOnwardsNeedsToBeRestricted()) : threadNo;

			if (threadNo == -1) {
				result.setStatus(Status.INTERNAL_RETRY);
				return result;
			}

			suiteThreadCounter.acquire();
		}

		// The first script of a single session outside the current browser launches its own
		// browser. On failure both acquisitions are undone and a retry is requested.
		if (suiteInfo.isSingleSession() && Session.getInstance(childSessionId).getSingleSessionThreadId() == -1 && !suiteInfo.launchInCurrentBrowser()) {
			try {
				BrowserLauncher launcher = launchBrowserForSingleSession(childSessionId, suiteInfo.baseURL(), threadNo);
				Session.getInstance(childSessionId).setLauncher(launcher);
				Session.getInstance(childSessionId).setSingleSessionThreadId(threadNo);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				capacityTracker.release(threadNo);
				suiteThreadCounter.release();
				result.setStatus(Status.INTERNAL_RETRY);
				return result;
			}
		}

		final TestLauncher launcher = new TestLauncher(scriptInfo);
		launcher.setSessionId(suiteId, childSessionId);
		launcher.setThreadNo(threadNo);
		launcher.setIsSingleSession(suiteInfo.isSingleSession());

		final Session session = Session.getInstance(childSessionId);
		session.touch();
		session.setSuiteInfo(suiteInfo);
		session.setScriptInfo(scriptInfo);
		session.setTestLauncher(launcher);
		result.setStatus(Status.INITIAL);
		result.setSessionId(childSessionId);

		// Copied into a final local for the anonymous Runnable.
		final int threadId = threadNo;

		// The worker runs the script, then waits at the barrier if one was given; barrier failures
		// are only logged.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				execute(launcher, session, threadId, result, suiteThreadCounter);
				if (barrier != null) {
					try {
						barrier.await();
					} catch (InterruptedException e) {
						logger.warning(Utils.getStackTraceString(e));
					} catch (BrokenBarrierException e) {
						logger.warning(Utils.getStackTraceString(e));
					}
				}
			}
		});

		thread.start();
		if (!async) {
			try {
				// If interrupted, the result may still be INITIAL.
				thread.join();
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		return result;
	}

	/**
	 * Opens the player URL with no retry and no entry in launchers; the session itself holds the
	 * launcher.
	 */
	private BrowserLauncher launchBrowserForSingleSession(String singleSessionChildSessionId, String baseUrl, int threadNo) throws Exception {
		BrowserLauncher launcher = new BrowserLauncher(path, processName, options, useSystemProxy, manageProcess, name);
		launcher.setThreadNo(threadNo);
		launcher.openURL(BrowserLauncher.getPlayerAutoURL(singleSessionChildSessionId, baseUrl, true));
		releaseCapacitySingleSessionInstanceIfNotAlive(singleSessionChildSessionId, launcher);
		return launcher;
	}
	
	/**
	 * Releases only the slot, never kills the browser, once waitTillAlive returns.
	 */
	private void releaseCapacitySingleSessionInstanceIfNotAlive(final String sessionId, final BrowserLauncher launcher) {
		new Thread(new Runnable() {
			public void run() {
				launcher.waitTillAlive();
				Session session = Session.getInstance(sessionId);
				releaseCapacityForSingleSession(session, launcher);
			}
		}).start();
	}

	/**
	 * Returns false both when no slot is free and when the launch fails; in the failure case the
	 * slot is released again.
	 */
	public boolean startBrowserForSingleSession(String singleSessionChildSessionId, String baseUrl) {
		boolean success = false;
		BrowserLauncher browserLauncher = null;
		int threadNo = -1;

		synchronized (threadCounterLock) {
			threadNo = capacityTracker.acquire(isZeroThreadsOnwardsNeedsToBeRestricted());
			if (threadNo != -1) {
				try {
					browserLauncher = launchBrowserForSingleSession(singleSessionChildSessionId, baseUrl, threadNo);
					Session.getInstance(singleSessionChildSessionId).setLauncher(browserLauncher);
					Session.getInstance(singleSessionChildSessionId).setSingleSessionThreadId(threadNo);
					Session.getInstance(singleSessionChildSessionId).setBrowserType(name);
					success = true;
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
					capacityTracker.release(threadNo);
				}
			}
		}
		return success;
	}

	/**
	 * Child browsers are killed before the main launcher.
	 */
	public synchronized void killAllBrowsersForSingleSession(String sessionId){
		Session session = Session.getInstance(sessionId);
		killChildBrowsersForSingleSession(session);
		BrowserLauncher launcher = session.getLauncher();
		killBrowserForSingleSession(session, launcher);
	}
		
	/**
	 * Releases the session's stored single-session thread id rather than the launcher's own, then
	 * clears the launcher so isBrowserForSingleSessionRunning reports false.
	 */
	private void killBrowserForSingleSession(Session session, BrowserLauncher launcher) {
		if (launcher != null) {
			launcher.kill();
			if (launcher.isHeadless()) {
				killDriverForHL(session.id(), launcher);
			}
			if (!launcher.isCapacityReleased()) {
				capacityTracker.release(session.getSingleSessionThreadId());
				launcher.setCapacityReleased(true);
			}

			session.setLauncher(null);
		}
	}

	private void releaseCapacityForSingleSession(Session session, BrowserLauncher launcher) {
		if (launcher != null) {
			if (!launcher.isCapacityReleased()) {
				capacityTracker.release(session.getSingleSessionThreadId());
				launcher.setCapacityReleased(true);
			}
			launcher.setCapacityReleased(true);
		}
	}
	
	/**
	 * Each child is killed with kill(false) and its slot released at most once; the list is then
	 * reset.
	 */
	private void killChildBrowsersForSingleSession(Session session) {
		ArrayList<BrowserLauncher> childBrowserLaunchers = session.getChildBrowserLaunchers();
		for (int i = 0; i < childBrowserLaunchers.size(); i++) {
			BrowserLauncher childBrowserLauncher = childBrowserLaunchers.get(i);
			childBrowserLauncher.kill(false);
			if (!childBrowserLauncher.isCapacityReleased()) {
				capacityTracker.release(childBrowserLauncher.getThreadNo());
				childBrowserLauncher.setCapacityReleased(true);
			}
		}
		session.resetChildBrowserLaunchers();
	}

	private void killDriverForHL(String sessionId, BrowserLauncher launcher) {
		// Extra cleanup only for headless browsers whose process name contains "chrome"
		// (case-sensitive match).
		if (launcher.getBrowserProcessName().contains("chrome")) {
			ChromeHLHelper.kill(sessionId);
		}
	}

	public boolean isBrowserForSingleSessionRunning(String sessionId){
		Session session = Session.getInstance(sessionId);
		BrowserLauncher launcher = session.getLauncher();
		// True only when a launcher is set and its process is alive.
		return launcher != null && launcher.isProcessAlive();
	}
	
}
