package net.sf.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;

/**
 * Answers for other applications (open to any origin): the browsers available here.
 */
public class SahiEndPoint {
	public HttpResponse getBrowserList(HttpRequest request) {
		return new ControllerUI().getBrowserList(request);
	}
}
