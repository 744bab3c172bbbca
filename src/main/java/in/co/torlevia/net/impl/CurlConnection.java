/*
 * Implements HttpsURLConnection on top of a libcurl bridge: a caller opens an instance through a
 * static openConnection overload, sets the method and headers, and writes any body into an
 * in-memory buffer. The first connect, getInputStream or getResponseCode then performs the whole
 * request once. Bridges can be cached in a Session under a protocol_host_port_sessionId key, so
 * later connections for the same endpoint and session reuse the same native handle and its
 * settings. For that reason connect locks on the bridge. After the transfer, the header handler's
 * output is parsed into responseHeaders, which every header getter reads, and the status line sets
 * responseCode.
 */
package in.co.torlevia.net.impl;

import com.github.pjlegato.curljava.CurlBridge;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

import sun.net.www.MessageHeader;

/**
 * An HttpsURLConnection whose requests are performed through a libcurl bridge.
 */
public class CurlConnection extends HttpsURLConnection {
	
	private static final Logger logger = Logger.getLogger(CurlConnection.class.getName());
	/**
	 * Maps a request method to the curl option that selects it; GET and POST have their own
	 * switches, and the other listed methods are sent by name through CUSTOMREQUEST.
	 */
	private static final Map<String, Integer> curlOptForRequestMethods = new HashMap<String, Integer>();
	/**
	 * Methods whose buffered body is sent; connect tests this with String.contains, so a method
	 * matches when it is a substring of this semicolon-joined text.
	 */
	private static final String requestPayloadMethods = "POST;PATCH;PUT;DELETE;PROPFIND";
	/**
	 * May be shared with other connections through the session cache, which is why connect
	 * synchronizes on it.
	 */
	private volatile CurlBridge curlBridge;
	private CurlResponseHandler responseHandler;
	private CurlResponseHandler responseHeadersHandler;
	private boolean isCurlBridgeClosed;
	private boolean isCurlBridgeAvailable = true;
	private InputStream contentStream;
	private boolean isAlreadyPerformedConnect;

	/**
	 * Request headers gathered before connect and handed to curl there; since the transfer runs
	 * once, later changes are never sent.
	 */
	private MessageHeader requestHeaders = new MessageHeader();
	/**
	 * Buffer behind getOutputStream; its bytes are read only inside connect, so the body must be
	 * written before the first connect, getInputStream or getResponseCode.
	 */
	private ByteArrayOutputStream requestPayloadByteStream = new ByteArrayOutputStream();
	/**
	 * Filled from the header callback after perform; the response-header getters read this without
	 * connecting first.
	 */
	private MessageHeader responseHeaders = new MessageHeader();

	private String userName;
	private String password;
	private boolean useAnyAuth;
	
	private String skipHeaders = "";
	/**
	 * Static, so setVerbose switches curl's verbose output for every connection whose connect runs
	 * afterwards in this JVM.
	 */
	private static boolean isVerbose = false;
	
	/**
	 * Set by the constructors or setter, and turned on after a response carrying Persistent-Auth:
	 * true; connect reads it to choose the redirect/401 flag of the header handler.
	 */
	private boolean persistConnection = false; 
	
	static {

		curlOptForRequestMethods.put("GET", CurlOption.HTTPGET);
		curlOptForRequestMethods.put("PUT", CurlOption.CUSTOMREQUEST);
		curlOptForRequestMethods.put("POST", CurlOption.POST);
		curlOptForRequestMethods.put("PATCH", CurlOption.CUSTOMREQUEST);
		curlOptForRequestMethods.put("DELETE", CurlOption.CUSTOMREQUEST);
		curlOptForRequestMethods.put("OPTIONS", CurlOption.CUSTOMREQUEST);
		curlOptForRequestMethods.put("PROPFIND", CurlOption.CUSTOMREQUEST); // for webDAV

	}
	
	/**
	 * Overloads without user and password pass no credentials, those with them turn on any-auth,
	 * and those without a persist flag pass false.
	 */
	public static CurlConnection openConnection(URL url) {
		return openConnection(url, "", false, "", "", false);
	}
	
	public static CurlConnection openConnection(URL url, boolean persistConnection) {
		return openConnection(url, "", false, "", "", persistConnection);
	}

