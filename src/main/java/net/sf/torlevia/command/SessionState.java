package net.sf.torlevia.command;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.StepMatcher;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * The page's side of a session: SessionState_config/sahiconfig.js (injected into every page)
 * hands the page its session id, and SessionState_getState answers each ping of a page's window
 * with the session's state and, while a script plays, the next step for that window. A ping
 * carries the application type of its agent (a device's browser, a desktop agent; BROWSER when it
 * sends none), and gets the controller's messages for that type.
 */
public class SessionState {
	public HttpResponse config(HttpRequest request) {
		Session session = request.session();
		String js = "_sahi.setConfig({\"sessionId\":" + Utils.quoted(session.id()) + ",\"timeBetweenSteps\":"
				+ session.getTimeBetweenSteps() + "});";
		return new NoCacheHttpResponse(js, "text/javascript");
	}

	public HttpResponse getState(HttpRequest request) {
		Session session = request.session();
		StepMatcher window = session.getWindow(request.getParameter("derivedName"), request.getParameter("windowName"),
				request.getParameter("windowTitle"), request.getParameter("windowURL"), request.getParameter("domain"),
				request.getParameter("wasOpened"), request.getParameter("appName"), Long.parseLong(request.getParameter("pingerId")),
				request.getParameter("windowNameUUID"), request.getParameter("isIFrame"), null, null, null, null, null);
		return new NoCacheHttpResponse(session.getInfoJSON(ApplicationType.getApplicationType(request.getParameter("applicationType")), window), "application/json");
	}
}
