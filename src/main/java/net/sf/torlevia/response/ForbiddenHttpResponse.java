package net.sf.torlevia.response;

import java.nio.charset.StandardCharsets;

/**
 * 403 Forbidden, for a client whose access to this server (host) is refused.
 */
public class ForbiddenHttpResponse extends HttpResponse {

	public ForbiddenHttpResponse(String host) {
		setStatus(403, "Forbidden");
		setHeader("Content-Type", "text/html; charset=UTF-8");
		setData(("<html><body><h2>403 Forbidden</h2>Access to " + host + " is not allowed from your address.</body></html>")
				.getBytes(StandardCharsets.UTF_8));
	}
}