	public static CurlConnection openConnection(URL url, String user, String password) {
		return openConnection(url, "", true, user, password, false);
	}

	public static CurlConnection openConnection(URL url, String user, String password, boolean persistConnection) {
		return openConnection(url, "", true, user, password, persistConnection);
	}

	public static CurlConnection openConnection(URL url, String sessionId) {
		return openConnection(url, sessionId, false, "", "", false);
	}

	public static CurlConnection openConnection(URL url, String sessionId, String user, String password) {
		return openConnection(url, sessionId, true, user, password, false);
	}

	public static CurlConnection openConnection(URL url, String sessionId, String user, String password, boolean persistConnection) {
		return openConnection(url, sessionId, true, user, password, persistConnection);
	}
	
	public static boolean isCurlBridgeAvailable(URL url) {
		return isCurlBridgeAvailable(url, "");
	}

	/**
	 * Checks only whether the session already caches a bridge under the same
	 * protocol_host_port_sessionId key that openConnection uses; a missing session gives false.
	 */
	public static boolean isCurlBridgeAvailable(URL url, String sessionId) {
		Session session = Session.getExistingInstance(sessionId);
		CurlBridge curlBridge = null;
		if (session != null){
			curlBridge = (CurlBridge) session.getObject(url.getProtocol()
					+ "_" + url.getHost()
					+ "_" + url.getPort()
					+ "_" + sessionId);
			
			return (curlBridge!=null);
		} else {
			return false;
		}
	}
	
	/**
	 * Creates a connection for the given url, reusing the curl bridge cached in the
	 * session for the same protocol, host and port if there is one.
	 */
	protected static CurlConnection openConnection(URL url, String sessionId, boolean useAnyAuth, String user, String password, boolean persistConnection) {
		
		boolean isConnectionPersisted = false; 
		CurlBridge curlBridge = null;
		// When no session exists for the id, nothing is looked up or stored and a fresh bridge is
		// used.
		Session session = Session.getExistingInstance(sessionId);
		if (session != null){
			curlBridge = (CurlBridge) session.getObject(url.getProtocol()
					+ "_" + url.getHost()
					+ "_" + url.getPort()
					+ "_" + sessionId);
		}
		
		if (curlBridge!=null) {
			isConnectionPersisted = true;
			// Only the last six characters of the session id are logged; Math.max clamps the start
			// at 0, so ids shorter than six are logged whole.
			logger.info("using same lib handle: "+ curlBridge +" for url: " + url + " for session: " + sessionId.substring(Math.max(0, sessionId.length() - 6)));
		} else {
			curlBridge = new CurlBridge();
		}
		
		if(!useAnyAuth && !isConnectionPersisted && !persistConnection) { // no auth and nothing to keep: the bridge is not cached
			return new CurlConnection(url, curlBridge, persistConnection);
		} else {
			// previous curl bridge object was kept in cache, so we pass it as it
			if (isConnectionPersisted) {
				if(!useAnyAuth) {
					// A reused bridge always yields a persistent connection, whatever
					// persistConnection the caller passed.
					return new CurlConnection(url, curlBridge, true);
				} else {
					return new CurlConnection(url, curlBridge, user, password, true);
				}
			} else {
			// Caching happens only here, when auth or persistence was asked for and no bridge was
			// cached yet; with no session the new bridge serves this one connection.
			if (session != null) session.setObject(url.getProtocol() + "_" + url.getHost() + "_" + url.getPort() + "_" + sessionId, curlBridge);
			// Without credentials this gets empty user and password, and the constructor then
			// leaves useAnyAuth false.
			return new CurlConnection(url, curlBridge, user, password, persistConnection);
			}
		}
	}

	protected CurlConnection(URL url, CurlBridge curlBridge) {
		this(url, curlBridge, false);
	}
	
	protected CurlConnection(URL url, CurlBridge curlBridge, boolean persistConnection) {
		super(url);
		this.curlBridge = curlBridge;
		this.persistConnection = persistConnection;
	}
	
	protected CurlConnection(URL url, CurlBridge curlBridge, String username, String password) {
		// This four-argument form defaults persistConnection to true, unlike the two-argument form
		// above.
		this(url, curlBridge, username, password, true);
	}

