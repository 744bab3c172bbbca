package net.sf.torlevia.rhino;

import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.playback.StepMatcher;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.FixedQueue;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;

/**
 * Hands the steps of a run to the browser one at a time. schedule queues a step and waits; the
 * page takes it from Session.getInfoJSON (getStepJSON) and reports back through the Player
 * handler (markStepInProgress, markRetry, markStepDone). Each reported step goes to the report.
 * RhinoScriptRunner runs the script on the server.
 */
public abstract class ScriptRunner {
	private static final Logger logger = Logger.getLogger(ScriptRunner.class.getName());
	/** Read by the rewritten script as "_sahi.nl;" between statements; it carries nothing. */
	public final Object nl = null;
	protected Session session;
	protected Report report;
	protected ScriptInfo scriptInfo;
	protected SuiteInfo suiteInfo;
	private int counter = 0;
	private int previousStepCounter = -1;
	private String step;
	private String debugInfo;
	private boolean stepDone = true;
	private boolean stepInProgress = false;
	private String stepType;
	private String stepValue;
	private String stepMessage;
	private String stepFailure;
	private String browserJSDelta;
	private String currentIncludePath;
	private boolean stopped = false;
	protected boolean hasFailed = false;
	protected Status status = Status.INITIAL;
	private Map<String, String> variables = Collections.synchronizedMap(new HashMap<String, String>());
	private FixedQueue lastStepsWithResult = new FixedQueue(50);
	private Map<String, Map<String, Integer>> coverage = new LinkedHashMap<String, Map<String, Integer>>();
	/** The counts that the page's instrumented scripts send back (JS code coverage). */
	private Map<String, Map<String, Integer>> jsCoverage = new LinkedHashMap<String, Map<String, Integer>>();
	private static final Pattern SELECT_CONTEXT = Pattern.compile("^\\s*(?:_sahi\\.)?_select(?:Window|(Domain))\\((.*)\\)\\s*;?\\s*$", Pattern.DOTALL);
	private String windowContext = "";
	private String domainContext = "";

