package net.sf.torlevia;

import static net.sf.torlevia.TestServer.body;
import static net.sf.torlevia.TestServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the proxy forwards a browser's request: the way the PAC file of proxy.pac.url gives (with
 * its helper functions), and the pages it leaves without the injected script.
 */
public class RemoteRequestProcessorTest {
	static ServerSocket forwarder;
	/** The request lines that the forwarding proxy was given. */
	static List<String> forwarded = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		forwarder = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!forwarder.isClosed()) {
				try (Socket client = forwarder.accept()) {
					forward(client);
				} catch (Exception e) {
				}
			}
		}).start();
		Path pac = Files.createTempFile("proxy", ".pac");
		Files.write(pac, ("function FindProxyForURL(url, host) {\n\tif (shExpMatch(host, \"127.0.0.*\")) return \"DIRECT\";\n"
				+ "\treturn \"PROXY 127.0.0.1:" + forwarder.getLocalPort() + "\";\n}\n").getBytes(StandardCharsets.UTF_8));
		TestServer.start(0, "proxy.pac.url=" + pac.toString().replace("\\", "/") + "\n");
		// As the licence check's initialisation does once the settings are read.
		ProxySelector.setDefault(PacProxySelector.getProxySelector());
	}

	/** A plain forwarding proxy: the request line's URL becomes a path on a connection to its host. */
	static void forward(Socket client) throws Exception {
		InputStream in = client.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			head.write(in.read());
		}
		String[] request = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2);
		forwarded.add(request[0]);
		URL url = new URL(request[0].split(" ")[1]);
		try (Socket server = new Socket(url.getHost(), url.getPort())) {
			OutputStream out = server.getOutputStream();
			out.write(("GET " + url.getFile() + " HTTP/1.1\r\n" + request[1]).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			server.getInputStream().transferTo(client.getOutputStream());
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		forwarder.close();
		TestServer.stop();
	}

	@Test
	public void requestsGoTheWayThePacFileSays() throws Exception {
		String direct = TestServer.serve("/pac.html", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
		String proxied = direct.replace("127.0.0.1", "localhost");
		assertEquals("hello", new String(body(open(direct, true)), StandardCharsets.UTF_8));
		assertEquals("hello", new String(body(open(proxied, true)), StandardCharsets.UTF_8));
		assertEquals("[GET " + proxied + " HTTP/1.1]", forwarded.toString());
	}

	@Test
	public void pagesOfTheExcludeListGetNoScript() throws Exception {
		Files.write(TestServer.userdata.resolve("config/exclude_inject.txt"), ".*/plain/.*\n".getBytes(StandardCharsets.UTF_8));
		byte[] page = "<html><head></head><body>hi</body></html>".getBytes(StandardCharsets.UTF_8);
		String excluded = new String(body(open(TestServer.serve("/plain/page.html", "text/html", page), true)), StandardCharsets.UTF_8);
		assertEquals(new String(page, StandardCharsets.UTF_8), excluded);
		assertTrue(new String(body(open(TestServer.serve("/page.html", "text/html", page), true)), StandardCharsets.UTF_8).contains("/_s_/sprc/concat.js"));
	}
}