	protected CurlConnection(URL url, CurlBridge curlBridge, String username, String password, boolean persistConnection) {
		super(url);
		this.curlBridge = curlBridge;

		userName = username;
		this.password = password;
		// Auth is enabled only for a non-blank user name with a non-null password; an empty
		// password string still counts.
		if (!Utils.isBlankOrNull(username) && (password!=null) ) useAnyAuth = true;
		this.persistConnection = persistConnection;

	}

	
	// Do nothing while disconnect
	@Override
	public void disconnect() {}

	@Override
	public boolean usingProxy() {
		return false;
	}

	public static boolean setVerbose(boolean verbose){
		isVerbose = verbose;
		return verbose;
	}

	@Override
	public void connect() throws IOException {
		
		if (isAlreadyPerformedConnect) {
			return;
		}
		
		if (!isCurlBridgeAvailable) {
			throw new IOException("Curl Bridge is not initialized.");
		}
		if (isCurlBridgeClosed) {
			throw new IOException("Curl Bridge is closed.");
		}
        // Marked connected before the transfer, so addRequestProperty refuses changes from here
        // on, even if the transfer fails.
        connected = true;

		try {

			// Several connections can share a cached bridge, so option setup and perform must not
			// interleave between them.
			synchronized (curlBridge) {
				// Fresh handlers per connect keep each response's body and headers apart from
				// earlier transfers on the same bridge.
				responseHandler = new CurlResponseHandler();
				responseHeadersHandler = new CurlResponseHandler();
				curlBridge.setopt(CurlOption.WRITEFUNCTION, responseHandler);

                responseHeadersHandler.setHeaderCallback(true);

				curlBridge.setopt(CurlOption.HEADERFUNCTION, responseHeadersHandler );
				curlBridge.setopt(CurlOption.URL, url.toString());
				Integer curlReqOpt = curlOptForRequestMethods.get(getRequestMethod());
				// For GET and POST the method switch is set to 1 and CUSTOMREQUEST is cleared with
				// null, so a custom method left on a reused bridge by an earlier request does not
				// carry over.
				if(getRequestMethod()!=null && curlReqOpt!=null && curlReqOpt != CurlOption.CUSTOMREQUEST) {
					curlBridge.setopt(curlReqOpt,1);
					curlBridge.setopt(CurlOption.CUSTOMREQUEST, (String) null);
				} else {
					// PUT, PATCH, DELETE, OPTIONS and PROPFIND arrive here, as does any method
					// missing from the map, such as HEAD, and each is sent by name.
					curlBridge.setopt(CurlOption.CUSTOMREQUEST, getRequestMethod());
				}
				
				
                // The header handler is told to follow redirects or 401 negotiation when redirects
                // are on or the connection is persistent; any-auth below forces this to true.
                responseHeadersHandler.setFollowRedirectOr401Negotiates(getInstanceFollowRedirects() || persistConnection);

				curlBridge.setopt(CurlOption.FOLLOWLOCATION, getInstanceFollowRedirects() ? 1 : 0);

				if (useAnyAuth) {
                    responseHeadersHandler.setFollowRedirectOr401Negotiates(true);
					curlBridge.setopt(CurlOption.HTTPAUTH, -17); // any authentication scheme
					curlBridge.setopt(CurlOption.USERPWD, userName + ":" +  password);
				}
				
				// Headers set or added before connect are passed to curl here.
				curlBridge.setopt(CurlOption.HTTPHEADER, requestHeaders.getHeaders(new String[0]));
				curlBridge.setopt(CurlOption.HTTPHEADER, 1);

				// Example: a PUT matches the list and sends the buffer; a body written for GET or
				// OPTIONS is never sent.
				if(requestPayloadMethods.contains(this.getRequestMethod())) {
					logger.fine("Setting request payload");
					// The body is handed on as UTF-8 text; the size sent to curl is its byte count.
					byte[] postData = requestPayloadByteStream.toByteArray();
					// Worked example: a body holding only é is two UTF-8 bytes, so POSTFIELDSIZE
					// is 2 though the string length is 1.
					String postDataAsString = new String(postData, Charset.forName("UTF-8"));
					requestPayloadByteStream.close();
					curlBridge.setopt(CurlOption.POSTFIELDSIZE, postData.length);
					curlBridge.setopt(CurlOption.POSTFIELDS, postDataAsString);
				}
				
				if(isVerbose){
					curlBridge.setopt(CurlOption.VERBOSE, 1);
				}

				curlBridge.perform();
			} // end synchronized block

            contentStream = responseHandler.getStream();
            // Headers are parsed into responseHeaders first because reactToResponseHeaders looks
            // up Persistent-Auth there.
            responseHeaders.parseHeader(responseHeadersHandler.getStream());
            reactToResponseHeaders();
            setResponseStatus(responseHeadersHandler.getStream());

		} catch (Exception ex) {
			ex.printStackTrace();
			// Every failure surfaces as IOException: an IOException is rethrown as is, and any
			// other exception is wrapped as its cause.
			throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
		} finally {
			// Set in finally, so a failed attempt also marks the connection done, and later calls
			// return at once instead of retrying.
			isAlreadyPerformedConnect = true;
		}
	}

