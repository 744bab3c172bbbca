package net.sf.torlevia;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.RequestCredentials;
import net.sf.torlevia.request.HttpHeaders;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpModifiedResponse2;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.ResponseSubstituter;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.Utils;

/**
 * Forwards a browser's request to the web server over a socket of its own (through the proxy
 * that the default ProxySelector names, which configureExternalProxy sets), and returns the
 * server's response. The session's header changes are applied to the request, and its
 * credentials answer a Basic challenge. The response gets the substitution rules and, when it is
 * HTML, the page script. GET responses that the server lets others cache are kept in CacheUtils
 * until they expire.
 */
public class RemoteRequestProcessor {
	private static final Logger logger = Logger.getLogger(RemoteRequestProcessor.class.getName());
	/**
	 * Headers of the browser's connection to this server, not sent on. Without Accept-Encoding the
	 * server sends plain bodies, which the substitutions and the script injection can change.
	 */
	private static final String[] REQUEST_HEADERS_NOT_SENT = { "Connection", "Proxy-Connection", "Keep-Alive", "Proxy-Authorization",
			"TE", "Trailer", "Transfer-Encoding", "Upgrade", "Accept-Encoding" };
	/** Headers of the server's connection to this server; the body is sent de-chunked. */
	private static final String[] RESPONSE_HEADERS_NOT_SENT = { "Connection", "Proxy-Connection", "Keep-Alive", "Transfer-Encoding" };
	private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern MAX_AGE = Pattern.compile("(?:s-maxage|max-age)=(\\d+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Points the JVM's connections at the external proxies of the configuration. The default
	 * ProxySelector, which this class, REST and the licence requests use, reads these properties.
	 */
	public static void configureExternalProxy() {
		if (Configuration.isHttpProxyEnabled()) {
			System.setProperty("http.proxyHost", Configuration.getExternalProxyHttpHost());
			System.setProperty("http.proxyPort", Configuration.getExternalProxyHttpPort());
		}
		if (Configuration.isHttpsProxyEnabled()) {
			System.setProperty("https.proxyHost", Configuration.getExternalProxyHttpsHost());
			System.setProperty("https.proxyPort", Configuration.getExternalProxyHttpsPort());
		}
	}

	public HttpResponse processHttp(HttpRequest request) throws IOException {
		Session session = request.session();
		HttpResponse response = CacheUtils.get(request);
		if (response == null) {
			response = fetch(request, session, null);
			boolean isAuthorized = false;
			String challenge = response.getHeader("WWW-Authenticate");
			if (response.status() == 401 && challenge != null && challenge.regionMatches(true, 0, "Basic", 0, 5)
					&& session.isRequestCredentialsAvailable()) {
				Matcher realm = REALM.matcher(challenge);
				RequestCredentials credentials = session.getMatchingCredentials(realm.find() ? realm.group(1) : "", "Basic");
				if (credentials != null) {
					String userPassword = credentials.username() + ":" + credentials.password();
					response = fetch(request, session, "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8)));
					isAuthorized = true;
				}
			}
			if (!isAuthorized) {
				CacheUtils.put(request, response);
			}
		}
		ResponseSubstituter.substitute(request, response);
		ResponseSubstituter.instrumentScript(request, response);
		for (String pattern : Configuration.getExcludeInjectPatterns()) {
			if (request.url().matches(pattern)) {
				return response;
			}
		}
		return new HttpModifiedResponse2(response, request.isSSL(), request.fileExtension(), session.getInjectHeaders());
	}

	private HttpResponse fetch(HttpRequest request, Session session, String authorization) throws IOException {
		URL url = new URL(request.url());
		boolean isSSL = "https".equalsIgnoreCase(url.getProtocol());
		String host = url.getHost();
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		Proxy proxy;
		try {
			proxy = ProxySelector.getDefault().select(new URI(url.getProtocol(), null, host, port, "/", null, null)).get(0);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		// A web proxy takes plain http requests with the full URL; https goes through its CONNECT tunnel.
		boolean isToWebProxy = proxy.type() == Proxy.Type.HTTP && !isSSL;
		Socket socket = isToWebProxy ? new Socket() : new Socket(proxy);
		try {
			socket.connect(isToWebProxy ? proxy.address() : new InetSocketAddress(host, port), Configuration.getUrlConnectionConnectTimeoutInMillis());
			socket.setSoTimeout(Configuration.getUrlConnectionReadTimeoutInMillis());
			if (isSSL) {
				socket = session.getSSLContext() != null ? session.getSSLContext().getSocketFactory().createSocket(socket, host, port, true)
						: new SSLHelper().convertToSecureSocket(socket, host);
			}
			HttpHeaders headers = new HttpHeaders(request.headers());
			for (String name : REQUEST_HEADERS_NOT_SENT) {
				headers.remove(name);
			}
			applySessionHeaders(headers, session);
			if (authorization != null) {
				headers.set("Authorization", authorization);
			}
			headers.set("Connection", "close");
			OutputStream out = socket.getOutputStream();
			String head = request.method() + " " + (isToWebProxy ? request.url() : request.uri()) + " HTTP/1.1\r\n" + headers + "\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(request.data());
			out.flush();
			return readResponse(new BufferedInputStream(socket.getInputStream()), "HEAD".equalsIgnoreCase(request.method()));
		} finally {
			socket.close();
		}
	}

	/** The session's headers to remove, then those to set, then those to add. */
	private static void applySessionHeaders(HttpHeaders headers, Session session) {
		if (session.getHttpHeadersToRemove() != null) {
			for (String name : session.getHttpHeadersToRemove()) {
				headers.remove(name);
			}
		}
		if (session.getHttpHeadersToSet() != null) {
			for (Map.Entry<String, String> header : session.getHttpHeadersToSet().entrySet()) {
				headers.set(header.getKey(), header.getValue());
			}
		}
		if (session.getHttpHeadersToAdd() != null) {
			for (Map.Entry<String, String> header : session.getHttpHeadersToAdd().entrySet()) {
				headers.add(header.getKey(), header.getValue());
			}
		}
	}

	/** Interim (1xx) responses are skipped. The body is read by Content-Length, by chunks, or to the end of the stream. */
	private static HttpResponse readResponse(InputStream in, boolean isHead) throws IOException {
		String statusLine;
		HttpHeaders headers;
		int status;
		do {
			statusLine = readLine(in);
			if (statusLine == null) {
				throw new IOException("The server closed the connection without a response");
			}
			String[] parts = statusLine.split(" ", 3);
			status = Integer.parseInt(parts[1]);
			headers = new HttpHeaders();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int ix = line.indexOf(':');
				if (ix > 0) {
					headers.add(line.substring(0, ix).trim(), line.substring(ix + 1).trim());
				}
			}
		} while (status / 100 == 1);
		Date responseStartTime = new Date();
		byte[] body;
		String contentLength = headers.get("Content-Length");
		if (isHead || status == 204 || status == 304) {
			body = new byte[0];
		} else if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			body = readChunks(in);
		} else if (contentLength != null) {
			body = in.readNBytes(Integer.parseInt(contentLength));
		} else {
			body = in.readAllBytes();
		}
		for (String name : RESPONSE_HEADERS_NOT_SENT) {
			headers.remove(name);
		}
		String[] parts = statusLine.split(" ", 3);
		HttpResponse response = new RemoteResponse(status, parts.length > 2 ? parts[2] : "", headers, body);
		if (isHead && contentLength != null) {
			response.setHeader("Content-Length", contentLength);
		}
		response.setResponseStartTime(responseStartTime);
		return response;
	}

	private static byte[] readChunks(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String line;
		while ((line = readLine(in)) != null) {
			int size = Integer.parseInt(line.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			body.write(in.readNBytes(size));
			readLine(in);
		}
		// Trailer headers, up to the empty line.
		while ((line = readLine(in)) != null && !line.isEmpty()) {
		}
		return body.toByteArray();
	}

	/** A line without its CRLF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** A response read from a web server, or a copy of a cached one. */
	private static class RemoteResponse extends HttpResponse {
		RemoteResponse(int status, String statusText, HttpHeaders headers, byte[] data) {
			setStatus(status, statusText);
			for (String[] header : headers.entries()) {
				addHeader(header[0], header[1]);
			}
			setData(data);
		}
	}

	public static class CacheEntry {
		public String url;
		public Date expiry;
		public byte[] content;
		/** How often the entry has been served. */
		public int frequency;
		private int status;
		private String statusText;
		private HttpHeaders headers;

		private CacheEntry(String url, Date expiry, HttpResponse response) {
			this.url = url;
			this.expiry = expiry;
			this.content = response.data();
			this.status = response.status();
			this.headers = new HttpHeaders(response.headers());
			// Only 200 responses are kept.
			this.statusText = "OK";
		}

		private boolean isExpired() {
			return expiry.before(new Date());
		}
	}

	/**
	 * Responses kept by URL. Only answers to GET requests without credentials are kept: status
	 * 200, no cookie set, and a max-age or Expires in the future that no no-store, no-cache or
	 * private overrules.
	 */
	public static class CacheUtils {
		private static Map<String, CacheEntry> cache = new ConcurrentHashMap<String, CacheEntry>();

		public static Collection<CacheEntry> entries() {
			return cache.values();
		}

		public static void purgeCache() {
			cache.clear();
		}

		/** Removes the entries whose URL contains a match of the regular expression. */
		public static void purgeCache(String pattern) {
			Pattern urlPattern = Pattern.compile(pattern);
			cache.values().removeIf(entry -> urlPattern.matcher(entry.url).find());
		}

		/** Removes the expired entries. */
		public static void sanitizeCache() {
			cache.values().removeIf(entry -> entry.isExpired());
		}

		private static HttpResponse get(HttpRequest request) {
			if (!"GET".equalsIgnoreCase(request.method())) {
				return null;
			}
			CacheEntry entry = cache.get(request.url());
			if (entry == null || entry.isExpired()) {
				return null;
			}
			entry.frequency++;
			return new RemoteResponse(entry.status, entry.statusText, entry.headers, entry.content);
		}

		private static void put(HttpRequest request, HttpResponse response) {
			if (!"GET".equalsIgnoreCase(request.method()) || request.getHeader("Authorization") != null || response.status() != 200
					|| response.getHeader("Set-Cookie") != null) {
				return;
			}
			String vary = response.getHeader("Vary");
			if (vary != null && !vary.equalsIgnoreCase("Accept-Encoding")) {
				return;
			}
			Date expiry = getExpiry(response);
			if (expiry != null && expiry.after(new Date())) {
				cache.put(request.url(), new CacheEntry(request.url(), expiry, response));
			}
		}

		private static Date getExpiry(HttpResponse response) {
			String cacheControl = response.getHeader("Cache-Control");
			if (cacheControl != null) {
				String directives = cacheControl.toLowerCase();
				if (directives.contains("no-store") || directives.contains("no-cache") || directives.contains("private")) {
					return null;
				}
				Matcher maxAge = MAX_AGE.matcher(cacheControl);
				if (maxAge.find()) {
					return new Date(System.currentTimeMillis() + Long.parseLong(maxAge.group(1)) * 1000);
				}
			}
			String expires = response.getHeader("Expires");
			if (expires == null) {
				return null;
			}
			try {
				return Date.from(ZonedDateTime.parse(expires, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
			} catch (Exception e) {
				// Expires is often "0" or "-1", meaning already expired.
				logger.fine("Not cached, Expires is " + expires);
				return null;
			}
		}
	}
}
