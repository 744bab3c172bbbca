package net.sf.torlevia;

import in.co.torlevia.command.HarCreator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.Utils;

/**
 * Serves one connection of a browser: reads its requests for as long as the connection is kept
 * alive. Requests for this server (paths under /_s_/, the common domain, or this server's own
 * host and port) go to LocalRequestProcessor; the others are forwarded by RemoteRequestProcessor.
 * CONNECT opens https: TLS is ended here with a certificate for the requested host and the
 * requests inside are served the same way (a tunnel that carries plain HTTP is served without TLS),
 * except for hosts listed as pass-through, whose bytes TransparentProxy relays untouched. WebSocket
 * upgrades to web servers are relayed by TransparentProxy too.
 */
public class ProxyProcessor implements Runnable {
	private static final Logger logger = Logger.getLogger(ProxyProcessor.class.getName());
	private Socket client;
	/** Runs the HAR log writes, so that they do not delay the responses. */
	private ExecutorService executor;

	public ProxyProcessor(Socket client, ExecutorService executor) {
		this.client = client;
		this.executor = executor;
	}

	public void run() {
		try {
			serve(client, false);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}

	private void serve(Socket socket, boolean isSSL) throws IOException {
		serve(socket, new BufferedInputStream(socket.getInputStream()), isSSL);
	}

	private void serve(Socket socket, InputStream in, boolean isSSL) throws IOException {
		OutputStream out = socket.getOutputStream();
		while (true) {
			HttpRequest request;
			try {
				request = new HttpRequest(in, isSSL, socket);
			} catch (EOFException e) {
				return;
			}
			if ("CONNECT".equalsIgnoreCase(request.method())) {
				connect(socket, in, request);
				return;
			}
			boolean isLocal = isForThisServer(request);
			if (!isLocal && request.getHeader("Upgrade") != null) {
				passThrough(socket, request);
				return;
			}
			HttpResponse response = getResponse(request, socket, isLocal);
			if (response == null) {
				// A local WebSocket: WebSocketLocalProcessor has served the connection.
				return;
			}
			String connection = request.getHeader("Connection") != null ? request.getHeader("Connection") : request.getHeader("Proxy-Connection");
			boolean keepAlive = Configuration.isKeepAliveEnabled() && !"close".equalsIgnoreCase(connection);
			response.setHeader("Connection", keepAlive ? "keep-alive" : "close");
			response.writeTo(out);
			if (!isLocal) {
				logHar(request, response);
			}
			if (!keepAlive) {
				return;
			}
		}
	}

	/** An error is answered too: 500 for this server's own requests, 502 when the web server cannot be reached. */
	private HttpResponse getResponse(HttpRequest request, Socket socket, boolean isLocal) {
		try {
			if (isLocal) {
				return new LocalRequestProcessor().getLocalResponse(request, socket);
			}
			return new RemoteRequestProcessor().processHttp(request);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			HttpResponse response = new NoCacheHttpResponse(e.toString(), "text/plain");
			response.setStatus(isLocal ? 500 : 502);
			return response;
		}
	}

	private void connect(Socket socket, InputStream in, HttpRequest request) throws IOException {
		String host = request.host();
		int port = port(request);
		OutputStream out = socket.getOutputStream();
		out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		if (!isThisServer(host, port) && isPassThrough(request.uri())) {
			new TransparentProxy(socket, host, port, false, false).connect(null);
			return;
		}
		// A TLS handshake begins with 0x16; a tunnel of plain HTTP (a page's ws:// through the proxy) is served as it comes.
		in.mark(1);
		boolean isTLS = in.read() == 0x16;
		in.reset();
		if (isTLS) {
			serve(new SSLHelper().convertToServerSocket(socket, host, in), true);
		} else {
			serve(socket, in, false);
		}
	}

	/** host:port matches a pattern of the pass-through list. */
	private static boolean isPassThrough(String hostPort) {
		for (String pattern : Configuration.getPassThroughDomains()) {
			if (hostPort.matches(pattern)) {
				return true;
			}
		}
		return false;
	}

	/** The request already read goes to the web server first; then the bytes of both sides are relayed. */
	private void passThrough(Socket socket, HttpRequest request) throws IOException {
		ByteArrayOutputStream initialBytes = new ByteArrayOutputStream();
		String head = request.method() + " " + request.uri() + " HTTP/1.1\r\n" + request.headers() + "\r\n";
		initialBytes.write(head.getBytes(StandardCharsets.ISO_8859_1));
		initialBytes.write(request.data());
		new TransparentProxy(socket, request.host(), port(request), request.isSSL(), false).connect(initialBytes.toByteArray());
	}

	private void logHar(final HttpRequest request, final HttpResponse response) {
		Session session = request.session();
		if (!session.isPlaying() || !(session.isHarLoggingEnabled() || Configuration.isHARLoggingOn())) {
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					HarCreator.storeHarEntry(request, response);
				} catch (Exception e) {
					logger.warning(Utils.getStackTraceString(e));
				}
			}
		});
	}

	private static boolean isForThisServer(HttpRequest request) throws IOException {
		return request.uri().startsWith("/_s_/") || isThisServer(request.host(), port(request));
	}

	/** No host (a request made to this server directly), the common domain, or this machine at this server's port. */
	private static boolean isThisServer(String host, int port) {
		if (host.isEmpty() || host.equalsIgnoreCase(Configuration.getCommonDomain())) {
			return true;
		}
		if (port != Configuration.getPort()) {
			return false;
		}
		return Utils.isLocalhostIPAddress(host);
	}

	private static int port(HttpRequest request) throws IOException {
		URL url = new URL(request.url());
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}
}
