/*
 * Drives a distributed load run from the client side through HTTP calls to a master at the suite's
 * host and port. main builds a SuiteInfo from command-line arguments. execute first asks the
 * master which browsers are available, then starts the run. A non-blank browser check response
 * turns the run into FAILURE with no polling. Otherwise getStatus polls every two seconds until it
 * sees a final status, then asks the master to remove the suite.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * 
 * A DRunner for load
 * 
 */
public class DLoadRunner {
	private final SuiteInfo suiteInfo;
	private static final Logger logger = Logger.getLogger(DLoadRunner.class.getCanonicalName());
	
	public DLoadRunner(SuiteInfo suiteInfo) {
		super();
		this.suiteInfo = suiteInfo;
	}

	public static void main(String[] args) {
		HashMap<String, String> map = Utils.parseCLInput(args);
		// Copies the values to the "S"-suffixed keys before SuiteInfo is built from the map; a
		// missing source key stores null.
		map.put("isDifferentMasterS", map.get("isDifferentMaster"));
		map.put("sendEmailPeriodicallyS", map.get("sendEmailPeriodically"));
		SuiteInfo suiteInfo = new SuiteInfo(map);
		suiteInfo.setSuitePath(map.get("subject"));
		suiteInfo.noiseInfo().setNoisePath(map.get("noise"));
		SuiteInfo.setEmailProperties(map, suiteInfo);
		// With a different master, the suite path is rewritten relative to the absolute,
		// OS-independent scripts path.
		if (suiteInfo.isDifferentMaster()) {
			String fullScriptsPath = Utils.makePathOSIndependent(Utils.getAbsolutePath(suiteInfo.scriptsPathInitiator()));
			String suitePath = Utils.getRelativePath(suiteInfo.suitePath(), fullScriptsPath);
			suiteInfo.setSuitePath(suitePath);
		}
		DLoadRunner dSahiRunner = new DLoadRunner(suiteInfo);
		logger.info(dSahiRunner.execute());
	}
	
	/**
	 * Executes the Distributed Load and waits for it to finish.
	 * @return The final status of the suite
	 */
	public String execute() {
		String status = null;
		String browserStatus = null;
		String url = null;
		browserStatus = getBrowserStatus();
		// Any non-blank browser check response counts as failure.
		if (!Utils.isBlankOrNull(browserStatus))
			status = "FAILURE";
		// The master is still called on failure, with browserStatus=FAILURE added to the query.
		if (!Utils.isBlankOrNull(status))
			url = getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_runDistributedLoad?a=a" + suiteInfo.getQueryString()
				+ "&browserStatus=" + status;
		else
			url = getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_runDistributedLoad?a=a" + suiteInfo.getQueryString();
		logger.info(url);
		Utils.readURL(url);
		if (!Utils.isBlankOrNull(browserStatus))
			logger.info(browserStatus);
		// Polling happens only when the browser check passed; a failure is returned as it is.
		if (Utils.isBlankOrNull(status))
			status = getStatus();
		return status;
	}

	/**
	 * Fetching the browser status prior to run
	 * @return Browser Status
	 */
	public String getBrowserStatus() {
		String browserStatus = null;
		byte[] resp = Utils.readURL(getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_checkAvailableBrowsers?" + suiteInfo.getQueryString());
		if (resp != null && resp.length > 0)
			browserStatus = new String(resp);
		return browserStatus;
	}
	
	private String getURLBase() {
		return "http://" + suiteInfo.host() + ":" + suiteInfo.port();
	}
	
	private String remove() {
		return new String(Utils.readURL(getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_remove?suiteId=" + suiteInfo.suiteId()));
	}

	private String getSuiteStatus() {
		byte[] resp = Utils.readURL(getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_getStatus?suiteId=" + suiteInfo.suiteId());
		return resp == null ? null : new String(resp);
	}
	
	private String getStatus() {
		String status;
		int retries = 0;
		// The loop ends on a final status or on the eleventh INTERNAL_RETRY response. retries
		// grows only when the status is INTERNAL_RETRY, so it counts those responses over the
		// whole poll, not just consecutive ones. Responses 1 to 10 compare 0 to 9 with 10 and keep
		// looping; the eleventh compares 10, exits and leaves retries at 11. A null or any other
		// status keeps polling.
		do {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			status = getSuiteStatus();
		} while (!("SUCCESS".equals(status) || "FAILURE".equals(status) || "LOAD EXHAUSTED".equals(status) || "USER_ABORTED".equals(status) || "ABORTED_TIMEOUT".equals(status))
		&& !("INTERNAL_RETRY".equals(status) && retries++ == 10));
		// Running out of retries turns any status other than success or exhausted load into
		// FAILURE.
		if (!("SUCCESS".equals(status) || "LOAD EXHAUSTED".equals(status)) && retries == 11)
				status = "FAILURE";
		remove();
		return status;
	}

}
