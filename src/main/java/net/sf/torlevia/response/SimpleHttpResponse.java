package net.sf.torlevia.response;

import java.nio.charset.StandardCharsets;

/**
 * A 200 response with the given body, sent as UTF-8 text/html unless the caller changes the
 * Content-Type.
 */
public class SimpleHttpResponse extends HttpResponse {

	public SimpleHttpResponse(String data) {
		this((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
	}

	public SimpleHttpResponse(byte[] data) {
		setHeader("Content-Type", "text/html; charset=UTF-8");
		setData(data);
	}
}
