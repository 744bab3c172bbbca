package net.sf.torlevia.rhino;

import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;

import java.util.ArrayList;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.util.ClassUtils;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a Sahi script on the server in Rhino. The script text is the one SahiScript has rewritten;
 * its browser steps call _sahi.schedule (this runner), which hands them to the page one at a time.
 * The script ends with SUCCESS when every step succeeded, else FAILURE.
 */
public class RhinoScriptRunner extends ScriptRunner {
	private static final Logger logger = Logger.getLogger(RhinoScriptRunner.class.getName());
	private final SahiScript script;
	private Scriptable scope;
	private String lastErrorLogged;

	/** A script without a report, such as a snippet or a playback from the controller. */
	public RhinoScriptRunner(SahiScript script) {
		this(script, null, null);
	}

	public RhinoScriptRunner(SahiScript script, ScriptInfo scriptInfo, SuiteInfo suiteInfo) {
		super(scriptInfo, suiteInfo);
		this.script = script;
	}

	public SahiScript getScript() {
		return script;
	}

	@Override
	public String getScriptFilePath() {
		return script.getFilePath();
	}

	/**
	 * Runs the script to its end on this thread: first the script's arguments as $variables, then
	 * the script. Writes the code coverage and the script's report row, and ends the session's
	 * playback.
	 */
	public Status execute() {
		status = Status.RUNNING;
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "_sahi", Context.javaToJS(this, scope));
			if (scriptInfo != null) {
				cx.evaluateString(scope, ScriptInfo.scriptArgsToJS(scriptInfo.getScriptArgs()), "args", 1, null);
			}
			cx.evaluateString(scope, script.getModifiedScript(), script.getFilePath(), 1, null);
			status = hasFailed ? Status.FAILURE : Status.SUCCESS;
		} catch (ScriptStopped e) {
			logger.info("Script stopped: " + script.getFilePath());
		} catch (RhinoException e) {
			logger.warning(Utils.getStackTraceString(e));
			// An error step was logged when the page reported it.
			if (report != null && !e.details().equals(lastErrorLogged)) {
				String message = e.details(), debugInfo = e.sourceName() + "&n=" + e.lineNumber(), failureMessage = null;
				int debugAt = message.indexOf("::>DEBUGINFO:");
				if (debugAt != -1) {
					// A script that does not parse throws its error with the markers that
					// SahiScript.loadContents adds: the debug info and failure message follow them.
					String[] parts = message.substring(debugAt + "::>DEBUGINFO:".length()).split("::>FAILUREMESSAGE:|::>IGNORE:", -1);
					debugInfo = parts[0];
					failureMessage = parts[1].isEmpty() ? null : parts[1];
					message = message.substring(0, debugAt);
				}
				report.addResult(message, "error", debugInfo, failureMessage, getCounter());
			}
			status = Status.FAILURE;
		} finally {
			Context.exit();
			logEnd();
			if (session != null && session.getScriptRunner() == this) session.setIsPlaying(false);
		}
		writeCoverage();
		if (report != null) report.addScriptReportToDBWithStatus(status);
		return status;
	}

	/**
	 * _importJava("com.x.Adder"), or "com.x.*" for a package: the classes, loaded from the suite's
	 * java folder (on a node, its copy) or else the java folders of the script's root (for a
	 * scenario, whose runner is htdocs/spr/excelfw.sah, the scenario's root), are put in the
	 * script's scope under their simple names.
	 */
	public void importJava(String name) {
		String javaDir = suiteInfo == null ? null : suiteInfo.javaDirPath();
		ArrayList<String> dirs = ClassUtils.getJavaDirsCompletePath(javaDir != null ? Configuration.getAbsoluteUserPath(javaDir)
				: scriptInfo != null ? scriptInfo.getScriptAbsolutePath() : script.getFilePath());
		boolean loaded = false;
		for (String dir : dirs) {
			for (Class cls : ClassUtils.getClassInstance(name, dir, true)) {
				if (cls == null) continue;
				ScriptableObject.putProperty(scope, cls.getSimpleName(), new NativeJavaClass(scope, cls));
				loaded = true;
			}
		}
		if (!loaded) throw Context.reportRuntimeError("_importJava: cannot load " + name + " from " + dirs);
	}

	/** The script's onScriptError function, if it has one, hears of the error first. */
	@Override
	protected void onStepError(String message) {
		lastErrorLogged = message;
		Object handler = scope == null ? null : ScriptableObject.getProperty(scope, "onScriptError");
		if (handler instanceof Function) {
			try {
				((Function) handler).call(Context.getCurrentContext(), scope, scope, new Object[] { message });
			} catch (RhinoException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	@Override
	public boolean isDefaultErrorLoggingEnabled() {
		return scope == null || !(ScriptableObject.getProperty(scope, "onScriptError") instanceof Function);
	}
}
