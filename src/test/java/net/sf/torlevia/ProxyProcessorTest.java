package net.sf.torlevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.config.Configuration;

/**
 * The server's request handling behind the licence check: the test's own accept loop hands each
 * socket to ProxyProcessor, as Proxy's loop does once the licence has passed.
 */
public class ProxyProcessorTest {
	static ServerSocket server;
	static ExecutorService executor = Executors.newCachedThreadPool();
	static HttpServer web;
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};

	@BeforeClass
	public static void start() throws Exception {
		server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		java.nio.file.Path userdata = Files.createTempDirectory("userdata");
		Files.createDirectories(userdata.resolve("config"));
		Files.write(userdata.resolve("config/userdata.properties"), ("proxy.port=" + server.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
		Configuration.init(".", userdata.toString());
		executor.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					executor.execute(new ProxyProcessor(socket, executor));
				} catch (Exception e) {
					return;
				}
			}
		});
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/page.html", ex -> answer(ex, "text/html", "<html><head><title>t</title></head><body>hello</body></html>".getBytes(StandardCharsets.UTF_8)));
		web.createContext("/image.png", ex -> answer(ex, "image/png", PNG));
		web.start();
	}

	static void answer(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		web.stop(0);
		executor.shutdownNow();
	}

	static HttpURLConnection open(String url, boolean throughProxy) throws Exception {
		Proxy proxy = throughProxy ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getLocalPort())) : Proxy.NO_PROXY;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		connection.setReadTimeout(20000);
		return connection;
	}

	static byte[] body(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		return out.toByteArray();
	}

	static String local(String path) throws Exception {
		HttpURLConnection connection = open("http://localhost:" + server.getLocalPort() + path, false);
		assertEquals(200, connection.getResponseCode());
		return new String(body(connection), StandardCharsets.UTF_8);
	}

	@Test
	public void servesTheProbePage() throws Exception {
		assertTrue(local("/_s_/spr/probe.htm").contains("probe"));
	}

	@Test
	public void runsCommandsOfBothPackages() throws Exception {
		assertEquals("" + server.getLocalPort(), local("/_s_/dyn/Configuration_getPort").trim());
		assertTrue(local("/_s_/dyn/pro/Versions_getVersionAndId").contains("10.0.0"));
	}

	@Test
	public void unknownCommandFailsCleanly() throws Exception {
		HttpURLConnection connection = open("http://localhost:" + server.getLocalPort() + "/_s_/dyn/NoSuchCommand_run", false);
		assertTrue(connection.getResponseCode() >= 400);
		body(connection);
		assertTrue(local("/_s_/spr/probe.htm").contains("probe"));
	}

	@Test
	public void injectsTheScriptIntoHtmlOnly() throws Exception {
		String base = "http://127.0.0.1:" + web.getAddress().getPort();
		String html = new String(body(open(base + "/page.html", true)), StandardCharsets.UTF_8);
		assertTrue(html.contains("hello"));
		assertTrue(html.contains("/_s_/sprc/concat.js"));
		byte[] png = body(open(base + "/image.png", true));
		assertArrayEquals(PNG, png);
		assertFalse(new String(png, StandardCharsets.ISO_8859_1).contains("_s_"));
	}
}
