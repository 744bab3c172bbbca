package net.sf.torlevia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.config.Configuration;

/**
 * The server behind the licence check, for tests: Configuration on a new userdata folder (with the
 * shipped browser types and the given settings), and an accept loop that hands each socket to
 * ProxyProcessor, as Proxy's loop does once the licence has passed. Beside it, a small web server
 * on loopback for the test pages.
 */
public class TestServer {
	public static ServerSocket server;
	public static HttpServer web;
	public static Path userdata;
	static ExecutorService executor = Executors.newCachedThreadPool();

	/** port 0 takes a free port. */
	public static void start(int port, String settings) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		userdata = Files.createTempDirectory("userdata");
		Files.createDirectories(userdata.resolve("config"));
		Files.copy(Paths.get("userdata/config/browser_types.xml"), userdata.resolve("config/browser_types.xml"));
		Files.write(userdata.resolve("config/userdata.properties"), ("proxy.port=" + server.getLocalPort() + "\n" + settings).getBytes(StandardCharsets.UTF_8));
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
		web.start();
	}

	public static void stop() throws Exception {
		server.close();
		web.stop(0);
		executor.shutdownNow();
	}

	/** The web server answers path with body. */
	public static String serve(String path, String type, byte[] body) {
		web.createContext(path, ex -> {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + web.getAddress().getPort() + path;
	}

	public static HttpURLConnection open(String url, boolean throughProxy) throws Exception {
		Proxy proxy = throughProxy ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getLocalPort())) : Proxy.NO_PROXY;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		connection.setReadTimeout(60000);
		return connection;
	}

	public static byte[] body(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		return out.toByteArray();
	}

	/** The server's answer to a request for path, which must succeed. */
	public static String local(String path) throws Exception {
		HttpURLConnection connection = open("http://localhost:" + server.getLocalPort() + path, false);
		String body = new String(body(connection), StandardCharsets.UTF_8);
		if (connection.getResponseCode() != 200) throw new AssertionError(path + ": " + connection.getResponseCode() + " " + body);
		return body;
	}

	/** Headless Chromium (Debian's, through its ChromeDriver) on a fresh profile, with more arguments if given. */
	public static WebDriver chromium(String... more) throws Exception {
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking", "--disable-component-update",
				"--disable-sync", "--user-data-dir=" + Files.createTempDirectory("profile"));
		options.addArguments(more);
		return new ChromeDriver(options);
	}

	/** Headless Chromium with this server as its proxy, for loopback too. */
	public static WebDriver proxiedChromium() throws Exception {
		return chromium("--disable-features=HttpsUpgrades", "--ignore-certificate-errors", "--proxy-server=127.0.0.1:" + server.getLocalPort(), "--proxy-bypass-list=<-loopback>");
	}
}
