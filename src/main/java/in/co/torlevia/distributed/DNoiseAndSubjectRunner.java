/*
 * Runs a load test that ramps up background noise scripts across worker nodes while it repeatedly
 * runs a subject suite under each load level. executeLoad sets up the summary and nodes and may
 * start periodic emails. It then steps from the noise minimum to the maximum: each step starts
 * more noise launchers through executeOnAnyNode, runs the subject several times at the current
 * load and sleeps out the rest of the interval. At the end it stops the noise launchers, syncing
 * and node monitoring, writes reports and cleans up. getBrowserStatus checks beforehand that the
 * nodes have enough noise and subject browser capacity.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.report.ReportHelper2;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.TriggerEmailTimer;
import net.sf.torlevia.util.Utils;

/**
 * 
 * A DRunner for load
 * 
 */
public class DNoiseAndSubjectRunner
extends DSuiteRunner {
    private static final Logger logger = Logger.getLogger(DNoiseAndSubjectRunner.class.getCanonicalName());

	/**
	 * Every noise launcher created so far, kept so killAllNoises and cleanup can reach all of
	 * them.
	 */
	private ArrayList<DTestLauncher> noises = new ArrayList<DTestLauncher>();
	/**
	 * Blank or null lets executeLoad run; any other value skips the run and ends it with FAILURE.
	 */
	String browserStatus = null;

	public DNoiseAndSubjectRunner(SuiteInfo suiteInfo) {
		this.suiteInfo = suiteInfo;
	}

	public DNoiseAndSubjectRunner(SuiteInfo suiteInfo, String browserStatus) {
		this.suiteInfo = suiteInfo;
		this.browserStatus = browserStatus;
	}
	
	public Status executeLoad() {
		suiteInfo.setIsLoadS("true");
		suiteStatus = Status.RUNNING;
		scripts = new ArrayList<DTestLauncher>();
		NoiseInfo noiseInfo = suiteInfo.noiseInfo();
		// These throw NumberFormatException if the noise settings are not integers.
		int min = getInt(noiseInfo.min());
		int max = getInt(noiseInfo.max());
		int step = getInt(noiseInfo.incrementBy());
		int interval = getInt(noiseInfo.interval());
		suiteSummary.init(suiteInfo);
		initNodes();
		if (suiteInfo.isSendEmail() && suiteInfo.isSendEmailPeriodically()) {
			triggerEmail = new TriggerEmailTimer(suiteInfo.suiteReportId(), suiteInfo.emailProp(), suiteInfo.suiteId(), true, suiteInfo.getSendEmailPeriodicallyTime());
			triggerEmail.trigger();
		}
		syncUnsyncedNodesPeriodically();
		boolean success = false;
		if(Utils.isBlankOrNull(browserStatus)) {
			// The first step starts min noise launchers and each later step adds step more, so i
			// equals the total started. Example: min 2, max 6, step 2 starts 2, then 2, then 2,
			// for totals of 2, 4 and 6.
			for (int i = min; i <= max; i+=step) {
				long start = System.currentTimeMillis();
				success = startNoiseThreads(i==min?min:step);
				// A failed dispatch ends the ramp, and the run is reported as LOAD_EXHAUSTED.
				if (!success) {
					logger.info("Load has been exhausted on all nodes. Cannot start more noise threads");
					break;
				}
				int sample = 0;
				int numOfSubjectRun = subjectRepeatCount();
				while (sample++ < numOfSubjectRun) {
					runSubject(i);
				}

				long end = System.currentTimeMillis();
				// interval is in seconds: with interval 60 and 45000 ms spent starting noise and
				// running subjects, the loop sleeps 15000 ms; if the work took longer, it does not
				// sleep.
				int leftOver = (int) ((interval*1000) - (end - start));
				logger.info("------- Noise threads running: " + i);
				if (leftOver > 0) {
					Utils.sleep(leftOver);
				}
			}
			killAllNoises();
			stopSyncing();
			dinitNodes();
			// success holds only the result of the last ramp step.
			suiteStatus = success ? Status.SUCCESS : Status.LOAD_EXHAUSTED;
			// Write the suite analysis results
			ReportHelper2.writeSuiteAnalysisToFS(suiteInfo);
		}else {	
			stopSyncing();
			dinitNodes();
			suiteStatus = Status.FAILURE;
		}
		updateSuiteReportDelayed(suiteStatus);
		if (Utils.isBlankOrNull(browserStatus)) {
			// The reconciled report is written only when the load run actually took place.
			updateReconciledReport(suiteInfo);
		}
		cleanup();
		logsWritten = true;
		return suiteStatus;
	}
	
	/**
	 * Returns an empty string when capacity is enough, otherwise a message for the first problem
	 * found. After spaces are removed, nodes are split on '|' or ','.
	 */
	public String getBrowserStatus(String availableNodes) {
		availableNodes = availableNodes.replace(" ", "");
		String[] nodesAr = availableNodes.split("[|,]");
		String noiseBrowser = suiteInfo.noiseInfo().noiseBrowserType();
		String subjectBrowser = suiteInfo.browserType();
		int noiseMaxCapacity = getInt(suiteInfo.noiseInfo().max());
		int noiseBrowserCapacity = getnoiseBrowserCapacity(nodesAr, noiseBrowser, noiseMaxCapacity);
		int subBrowserCapacity = 0;
		if(noiseBrowserCapacity == 0)
			return "Noise Browser Not Found";
		else if(noiseBrowserCapacity < noiseMaxCapacity)
			return "Maximum value of noise scripts provided : " + noiseMaxCapacity + " is greater than the browser capacity :" 
				+ noiseBrowserCapacity + " in all the available nodes.";
		Map<String, BrowserType> browserTypes = BrowserTypesLoader.getAvailableBrowserTypes();
		if(!Utils.isBlankOrNull(suiteInfo.subjectNode()))
			subBrowserCapacity = getSubBrowserCapacity(suiteInfo.subjectNode(), subjectBrowser);
		// Without a subject node the subject browser only has to be among the available browser
		// types; with one, that node must report a nonzero capacity.
		if(Utils.isBlankOrNull(suiteInfo.subjectNode()) && !browserTypes.containsKey(subjectBrowser) 
				|| !Utils.isBlankOrNull(suiteInfo.subjectNode()) && subBrowserCapacity == 0)
			return "Subject Browser Not Found";
		return "";
	}
	
	/**
	 * Returns 0 when the node sends no response or a response that is not an integer.
	 */
	public int getSubBrowserCapacity(String node, String subBrowser) {
		int subBrowserCapacity = 0;
		String[] hostAndPort = getHostAndPort(node);
			byte[] resp = Utils.readURL("http://" + hostAndPort[0] +":" + hostAndPort[1] +  "/_s_/dyn/Driver_getCapacityStatus?browserType=" + subBrowser);
			if(resp != null) {
				 String browsersCapacity = new String(resp);
				 try{
				 	subBrowserCapacity = Integer.parseInt(browsersCapacity);
				 }catch(Exception e) {
					 logger.info("Unable to retreive browser capacity" +  e.getMessage());
				 }
				
			}
		return subBrowserCapacity;
	}
	
	/**
	 * Each distinct node is queried once and the capacities are added up; a non-integer reply adds
	 * nothing. Querying stops once the sum exceeds noiseMaxCapacity: with a max of 5 and replies
	 * of 4 then 3, the sum of 7 ends the loop before a third node is asked, while a sum of exactly
	 * 5 keeps querying.
	 */
	public int getnoiseBrowserCapacity(String[] nodesAr, String noiseBrowser, int noiseMaxCapacity) {
		String [] hostAndPort = null;
		int browserCapacity = 0;
		ArrayList<String> diffNodes = new ArrayList<String>();
		for(String node : nodesAr) {
			hostAndPort = getHostAndPort(node);
			if(!diffNodes.contains(node)) {
				diffNodes.add(node);
				byte[] resp = Utils.readURL("http://" + hostAndPort[0] +":" + hostAndPort[1] +  "/_s_/dyn/Driver_getCapacityStatus?browserType=" + noiseBrowser);
				if(resp != null) {
					 String browsersCapacity = new String(resp);
					 if(browsersCapacity != null)
						try{
						 	browserCapacity += Integer.parseInt(browsersCapacity);
						 }catch(NumberFormatException e) {
							 logger.info("Unable to retreive browser capacity" +  e.getMessage());
						 }				
				} 
				if(browserCapacity > noiseMaxCapacity)	break;
			}
		}
		return browserCapacity;
	}
	
	/**
	 * Falls back to 3 runs when the count is unset or is not a valid integer.
	 */
	private int subjectRepeatCount() {
		try {
			String count = suiteInfo.subjectRepeatCount();
			if(count == null) {
				return 3;
			}else {
				return getInt(count);
			}
		} catch(Exception e) {
			return 3;
		}
	}

	private int getInt(String value) {
		return Integer.parseInt(value);
	}
	
	private void killAllNoises() {
		for (DTestLauncher dTestLauncher : noises) {
			try {
				dTestLauncher.stop(false);
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	private void runSubject(int currentLoad) {
		// Added to scripts so cleanup covers it even if execution fails.
		DTestLauncher subjectTest = new DTestLauncher(suiteInfo.suitePath(), suiteInfo.suitePath(), suiteInfo.baseURL(), suiteInfo, this);
		subjectTest.setLoad(currentLoad);
		scripts.add(subjectTest);
		String subHost = "";
		int subPort = 0;
		String subjectNodes = suiteInfo.subjectNode();
		try {
			// Without a configured subject node the subject runs on localhost at the configured
			// port; otherwise only the first listed node is used.
			if(Utils.isBlankOrNull(subjectNodes)) {
				subHost = "localhost";
				subPort = Configuration.getPort();
			}
			else {
				String [] subjectNodeArr = subjectNodes.split("[|,]");
				String [] hostAndPort = DSuiteRunner.getHostAndPort(subjectNodeArr[0]);
				subHost = hostAndPort[0];
				subPort = Integer.parseInt(hostAndPort[1]);
			}
			subjectTest.execute(subHost, subPort, "", true);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	
	private boolean startNoiseThreads(int count) {
		NoiseInfoBase noiseInfo = suiteInfo.noiseInfo();
		// Noise runs get their own SuiteInfo built from the noise path and noise browser type,
		// with the subject's base URL.
		SuiteInfo noiseSuiteInfo = new SuiteInfo(noiseInfo.noisePath(), suiteInfo.baseURL(), noiseInfo.noiseBrowserType(), 
																								noiseInfo.get("originalSuitePath"));
		for (int i = 0; i < count; i++) {
			DTestLauncher noiseTest = new DTestLauncher(noiseInfo.noisePath(), noiseInfo.noisePath(), noiseSuiteInfo.baseURL(), noiseSuiteInfo, this);
			noiseTest.setNoise(true);
			// Added before dispatch, so a launcher that found no node is still stopped and cleaned
			// up later.
			noises.add(noiseTest);
			boolean areNodesAvailable = executeOnAnyNode(noiseTest, true);
			if (!areNodesAvailable) {
				logger.info("No nodes available");
				// Launchers already started in this call keep running; killAllNoises stops them at
				// the end of executeLoad.
				return false;
			}
		}
		Utils.sleep(1000);
		return true;
	}
	
	@Override
	protected void cleanup() {
		if (scripts != null) {
			for (DTestLauncher script : scripts) {
				try {
					script.cleanup();
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		}
		for (DTestLauncher dTestLauncher : noises) {
			try {
				dTestLauncher.cleanup();
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}

		// Each synced node is asked to delete the copied scripts on its own thread; cleanup does
		// not wait for these calls.
		for (final DNode node : nodes) {
			if (node.getSynced()) {
				new Thread(new Runnable() {
					public void run() {
						Utils.readURL("http://" + node.getHost() + ":"
								+ node.getPort()
								+ "/_s_/dyn/pro/Synchronizer_delete?filePath="
								+ Utils.encode(suiteInfo.copiedScriptsPath()));
					}
				}).start();
			}
		}

		// The local copy of the scripts is deleted only when masterIsNode is false.
		if (!masterIsNode)
			Utils.deleteDir(Configuration
					.getAbsoluteUserPath(suiteInfo.copiedScriptsPath()));

		if (suiteRunFromTempStagingDir()) {// Synchronize copy-back and all access to scripts directories
			synchronized (stagingCopyLock) {
				try {
					// Final copy-back of all scripts
					FileUtils.copyDir(
							Configuration.getAbsoluteUserPath(suiteInfo
									.origScriptsPath()),
							Configuration.getAbsoluteUserPath(suiteInfo
									.debugScriptsPath()));
				} catch (Exception e) {
					logger.info("Failed to copy over scripts to staging folder. Exception is " + e.getMessage());
				}
			}
		}
	}

	@Override
	public void kill() {
		// A stop request for a load run only logs this message; the noise and subject launchers
		// keep running.
		logger.info("PLEASE NOTE: Stop ALL has not yet been implemented for load run");
	}

}