	/** With a script info the steps are reported to a new Report of that script and suite. */
	protected ScriptRunner(ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		this.scriptInfo = scriptInfo;
		this.suiteInfo = suiteInfo;
		if (scriptInfo != null) report = new Report(scriptInfo, suiteInfo);
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Report getReport() {
		return report;
	}

	/** The script's own info (a data-driven script's runner, htdocs/spr/excelfw.sah, reads its path). */
	public ScriptInfo getScriptInfo() {
		return scriptInfo;
	}

	public int getCounter() {
		return counter;
	}

	public int getPreviousStepCounter() {
		return previousStepCounter;
	}

	/** True when the step with this id has been reported done, or no step is waiting. */
	public synchronized boolean doneStep(String stepId) {
		if (step == null) return true;
		int id = Integer.parseInt(stepId);
		return id < counter || (id == counter && stepDone);
	}

	public synchronized boolean isStepExecutionInProgress() {
		return step != null && !stepDone && stepInProgress;
	}

	/**
	 * The waiting step as {"stepId","step","debugInfo"}, or null when there is none, when the page
	 * already works on it, or when a browser window other than the one the step names asks.
	 */
	public synchronized String getStepJSON(ApplicationType applicationType, StepMatcher stepMatcher, Session session) {
		if (step == null || stepDone || stepInProgress || stopped) return "null";
		if (applicationType.isBrowserLike() && stepMatcher != null && !stepMatcher.isMatch(step, session.isAccessorIgnoreCase(), session)) {
			return "null";
		}
		return "{\"stepId\":" + counter + ",\"step\":" + Utils.quoted(step) + ",\"debugInfo\":" + Utils.quote(debugInfo) + "}";
	}

	/**
	 * Queues a step for the page and waits until the page reports it. Returns the value reported
	 * with it. An error step throws a script error, so the script stops unless it catches it.
	 * _selectWindow(name) and _selectDomain(domain), as the recorder writes them, go to no page:
	 * the later steps are put in that window or domain (_popup, _domain), until one without a
	 * name puts them back in the base window.
	 */
	public String schedule(String step, String debugInfo) {
		Matcher select = SELECT_CONTEXT.matcher(step);
		if (select.matches()) {
			boolean isDomain = select.group(1) != null;
			String name = select.group(2).trim();
			String context = name.isEmpty() ? "" : (isDomain ? "_domain(" : "_popup(") + name + ").";
			if (isDomain) domainContext = context;
			else windowContext = context;
			return null;
		}
		if (!(domainContext + windowContext).isEmpty() && SahiScript.getPopupNameFromStep(step).isEmpty() && SahiScript.getDomainFromStep(step).isEmpty()) {
			step = "_sahi." + domainContext + windowContext + step.replaceFirst("^\\s*_sahi\\.", "");
		}
		String message;
		synchronized (this) {
			previousStepCounter = counter;
			counter++;
			this.step = step;
			this.debugInfo = debugInfo;
			if (debugInfo != null && debugInfo.indexOf("&n=") != -1) {
				currentIncludePath = debugInfo.substring(0, debugInfo.lastIndexOf("&n="));
			}
			stepDone = false;
			stepInProgress = false;
			stepType = null;
			stepValue = null;
			stepMessage = null;
			stepFailure = null;
			while (!stepDone && !stopped) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
			if (stopped) throw new ScriptStopped();
			if (!"error".equalsIgnoreCase(stepType)) return stepValue;
			message = (stepMessage != null ? stepMessage : "Error in step: " + step) + (Utils.isBlankOrNull(stepFailure) ? "" : ": " + stepFailure);
		}
		onStepError(message);
		throw new EvaluatorException(message);
	}

	/** Called with the message before an error step stops the script. */
	protected abstract void onStepError(String message);

	public synchronized void markStepInProgress(String stepId) {
		if (isCurrent(stepId)) stepInProgress = true;
	}

	/**
	 * The page has tried the step retries times without success. True while it may try again;
	 * after the configured number of attempts it must report the step as an error.
	 */
	public synchronized boolean markRetry(String stepId, int retries) {
		if (!isCurrent(stepId) || stepDone) return false;
		stepInProgress = false;
		return retries < Configuration.getMaxReAttemptsOnError();
	}

	/**
	 * The page has carried out the step: type is success, failure, error or a logged type such as
	 * info (a result type with an optional "$subtype"); only failure and error fail the script. The
	 * step is logged to the report and the waiting schedule call returns.
	 */
	public synchronized void markStepDone(String stepId, String type, String msg, String failureMsg, String value) {
		if (!isCurrent(stepId) || stepDone) return;
		stepType = Utils.isBlankOrNull(type) ? "success" : type.split("\\$")[0];
		stepValue = value;
		stepMessage = msg;
		stepFailure = failureMsg;
		if ("failure".equalsIgnoreCase(stepType) || "error".equalsIgnoreCase(stepType)) hasFailed = true;
		String logged = Utils.isBlankOrNull(msg) ? step : msg;
		if (report != null && (!"error".equalsIgnoreCase(stepType) || isDefaultErrorLoggingEnabled())) {
			report.addResult(logged, Utils.isBlankOrNull(type) ? stepType : type, debugInfo, failureMsg, counter);
		}
		lastStepsWithResult.add(stepType.toUpperCase() + ": " + logged);
		stepDone = true;
		notifyAll();
	}

	private boolean isCurrent(String stepId) {
		return step != null && String.valueOf(counter).equals(stepId);
	}

	/** Ends the run: a waiting or later step stops the script, and the status is USER_ABORTED. */
	public synchronized void stop() {
		stopped = true;
		status = Status.USER_ABORTED;
		notifyAll();
	}

	public String getLastStepsWithResult() {
		return lastStepsWithResult.toString();
	}

	/** The script's end and its status, after its last steps (the controller shows them). */
	protected void logEnd() {
		lastStepsWithResult.add("SCRIPT_END: " + status);
	}

	/** False when the script handles its own errors. */
	public abstract boolean isDefaultErrorLoggingEnabled();

	public String getLogFileNameBase() {
		ScriptInfo info = scriptInfo != null ? scriptInfo : (session != null ? session.getScriptInfo() : null);
		return info == null ? null : info.getScriptReportId();
	}

	public abstract String getScriptFilePath();

	/** The file whose step ran last (from the step's debug info); the script itself before that. */
	public String getCurrentIncludePath() {
		return currentIncludePath != null ? currentIncludePath : getScriptFilePath();
	}

	/** A relative path is taken from the folder of the file that is running. */
	public String resolvePathRelativeToInclude(String path) {
		String includePath = getCurrentIncludePath();
		String dir = includePath == null ? null : new File(includePath).getParent();
		if (dir == null || new File(path).isAbsolute() || Utils.isURL(path)) return path;
		return Utils.concatPaths(dir, path);
	}

	public String getBrowserJSDelta() {
		return browserJSDelta;
	}

	public void setBrowserJSDelta(String browserJSDelta) {
		this.browserJSDelta = browserJSDelta;
	}

	/** Browser-side script code from the script, added to what the page has still to receive. */
	public synchronized void setBrowserJS(String js) {
		browserJSDelta = browserJSDelta == null ? js : browserJSDelta + "\n" + js;
	}

	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/** A session variable, as the page or the controller last set it. */
	public String getServerVar(String name) {
		return variables.get(name);
	}

	public String fnStart(String name, Object thisObj) {
		return name;
	}

	public String fnStart(String name, Object thisObj, Object args) {
		return name;
	}

	/** Counts a visit of the code at this position of the file with this hash (code coverage). */
	public synchronized void instrument(String position, String hash) {
		count(coverage, hash, position, 1);
	}

	private static void count(Map<String, Map<String, Integer>> coverage, String hash, String position, int times) {
		Map<String, Integer> counts = coverage.get(hash);
		if (counts == null) {
			counts = new LinkedHashMap<String, Integer>();
			coverage.put(hash, counts);
		}
		Integer count = counts.get("p" + position);
		counts.put("p" + position, count == null ? times : count + times);
	}

	/** Adds the page's counts, {hash: {position: count}}, which it sends with a step done. */
	public synchronized void addJSCoverage(String json) {
		if (Utils.isBlankOrNull(json)) return;
		NativeObject hashes = (NativeObject) RhinoJS.parseJSON(json);
		for (Object hash : hashes.keySet()) {
			NativeObject counts = (NativeObject) hashes.get(hash);
			for (Object position : counts.keySet()) {
				count(jsCoverage, hash.toString(), position.toString(), ((Number) counts.get(position)).intValue());
			}
		}
	}

	/**
	 * Writes the coverage counts of this script to data/<suiteReportId>_<scriptReportId>.txt, those
	 * of the script under the script coverage folder and those of the page under the JS one.
	 */
	protected void writeCoverage() {
		writeCoverage(coverage, true);
		writeCoverage(jsCoverage, false);
	}

	private void writeCoverage(Map<String, Map<String, Integer>> coverage, boolean isSahiScript) {
		if (coverage.isEmpty() || suiteInfo == null || scriptInfo == null) return;
		String path = Utils.concatPaths(Configuration.getCodeCoverageDir(isSahiScript), "data/" + suiteInfo.suiteReportId() + "_" + scriptInfo.getScriptReportId() + ".txt");
		Utils.createDirectory(new File(path).getParent());
		Utils.writeFile(Utils.toJSON(coverage), path, true);
	}

	/** Thrown into the script when the run is stopped; scripts cannot catch it. */
	protected static class ScriptStopped extends Error {
		private static final long serialVersionUID = 1L;
	}
}
