package net.sf.torlevia.response;

import java.nio.charset.StandardCharsets;

/**
 * A response that the browser must not cache: a body (text/html unless another content type is
 * given), or a copy of another response with the no-cache headers added.
 */
public class NoCacheHttpResponse extends HttpResponse {

	public NoCacheHttpResponse(String data) {
		this(data, "text/html");
	}

	public NoCacheHttpResponse(String data, String contentType) {
		this((data == null ? "" : data).getBytes(StandardCharsets.UTF_8), contentType + "; charset=UTF-8");
	}

	public NoCacheHttpResponse(byte[] data) {
		this(data, "text/html");
	}

	public NoCacheHttpResponse(byte[] data, String contentType) {
		setHeader("Content-Type", contentType);
		setData(data);
		addNoCacheHeaders();
	}

	public NoCacheHttpResponse(HttpResponse response) {
		super(response);
		addNoCacheHeaders();
	}
}