	private void reactToResponseHeaders() {
		// Example: a value of " TRUE " passes after trim and the case-insensitive comparison; this
		// only ever switches persistence on, never off.
		String persistAuth = responseHeaders.findValue("Persistent-Auth");
		if(persistAuth!=null && persistAuth.trim().equalsIgnoreCase("true")) {
			persistConnection = true;
		}

	}

	private BufferedReader getReader(InputStream stream) {
		return new BufferedReader(new InputStreamReader(stream));
	}

	private void setResponseStatus(InputStream stream) throws IOException {
        String line = "";
		BufferedReader reader = getReader(stream);
        line = reader.readLine();
		// Only "HTTP/n" or "HTTP/n.n" status lines are parsed, so other lines leave the response code
		// unchanged. The regex takes the last three-digit run: "HTTP/1.1 404 Not Found" gives 404.
		if(line!=null && line.matches("HTTP/\\d(\\.\\d)?.*")) {
			String responseCodeStr = "0";
			responseCodeStr = line.replaceFirst(".*([0-9]{3}).*", "$1");
			responseCode = Integer.parseInt(responseCodeStr);
			// responseMessage keeps the whole status line, e.g. "HTTP/1.1 404 Not Found", not just
			// the reason text.
			responseMessage = line;
		}
	}
	
	@Override
	public String getHeaderFieldKey(int index) {
		return responseHeaders.getKey(index);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		super.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setChunkedStreamingMode(int chunklen) {
		super.setChunkedStreamingMode(chunklen);
	}
	
	@Override
	public String getHeaderField(int index) {
		return responseHeaders.getValue(index);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		super.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return super.getInstanceFollowRedirects();
	}

	@Override
	public void setRequestMethod(String method)
			throws ProtocolException {
		super.setRequestMethod(method);
	}
	
	@Override
	public String getRequestMethod() {
		return super.getRequestMethod();
	}

	@Override
	public int getResponseCode() throws IOException {
		// Connects on first use; if no status line matched, the value left is HttpURLConnection's
		// initial -1.
		connect();
		return responseCode;
	}

	@Override
	public String getResponseMessage() throws IOException {
		// HttpURLConnection's version calls getResponseCode, which connects here, then returns the
		// full status line stored by setResponseStatus.
		return super.getResponseMessage();
	}

	@Override
	public long getHeaderFieldDate(String name, long Default) {
		return super.getHeaderFieldDate(name, Default);
	}

	@Override
	public Permission getPermission() throws IOException {
		return super.getPermission();
	}

	@Override
	public InputStream getErrorStream() {
		// Returns the same body stream as getInputStream for any status, without connecting; it is
		// null before connect.
		return contentStream;
	}

	@Override
	public void setConnectTimeout(int timeout) {
		super.setConnectTimeout(timeout);
	}

	@Override
	public int getConnectTimeout() {
		return super.getConnectTimeout();
	}

	@Override
	public void setReadTimeout(int timeout) {
		super.setReadTimeout(timeout);
	}

	@Override
	public int getReadTimeout() {
		return super.getReadTimeout();
	}

	@Override
	public URL getURL() {
		return super.getURL();
	}

	@Override
	public int getContentLength() {
		// URLConnection derives this from getContentLengthLong, so a length above
		// Integer.MAX_VALUE, e.g. 3000000000, gives -1.
		return super.getContentLength();
	}

	@Override
	public long getContentLengthLong() {
		// A missing or non-numeric header makes parseLong throw, which gives -1.
		String value = getHeaderField("content-length");
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return -1;
        }
	}

