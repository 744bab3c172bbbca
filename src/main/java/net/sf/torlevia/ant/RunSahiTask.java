package net.sf.torlevia.ant;

import in.co.torlevia.distributed.SuiteInfo;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.test.TestRunner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that runs a suite on the server at sahiHost:sahiPort in that server's browsers and
 * waits for it. A status other than SUCCESS sets failureProperty (if given) to "true", and stops
 * the build when haltOnFailure is "true".
 * <pre>
 * &lt;sahi suite="demo/demo.suite" baseURL="http://localhost:8080/" sahiHost="localhost" sahiPort="9999"
 *       browserType="chromium" threads="2" failureProperty="sahi.failed" haltOnFailure="false"&gt;
 *     &lt;report type="html" logDir="default"/&gt;
 * &lt;/sahi&gt;
 * </pre>
 * Email: sendEmail="true" with emailProperties (a properties file of mail settings),
 * emailTrigger and emailAttachment. Retries: abortedRetryCount, failureRetryCount.
 */
public class RunSahiTask extends Task {
	protected SuiteInfo suiteInfo = new SuiteInfo();
	protected String failureProperty;
	protected String haltOnFailure;
	protected boolean isForTFCEngine;
	private StringBuilder reports = new StringBuilder();
	private String sendEmail;
	private String emailProperties;
	private String emailTrigger;
	private String emailAttachment;
	private String abortedRetryCount;
	private String failureRetryCount;
	private String tfcRetryFailures;

	/**
	 * Marks the suite as run from Ant, so that a flowcharts suite ends like any other suite
	 * instead of keeping its single session open.
	 */
	public RunSahiTask() {
		suiteInfo.setIsAnt("true");
	}

	@Override
	public void execute() throws BuildException {
		setEmailProp();
		suiteInfo.setLogsInfo(getLogsInfo());
		if (isForTFCEngine) {
			setSuiteFromTFC();
		}
		setRetryInfo();
		String status;
		try {
			status = new TestRunner(suiteInfo).execute();
		} catch (Exception e) {
			throw new BuildException(e);
		}
		log("Suite " + suiteInfo.suitePath() + ": " + status);
		if (!"SUCCESS".equals(status)) {
			if (failureProperty != null) getProject().setProperty(failureProperty, "true");
			if ("true".equalsIgnoreCase(haltOnFailure)) throw new BuildException(status);
		}
	}

	/**
	 * The email settings go into the suite: whether to send, and the mail settings read from the
	 * emailProperties file. Settings not given stay out of the suite (its query string carries no
	 * empty values).
	 */
	protected void setEmailProp() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("sendEmail", String.valueOf("true".equalsIgnoreCase(sendEmail)));
		map.put("emailProperties", emailProperties);
		SuiteInfo.setEmailProperties(map, suiteInfo);
		if (emailTrigger != null) suiteInfo.setEmailTrigger(emailTrigger);
		if (emailAttachment != null) suiteInfo.setEmailAttachment(emailAttachment);
	}

	/**
	 * The reports asked for, as "type:logDir,...", led by "email" when email is sent.
	 */
	protected String getLogsInfo() {
		return suiteInfo.isSendEmail() ? "email," + reports : reports.toString();
	}

	protected void setRetryInfo() {
		if (abortedRetryCount != null) suiteInfo.setAbortedRetryCount(abortedRetryCount);
		if (failureRetryCount != null) suiteInfo.setFailureRetryCount(failureRetryCount);
	}

	/**
	 * A suite handed over by the flowcharts engine: tfcRetryFailures keeps the engine's scripts
	 * for a retry of the failed ones.
	 */
	protected void setSuiteFromTFC() {
		suiteInfo.setIsTFCRetryFailuresEnabledS(String.valueOf("true".equalsIgnoreCase(tfcRetryFailures)));
	}

	public void setSuite(String suite) {
		suiteInfo.setSuitePath(suite);
	}

	/** The scripts folder on the master (from userdata), whose scripts a distributed run (DAntRunner) hands to its nodes. */
	public void setScriptsPathMaster(String scriptsPathMaster) {
		suiteInfo.setScriptsPathMaster(scriptsPathMaster);
	}

	public void setBaseURL(String baseURL) {
		suiteInfo.setBaseURL(baseURL);
	}

	public void setSahiHost(String sahiHost) {
		suiteInfo.setHost(sahiHost);
	}

	public void setSahiPort(String sahiPort) {
		suiteInfo.setPort(sahiPort);
	}

	public void setBrowserType(String browserType) {
		suiteInfo.setBrowserType(browserType);
	}

	public void setThreads(String threads) {
		suiteInfo.setThreads(threads);
	}

	public void setTags(String tags) {
		suiteInfo.setTags(tags);
	}

	public void setFailureProperty(String failureProperty) {
		this.failureProperty = failureProperty;
	}

	public void setHaltOnFailure(String haltOnFailure) {
		this.haltOnFailure = haltOnFailure;
	}

	public void setIsForTFCEngine(boolean isForTFCEngine) {
		this.isForTFCEngine = isForTFCEngine;
	}

	public void setTfcRetryFailures(String tfcRetryFailures) {
		this.tfcRetryFailures = tfcRetryFailures;
	}

	public void setSendEmail(String sendEmail) {
		this.sendEmail = sendEmail;
	}

	public void setEmailProperties(String emailProperties) {
		this.emailProperties = emailProperties;
	}

	public void setEmailTrigger(String emailTrigger) {
		this.emailTrigger = emailTrigger;
	}

	public void setEmailAttachment(String emailAttachment) {
		this.emailAttachment = emailAttachment;
	}

	public void setAbortedRetryCount(String abortedRetryCount) {
		this.abortedRetryCount = abortedRetryCount;
	}

	public void setFailureRetryCount(String failureRetryCount) {
		this.failureRetryCount = failureRetryCount;
	}

	/**
	 * A nested report element; logDir "default" (or none) is the suite's own log folder.
	 */
	public void addConfiguredReport(Report report) {
		reports.append(reports.length() == 0 ? "" : ",").append(report.type).append(":").append(report.logDir == null ? "" : report.logDir);
	}

	public static class Report {
		private String type;
		private String logDir;

		public void setType(String type) {
			this.type = type;
		}

		public void setLogDir(String logDir) {
			this.logDir = logDir;
		}
	}
}
