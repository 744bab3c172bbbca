package net.sf.torlevia.test;

import in.co.torlevia.distributed.SuiteInfo;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Runs a suite on the server at suiteInfo's host and port, in that server's own browsers, and
 * waits for it: /_s_/dyn/Suite_start with the suite's settings (the suite id as sahisid, the base
 * URL as base), then Suite_status once a second until the suite has ended.
 */
public class TestRunner {
	static final Logger logger = Logger.getLogger(TestRunner.class.getName());
	private static final List<String> FINAL_STATUSES = Arrays.asList("SUCCESS", "FAILURE", "USER_ABORTED", "ABORTED_TIMEOUT");
	private static final int MAX_INTERNAL_RETRIES = 10;
	private final SuiteInfo suiteInfo;

	public TestRunner(SuiteInfo suiteInfo) {
		this.suiteInfo = suiteInfo;
	}

	/**
	 * Returns the suite's final status, such as "SUCCESS" or "FAILURE". A suite that keeps
	 * answering INTERNAL_RETRY more than 10 times counts as FAILURE.
	 */
	public String execute() throws Exception {
		String server = "http://" + suiteInfo.host() + ":" + suiteInfo.port() + "/_s_/dyn/";
		String sahisid = "sahisid=" + Utils.encode(suiteInfo.suiteId());
		String baseURL = suiteInfo.baseURL() == null ? "" : suiteInfo.baseURL();
		logger.info("Running " + suiteInfo.suitePath() + " on " + server + " as " + suiteInfo.suiteId());
		Utils.readURLThrowException(server + "Suite_start?" + sahisid + "&base=" + Utils.encode(baseURL)
				+ "&useSingleSession=" + suiteInfo.isSingleSession() + suiteInfo.getQueryString());
		String status;
		int internalRetries = 0;
		do {
			Thread.sleep(1000);
			status = new String(Utils.readURLThrowException(server + "Suite_status?" + sahisid)).trim();
			if ("INTERNAL_RETRY".equals(status) && ++internalRetries > MAX_INTERNAL_RETRIES) status = "FAILURE";
		} while (!FINAL_STATUSES.contains(status));
		Utils.readURL(server + "in.co.torlevia.command.Master_remove?suiteId=" + Utils.encode(suiteInfo.suiteId()));
		return status;
	}
}
