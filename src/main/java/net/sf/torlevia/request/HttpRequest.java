package net.sf.torlevia.request;

import in.co.torlevia.mode.ModeManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * One request read from a client of the proxy: request line (absolute or relative URI), headers,
 * a body of Content-Length bytes, and parameters from the query string and from an urlencoded
 * form body.
 */
public class HttpRequest {
	private static final Logger logger = Logger.getLogger(HttpRequest.class.getName());
	/** User-Agent token of browsers launched for the second and later threads of a browser type. */
	private static final String THREAD_MARKER = "BrowserThread/";
	private static final Pattern ACCEPT_SID = Pattern.compile("sahisid=([^,;\\s]+)");

	private String method = "GET";
	private String uri = "/";
	private String protocol = "HTTP/1.1";
	private String url = "http:///";
	private String hostPort = "";
	private HttpHeaders headers = new HttpHeaders();
	private byte[] rawHeaders = new byte[0];
	private byte[] data = new byte[0];
	private HashMap<String, String> parameters = new HashMap<String, String>();
	private boolean isSSL;
	private Socket client;
	private Session session;
	private Date requestStartTime = new Date();
	private Date requestEndTime = requestStartTime;

	private HttpRequest() {
	}

	/**
	 * Reads one request from in. Bytes after the body are left in the stream. Throws EOFException
	 * when the client closes the connection before sending a request line.
	 */
	public HttpRequest(InputStream in, boolean isSSL, Socket client) throws IOException {
		this.isSSL = isSSL;
		this.client = client;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		String requestLine = readLine(in, raw);
		while (requestLine != null && requestLine.isEmpty()) {
			raw.reset();
			requestLine = readLine(in, raw);
		}
		if (requestLine == null) throw new EOFException("Connection closed before a request was received");
		requestStartTime = new Date();
		String line;
		while ((line = readLine(in, raw)) != null && !line.isEmpty()) {
			int ix = line.indexOf(':');
			if (ix > 0) headers.add(line.substring(0, ix).trim(), line.substring(ix + 1).trim());
		}
		rawHeaders = raw.toByteArray();
		String[] parts = requestLine.split(" ");
		method = parts[0];
		uri = parts.length > 1 ? parts[1] : "/";
		protocol = parts.length > 2 ? parts[2] : "HTTP/1.0";
		String contentLength = headers.get("Content-Length");
		if (contentLength != null) data = in.readNBytes(Integer.parseInt(contentLength));
		requestEndTime = new Date();
		setHostAndUrl();
		addParameters(queryString());
		String contentType = headers.get("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			addParameters(new String(data, StandardCharsets.ISO_8859_1));
		}
	}

	public static HttpRequest getBlankHttpRequestForTesting() {
		return new HttpRequest();
	}

	/** A line without its CRLF, or null at the end of the stream. The bytes read go to raw. */
	private static String readLine(InputStream in, ByteArrayOutputStream raw) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			raw.write(b);
			if (b == '\n') break;
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private void setHostAndUrl() {
		if ("CONNECT".equalsIgnoreCase(method)) {
			hostPort = uri;
			url = "https://" + uri + "/";
		} else if (uri.startsWith("http://") || uri.startsWith("https://")) {
			url = uri;
			int start = uri.indexOf("//") + 2;
			int slash = uri.indexOf('/', start);
			hostPort = slash == -1 ? uri.substring(start) : uri.substring(start, slash);
			uri = slash == -1 ? "/" : uri.substring(slash);
		} else {
			String host = headers.get("Host");
			hostPort = host == null ? "" : host;
			url = (isSSL ? "https://" : "http://") + hostPort + uri;
		}
	}

