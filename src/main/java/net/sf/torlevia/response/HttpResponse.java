package net.sf.torlevia.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.logging.Logger;

import net.sf.torlevia.request.HttpHeaders;
import net.sf.torlevia.util.Utils;

/**
 * A response: status, headers (ordered, a name may repeat), the raw header bytes that are sent,
 * and the body. Changing a header drops the raw header bytes; they are built again from status
 * and headers by resetRawHeaders or when the response is written.
 */
public class HttpResponse {
	private static final Logger logger = Logger.getLogger(HttpResponse.class.getName());

	private int status = 200;
	private String statusText = "OK";
	private HttpHeaders headers = new HttpHeaders();
	private byte[] rawHeaders;
	private byte[] data = new byte[0];
	private Date responseStartTime = new Date();
	private Date responseEndTime = responseStartTime;

	protected HttpResponse() {
	}

	/** A copy of another response, for responses that wrap one. */
	protected HttpResponse(HttpResponse other) {
		status = other.status;
		statusText = other.statusText;
		headers = new HttpHeaders(other.headers);
		data = other.data;
		responseStartTime = other.responseStartTime;
		responseEndTime = other.responseEndTime;
	}

	/**
	 * Status and headers from the connection, body read to its end from in. The stream is already
	 * de-chunked, so the body is sent with a Content-Length instead of Transfer-Encoding.
	 */
	public HttpResponse(InputStream in, HttpURLConnection connection) throws IOException {
		responseStartTime = new Date();
		setStatus(connection.getResponseCode(), connection.getResponseMessage() == null ? "" : connection.getResponseMessage());
		// Field 0 of the JDK connection is the status line, which has no key.
		for (int i = 0; connection.getHeaderField(i) != null; i++) {
			if (connection.getHeaderFieldKey(i) != null) headers.add(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
		}
		headers.remove("Transfer-Encoding");
		try {
			setData(in == null ? new byte[0] : in.readAllBytes());
		} finally {
			if (in != null) in.close();
		}
		responseEndTime = new Date();
	}

	public int status() {
		return status;
	}

	public void setStatus(int status) {
		setStatus(status, "");
	}

	protected void setStatus(int status, String statusText) {
		this.status = status;
		this.statusText = statusText;
		rawHeaders = null;
	}

	public HttpHeaders headers() {
		return headers;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void addHeader(String name, String value) {
		headers.add(name, value);
		rawHeaders = null;
	}

	public void setHeader(String name, String value) {
		headers.set(name, value);
		rawHeaders = null;
	}

	public void removeHeader(String name) {
		headers.remove(name);
		rawHeaders = null;
	}

	protected void addNoCacheHeaders() {
		setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		setHeader("Pragma", "no-cache");
		setHeader("Expires", "0");
	}

	/** Builds the raw header bytes again from the status and the headers. */
	public void resetRawHeaders() {
		String head = "HTTP/1.1 " + status + " " + statusText + "\r\n" + headers.toString() + "\r\n";
		rawHeaders = head.getBytes(StandardCharsets.ISO_8859_1);
	}

	public byte[] data() {
		return data;
	}

	public String dataAsString() {
		return new String(data, charset());
	}

	/** Replaces the body and sets Content-Length to its size. */
	protected void setData(byte[] data) {
		this.data = data;
		setHeader("Content-Length", "" + data.length);
	}

	/** The charset named in the Content-Type header, UTF-8 when none or an unknown one is named. */
	protected Charset charset() {
		String contentType = getHeader("Content-Type");
		int ix = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		if (ix == -1) return StandardCharsets.UTF_8;
		try {
			return Charset.forName(contentType.substring(ix + 8).split(";")[0].replace("\"", "").trim());
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return StandardCharsets.UTF_8;
		}
	}

	public Date getResponseStartTime() {
		return responseStartTime;
	}

	public void setResponseStartTime(Date responseStartTime) {
		this.responseStartTime = responseStartTime;
	}

	public Date getResponseEndTime() {
		return responseEndTime;
	}

	/** Writes the raw headers and the body to out, for instance a client socket's stream. */
	public void writeTo(OutputStream out) throws IOException {
		if (rawHeaders == null) resetRawHeaders();
		out.write(rawHeaders);
		out.write(data);
		out.flush();
	}

	/**
	 * The response as a HAR response object. It ends in a comma because HarCreator appends the
	 * entry's next fields ("cache", "timings") right after it.
	 */
	public String toHAR(boolean includeBody) {
		if (rawHeaders == null) resetRawHeaders();
		String mimeType = getHeader("Content-Type");
		String location = getHeader("Location");
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"status\": ").append(status);
		sb.append(", \"statusText\": ").append(Utils.quoted(statusText));
		sb.append(", \"httpVersion\": \"HTTP/1.1\", \"cookies\": [], \"headers\": ").append(headers.toHAR());
		sb.append(", \"content\": {\"size\": ").append(data.length);
		sb.append(", \"mimeType\": ").append(Utils.quoted(mimeType == null ? "" : mimeType));
		if (includeBody) sb.append(", \"text\": ").append(Utils.quoted(dataAsString()));
		sb.append("}, \"redirectURL\": ").append(Utils.quoted(location == null ? "" : location));
		sb.append(", \"headersSize\": ").append(rawHeaders.length);
		sb.append(", \"bodySize\": ").append(data.length);
		return sb.append("},").toString();
	}
}