	@Override
	public String getContentType() {
		return super.getContentType();
	}

	@Override
	public String getContentEncoding() {
		return super.getContentEncoding();
	}

	@Override
	public long getExpiration() {
		return super.getExpiration();
	}

	@Override
	public long getDate() {
		return super.getDate();
	}

	@Override
	public long getLastModified() {
		return super.getLastModified();
	}

	@Override
	public String getHeaderField(String name) {
		return responseHeaders.findValue(name);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return responseHeaders.getHeaders();
	}

	@Override
	public int getHeaderFieldInt(String name, int Default) {
		int retInt = Default;
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for text like
			// "abc", so an absent header also yields Default.
			retInt = Integer.parseInt(responseHeaders.findValue(name));
		} catch (NumberFormatException e) {
		}
		return retInt;
	}
	
	@Override
	public long getHeaderFieldLong(String name, long Default) {
		String value = getHeaderField(name);
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            // Any exception, including one from a missing header, yields Default.
            return Default;
        }
	}

	@Override
	public Object getContent() throws IOException {
		return null;
	}

	@Override
	public Object getContent(Class[] classes) throws IOException {
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Triggers the single transfer if it has not run yet; the buffered body must be complete
		// by now.
		connect();
		return contentStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Returned without checking doOutput or connection state; the bytes are sent only if
		// connect has not run yet and the method is in the payload list.
		return requestPayloadByteStream;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void setDoInput(boolean doinput) {
		super.setDoInput(doinput);
	}

	@Override
	public boolean getDoInput() {
		return super.getDoInput();
	}

	@Override
	public void setDoOutput(boolean dooutput) {
		super.setDoOutput(dooutput);
	}

	@Override
	public boolean getDoOutput() {
		return super.getDoOutput();
	}

	@Override
	public void setUseCaches(boolean usecaches) {
		super.setUseCaches(usecaches);
	}

	@Override
	public boolean getUseCaches() {
		return super.getUseCaches();
	}

	@Override
	public void setIfModifiedSince(long ifmodifiedsince) {
		super.setIfModifiedSince(ifmodifiedsince);
	}

	@Override
	public long getIfModifiedSince() {
		return super.getIfModifiedSince();
	}

	@Override
	public boolean getDefaultUseCaches() {
		return super.getDefaultUseCaches();
	}

	@Override
	public void setDefaultUseCaches(boolean defaultusecaches) {
		super.setDefaultUseCaches(defaultusecaches);
	}

	@Override
	public void setRequestProperty(String key, String value) {
        // Replaces any existing value for the key.
        requestHeaders.set(key, value);
	}

	@Override
	public void addRequestProperty(String key, String value) {
		// Adds a further value for the key rather than replacing it, and is refused once connect
		// has started.
		if (connected)
			throw new IllegalStateException("Already connected");
		if (key == null)
			throw new NullPointerException("key is null");

		if (requestHeaders == null) {
			requestHeaders = new MessageHeader();
		}

		requestHeaders.add(key, value);
	}
	
	@Override
	public String getRequestProperty(String key) {
		return requestHeaders.findValue(key);
	}
	
	@Override
	public Map<String, List<String>> getRequestProperties() {
		return requestHeaders.getHeaders();
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier verifier) {
		super.setHostnameVerifier(verifier);
	}

	/**
	 * No TLS session details are exposed; this and both certificate getters return null.
	 */
	@Override
	public String getCipherSuite() {
		return null;
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return null;
	}

	@Override
	public Certificate[] getServerCertificates()
			throws SSLPeerUnverifiedException {
		return null;
	}

	public boolean isPersistConnection() {
		// Can turn true during connect when the response carries Persistent-Auth: true.
		return persistConnection;
	}

	public void setPersistConnection(boolean persistConnection) {
		// Takes effect on the header handler only if called before connect, the one place this
		// flag is read.
		this.persistConnection = persistConnection;
	}
	
}