	/** The decoded name=value pairs of an urlencoded string, in order. */
	private static HttpHeaders toPairs(String encoded) {
		HttpHeaders pairs = new HttpHeaders();
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			pairs.add(decode(eq == -1 ? pair : pair.substring(0, eq)), decode(eq == -1 ? "" : pair.substring(eq + 1)));
		}
		return pairs;
	}

	private void addParameters(String encoded) {
		for (String[] pair : toPairs(encoded).entries()) {
			parameters.put(pair[0], pair[1]);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Path and query string, also when the request line held an absolute URI. */
	public String method() {
		return method;
	}

	public HttpHeaders headers() {
		return headers;
	}

	public String uri() {
		return uri;
	}

	public String url() {
		return url;
	}

	/** Host name of the requested server, without the port. */
	public String host() {
		int ix = hostPort.lastIndexOf(':');
		return ix > hostPort.lastIndexOf(']') ? hostPort.substring(0, ix) : hostPort;
	}

	/** The part of the URI after '?', or "" when there is none. */
	public String queryString() {
		int ix = uri.indexOf('?');
		return ix == -1 ? "" : uri.substring(ix + 1);
	}

	public byte[] data() {
		return data;
	}

	/** Extension of the last path segment, without the dot; "" when it has none. */
	public String fileExtension() {
		String path = uri;
		int q = path.indexOf('?');
		if (q != -1) path = path.substring(0, q);
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public String getLastSetValueOfHeader(String name) {
		return headers.getLast(name);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public boolean isSSL() {
		return isSSL;
	}

	/** A CORS preflight: OPTIONS with an Access-Control-Request-Method header. */
	public boolean isPreflight() {
		return "OPTIONS".equalsIgnoreCase(method) && headers.get("Access-Control-Request-Method") != null;
	}

	/** The client's IP address; the loopback address for a request made inside this process. */
	public String getRemoteIPAddress() {
		if (client == null) return InetAddress.getLoopbackAddress().getHostAddress();
		return client.getInetAddress().getHostAddress();
	}

	/** The client's host as the socket knows it: a name if one is known, else the IP address. */
	public String getRemoteSocketHost() {
		if (client == null) return InetAddress.getLoopbackAddress().getHostName();
		return ((InetSocketAddress) client.getRemoteSocketAddress()).getHostString();
	}

	/** True when the client connects from a loopback address; any other address, this machine's too, is remote. */
	public boolean isClientLocalhost() {
		if (client == null) return true;
		return client.getInetAddress().isLoopbackAddress();
	}

	/** Requests from other machines are checked against the remote access IP rules. */
	public boolean isRemoteAccessIPRestrictionsNeedsToBeValidated() {
		return !isClientLocalhost();
	}

	public Session session() {
		if (session == null) session = ModeManager.getInstance().getSession(this);
		return session;
	}

	/** The sahisid cookie, or null. */
	public String sahiCookie() {
		String cookies = headers.get("Cookie");
		if (cookies == null) return null;
		for (String cookie : cookies.split(";")) {
			int eq = cookie.indexOf('=');
			if (eq != -1 && cookie.substring(0, eq).trim().equals("sahisid")) return cookie.substring(eq + 1).trim();
		}
		return null;
	}

	/** The session id that the injected script puts into the Accept header as sahisid=id, or null. */
	public String getSahiSidFromAcceptHeader() {
		String accept = headers.get("Accept");
		if (accept == null) return null;
		Matcher m = ACCEPT_SID.matcher(accept);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The key that ties a launched browser to its session when sessions are kept by user agent:
	 * the User-Agent, which carries a thread token for all but the first thread of a browser type.
	 */
	public String getSahiBrowserThreadKey() {
		String ua = headers.getLast("User-Agent");
		return ua == null ? "" : ua;
	}

	/** The browser of the first thread sends its own User-Agent, without the thread token. */
	public boolean isFirstSahiThread() {
		return !getSahiBrowserThreadKey().contains(THREAD_MARKER);
	}

	/** Android WebViews mark their User-Agent with "; wv)". */
	public boolean isAndroidWebView() {
		String ua = getSahiBrowserThreadKey();
		return ua.contains("Android") && ua.contains("; wv)");
	}

	/** iOS WebViews send an iPhone or iPad User-Agent without the Safari token. */
	public boolean isIOSWebView() {
		String ua = getSahiBrowserThreadKey();
		return (ua.contains("iPhone") || ua.contains("iPad")) && !ua.contains("Safari");
	}

	/**
	 * Requests for the server itself do not count as activity when they create a session:
	 * LocalRequestProcessor resets the auto shutdown time for activity commands and files itself.
	 */
	public boolean shouldIgnoreForAutoShutdownTime() {
		return uri.indexOf("/_s_/") != -1;
	}

	public Date getRequestStartTime() {
		return requestStartTime;
	}

	public Date getRequestEndTime() {
		return requestEndTime;
	}

	/** The request as a HAR request object. */
	public String toHAR() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"method\": ").append(Utils.quoted(method));
		sb.append(", \"url\": ").append(Utils.quoted(url));
		sb.append(", \"httpVersion\": ").append(Utils.quoted(protocol));
		sb.append(", \"cookies\": [], \"headers\": ").append(headers.toHAR());
		sb.append(", \"queryString\": ").append(toPairs(queryString()).toHAR());
		if (data.length > 0) {
			String mimeType = headers.get("Content-Type");
			sb.append(", \"postData\": {\"mimeType\": ").append(Utils.quoted(mimeType == null ? "" : mimeType));
			sb.append(", \"text\": ").append(Utils.quoted(new String(data, StandardCharsets.UTF_8))).append("}");
		}
		sb.append(", \"headersSize\": ").append(rawHeaders.length);
		sb.append(", \"bodySize\": ").append(data.length);
		return sb.append("}").toString();
	}
}
