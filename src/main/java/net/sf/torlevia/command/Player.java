package net.sf.torlevia.command;

import in.co.torlevia.distributed.ScriptInfo;

import java.util.logging.Logger;

import net.sf.torlevia.playback.ScriptFactory;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * Playback of a script in a browser session: /_s_/dyn/Player_auto takes a launched browser into
 * its session, start and stop play a script from the controller, executeSnippet runs a piece of
 * script, and the page reports on each step it was handed (markStepInProgress, markRetry,
 * markStepDone).
 */
public class Player {
	private static final Logger logger = Logger.getLogger(Player.class.getName());

	/**
	 * The first page of a browser launched for a script: it keeps the session id in the sahisid
	 * cookie of the common domain and goes on to startUrl.
	 */
	public HttpResponse auto(HttpRequest request) {
		Session session = request.session();
		String startUrl = request.getParameter("startUrl");
		if (Utils.isBlankOrNull(startUrl)) startUrl = "/_s_/spr/blank.htm";
		HttpResponse response = goTo(startUrl);
		response.addHeader("Set-Cookie", "sahisid=" + session.id() + "; path=/");
		return response;
	}

	/** A page that sends the browser on to url, leaving no history entry. */
	static HttpResponse goTo(String url) {
		return new NoCacheHttpResponse("<script>location.replace(" + Utils.quoted(url) + ");</script>");
	}

	/** auto, for the browsers of mobile devices. */
	public HttpResponse autom(HttpRequest request) {
		return auto(request);
	}

	/** Plays the script "file" in this session, on a thread of its own, stopping one that plays. */
	public void start(HttpRequest request) {
		final Session session = request.session();
		String file = ScriptFactory.getScriptAbsolutePath(request.getParameter("file"));
		final RhinoScriptRunner runner = new RhinoScriptRunner(new ScriptFactory().getScript(file, null, session.isSahiCodeCoverageEnabled()));
		if (session.getScriptRunner() != null) session.getScriptRunner().stop();
		session.setScriptInfo(new ScriptInfo(file, file, null));
		session.setScriptRunner(runner);
		session.setIsPlaying(true);
		new Thread(new Runnable() {
			public void run() {
				logger.info("Playback of " + runner.getScriptFilePath() + " ended with " + runner.execute());
			}
		}).start();
	}

	public void stop(HttpRequest request) {
		Session session = request.session();
		if (session.getScriptRunner() != null) session.getScriptRunner().stop();
		session.setIsPlaying(false);
	}

	/**
	 * Runs the script code given in "code" in this session and answers with its status. A script
	 * that was playing (paused) gets the session back afterwards.
	 */
	public HttpResponse executeSnippet(HttpRequest request) {
		Session session = request.session();
		ScriptRunner previous = session.getScriptRunner();
		boolean wasPlaying = session.isPlaying();
		RhinoScriptRunner runner = new RhinoScriptRunner(new ScriptFactory().getJSScript(request.getParameter("code")));
		session.setScriptRunner(runner);
		session.setIsExecuteSnippet(true);
		session.setIsPlaying(true);
		try {
			return new NoCacheHttpResponse(runner.execute().toString());
		} finally {
			session.setIsExecuteSnippet(false);
			if (previous != null) session.setScriptRunner(previous);
			session.setIsPlaying(wasPlaying);
		}
	}

	public void markStepInProgress(HttpRequest request) {
		ScriptRunner runner = request.session().getScriptRunner();
		if (runner != null) runner.markStepInProgress(request.getParameter("stepId"));
	}

	public void markStepDone(HttpRequest request) {
		ScriptRunner runner = request.session().getScriptRunner();
		if (runner != null) {
			runner.addJSCoverage(request.getParameter("coverage"));
			runner.markStepDone(request.getParameter("stepId"), request.getParameter("type"), request.getParameter("msg"),
					request.getParameter("failureMsg"), request.getParameter("value"));
		}
	}

	/** "true" while the page may try the step again, else "false". */
	public HttpResponse markRetry(HttpRequest request) {
		ScriptRunner runner = request.session().getScriptRunner();
		String retries = request.getParameter("retries");
		boolean retry = runner != null && runner.markRetry(request.getParameter("stepId"), Utils.isBlankOrNull(retries) ? 0 : Integer.parseInt(retries));
		return new NoCacheHttpResponse("" + retry);
	}
}
