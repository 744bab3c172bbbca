package net.sf.torlevia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.RequestCredentials;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

/**
 * An HttpURLConnection that sends its request through a pooled HTTP client (the JDK's
 * java.net.http client), which takes any request method (PATCH too) and keeps no cookies of its
 * own. Clients are kept per browser session and redirect setting. A session's client answers the
 * server's authentication challenges with the session's credentials for the realm (the JDK client
 * answers Basic challenges); removing credentials drops the session's clients, and with them the
 * authentication they hold.
 */
public class ApacheHttpURLConnection extends HttpURLConnection {
	private static final Logger logger = Logger.getLogger(ApacheHttpURLConnection.class.getName());
	/** Headers that the client writes itself. */
	private static final Set<String> HEADERS_NOT_SENT = Set.of("connection", "content-length", "expect", "host", "upgrade");
	private static Map<String, HttpClient> clients = new ConcurrentHashMap<String, HttpClient>();
	private String sessionId;
	private ByteArrayOutputStream body;
	private java.net.http.HttpResponse<byte[]> response;

	private ApacheHttpURLConnection(URL url, String sessionId) {
		super(url);
		this.sessionId = sessionId;
	}

	/** sessionId may be "" for a connection of no browser session. */
	public static HttpURLConnection openConnection(URL url, String sessionId, boolean followRedirects) {
		ApacheHttpURLConnection connection = new ApacheHttpURLConnection(url, sessionId);
		connection.setInstanceFollowRedirects(followRedirects);
		return connection;
	}

	/** Called when the session's NTLM credentials of domain\\username are removed. */
	public static void removeApacheCommonsClient(String sessionId, String domain, String username) {
		logger.info("Removing the HTTP clients of session " + sessionId + " after removing the credentials of " + domain + "\\" + username);
		clients.keySet().removeIf(key -> key.startsWith(sessionId + "|"));
	}

	private static HttpClient getClient(final String sessionId, boolean followRedirects) {
		// Drops the clients of browser sessions that no longer exist.
		clients.keySet().removeIf(key -> {
			String keySessionId = key.substring(0, key.lastIndexOf('|'));
			return !keySessionId.isEmpty() && Session.getExistingInstance(keySessionId) == null;
		});
		return clients.computeIfAbsent(sessionId + "|" + followRedirects, key -> {
			HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
					.followRedirects(followRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER)
					.connectTimeout(Duration.ofMillis(Configuration.getUrlConnectionConnectTimeoutInMillis()))
					.proxy(new ProxySelector() {
						// The default selector at the time of each request: the PAC selector or the external proxy may be set later.
						public List<Proxy> select(URI uri) {
							return ProxySelector.getDefault().select(uri);
						}

						public void connectFailed(URI uri, SocketAddress address, IOException e) {
							ProxySelector.getDefault().connectFailed(uri, address, e);
						}
					});
			if (!Utils.isBlankOrNull(sessionId)) {
				builder.authenticator(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						Session session = Session.getExistingInstance(sessionId);
						RequestCredentials credentials = session == null ? null : session.getMatchingCredentials(getRequestingPrompt(), getRequestingScheme());
						return credentials == null ? null : new PasswordAuthentication(credentials.username(), credentials.password().toCharArray());
					}
				});
			}
			return builder.build();
		});
	}

	/** Any method is sent as it is. */
	public void setRequestMethod(String method) {
		this.method = method;
	}

	/** As with HttpURLConnection, writing a body turns a GET into a POST. */
	public OutputStream getOutputStream() {
		if (body == null) {
			body = new ByteArrayOutputStream();
			if ("GET".equals(method)) {
				method = "POST";
			}
		}
		return body;
	}

	/** Sends the request and reads the whole response, once. */
	public void connect() throws IOException {
		if (response != null) {
			return;
		}
		try {
			HttpRequest.Builder builder = HttpRequest.newBuilder(url.toURI())
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
			if (getReadTimeout() > 0) {
				builder.timeout(Duration.ofMillis(getReadTimeout()));
			}
			for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
				if (header.getKey() == null || HEADERS_NOT_SENT.contains(header.getKey().toLowerCase())) {
					continue;
				}
				for (String value : header.getValue()) {
					builder.header(header.getKey(), value);
				}
			}
			response = getClient(sessionId, getInstanceFollowRedirects()).send(builder.build(), BodyHandlers.ofByteArray());
			connected = true;
		} catch (URISyntaxException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	public void disconnect() {
		response = null;
		body = null;
		connected = false;
	}

	public boolean usingProxy() {
		try {
			return ProxySelector.getDefault().select(url.toURI()).get(0).type() != Proxy.Type.DIRECT;
		} catch (URISyntaxException e) {
			logger.warning(Utils.getStackTraceString(e));
			return false;
		}
	}

	public int getResponseCode() throws IOException {
		connect();
		return response.statusCode();
	}

	/** The JDK client does not pass on the reason phrase of the status line. */
	public String getResponseMessage() throws IOException {
		connect();
		return null;
	}

	/** As with HttpURLConnection, the body of an error status is read from getErrorStream. */
	public InputStream getInputStream() throws IOException {
		connect();
		if (response.statusCode() >= 400) {
			throw new IOException("Server returned HTTP response code: " + response.statusCode() + " for URL: " + url);
		}
		return new ByteArrayInputStream(response.body());
	}

	public InputStream getErrorStream() {
		if (response == null || response.statusCode() < 400) {
			return null;
		}
		return new ByteArrayInputStream(response.body());
	}

	public Map<String, List<String>> getHeaderFields() {
		try {
			connect();
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			return Map.of();
		}
		return response.headers().map();
	}

	/** The last value of the header, or null. */
	public String getHeaderField(String name) {
		List<String> values = getHeaderFields().get(name);
		return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
	}

	/** Field 0 is the status line, which has no key; then one field for each header value. */
	public String getHeaderFieldKey(int n) {
		String[] field = getField(n);
		return field == null ? null : field[0];
	}

	public String getHeaderField(int n) {
		String[] field = getField(n);
		return field == null ? null : field[1];
	}

	private String[] getField(int n) {
		Map<String, List<String>> headers = getHeaderFields();
		if (response == null) {
			return null;
		}
		if (n == 0) {
			return new String[] { null, "HTTP/1.1 " + response.statusCode() };
		}
		List<String[]> fields = new ArrayList<String[]>();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			for (String value : header.getValue()) {
				fields.add(new String[] { header.getKey(), value });
			}
		}
		return n <= fields.size() ? fields.get(n - 1) : null;
	}
}
