package in.co.torlevia.ws;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.request.HttpRequest;

/**
 * Websockets from a page of the server in headless Chromium: to the server's own /_s_/dyn/ws/
 * (which answers "ACK! " and the message), and, through the server as the proxy, to a websocket
 * server on loopback listed in the pass-through file (here the same handler on a socket of its own).
 */
public class WebSocketTest {
	static WebDriver driver;
	static ServerSocket echo;

	@BeforeClass
	public static void start() throws Exception {
		echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!echo.isClosed()) {
				try {
					Socket socket = echo.accept();
					new Thread(() -> {
						try {
							new WebSocketLocalProcessor(new HttpRequest(new BufferedInputStream(socket.getInputStream()), false, socket), socket).process();
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		TestServer.start(0, "");
		Files.write(TestServer.userdata.resolve("config/passthrough_ws_ssh_domains.txt"), ("127[.]0[.]0[.]1:" + echo.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
		// The server's own address is reached directly, the other hosts through it as the proxy.
		String server = "127.0.0.1:" + TestServer.server.getLocalPort();
		driver = TestServer.chromium("--disable-features=HttpsUpgrades", "--ignore-certificate-errors", "--proxy-server=" + server, "--proxy-bypass-list=<-loopback>;" + server);
		driver.get("http://" + server + "/_s_/spr/probe.htm");
	}

	@AfterClass
	public static void stop() throws Exception {
		driver.quit();
		echo.close();
		TestServer.stop();
	}

	/** The page sends a message of length chars on a websocket to url, and gives the reply, or how the socket closed. */
	static String talk(String url, int length) {
		return (String) ((JavascriptExecutor) driver).executeAsyncScript("var done = arguments[2], message = 'x'.repeat(arguments[1]), ws = new WebSocket(arguments[0]);"
				+ "ws.onopen = function () { ws.send(message); };"
				+ "ws.onmessage = function (e) { done(e.data); ws.close(); }; ws.onclose = function (e) { done('closed ' + e.code); };", url, length);
	}

	@Test
	public void theServersWebsocketRepliesWith200Bytes() throws Exception {
		String reply = talk("ws://127.0.0.1:" + TestServer.server.getLocalPort() + "/_s_/dyn/ws/test", 195);
		assertEquals(reply, 200, reply.length());
		assertEquals("ACK! xxx", reply.substring(0, 8));
	}

	/** A page of a site through the proxy: its ws:// comes as CONNECT and plain HTTP in the tunnel (the echo server is not listed as localhost). */
	@Test
	public void aProxiedPagesPlainWebsocketsReachTheServerAndItsSite() throws Exception {
		String site = "localhost:" + TestServer.web.getAddress().getPort();
		driver.get(TestServer.serve("/ws.htm", "text/html", "<html><body>ws</body></html>".getBytes(StandardCharsets.UTF_8)).replace("127.0.0.1", "localhost"));
		assertEquals("ACK! xx", talk("ws://" + site + "/_s_/dyn/ws/plain", 2));
		assertEquals("ACK! " + "x".repeat(200), talk("ws://" + site + "/_s_/dyn/ws/plain", 200));
		assertEquals("ACK! xx", talk("ws://localhost:" + echo.getLocalPort() + "/", 2));
	}

	@Test
	public void aPassThroughWebsocketServerOnLoopbackAnswers() throws Exception {
		assertEquals("ACK! xx", talk("ws://127.0.0.1:" + echo.getLocalPort() + "/", 2));
	}
}
