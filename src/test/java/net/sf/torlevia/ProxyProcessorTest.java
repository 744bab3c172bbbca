package net.sf.torlevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.sf.torlevia.TestServer.body;
import static net.sf.torlevia.TestServer.local;
import static net.sf.torlevia.TestServer.open;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.response.ResponseSubstituter;
import net.sf.torlevia.ssl.SSLHelper;

/**
 * The server's request handling behind the licence check: the test's own accept loop hands each
 * socket to ProxyProcessor, as Proxy's loop does once the licence has passed.
 */
public class ProxyProcessorTest {
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};

	/** A local updates server, where the update settings point. */
	static HttpServer updates;

	@BeforeClass
	public static void start() throws Exception {
		updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] master = "{\"updateVersion\": \"10.1.0\", \"date\": \"2026-12-01\"}".getBytes(StandardCharsets.UTF_8);
		updates.createContext("/pro/updates_master.json", ex -> {
			ex.sendResponseHeaders(200, master.length);
			ex.getResponseBody().write(master);
			ex.close();
		});
		updates.start();
		TestServer.start(0, "update.url=http://127.0.0.1:" + updates.getAddress().getPort() + "/\nupdate.check.enabled=true\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		updates.stop(0);
	}

	@Test
	public void tellsOfANewerVersionOnTheUpdatesServer() throws Exception {
		assertEquals("A new update is available", local("/_s_/dyn/pro/VersionUpdater_isNewVersionAVailable"));
	}

	@Test
	public void servesTheProbePage() throws Exception {
		assertTrue(local("/_s_/spr/probe.htm").contains("probe"));
	}

	@Test
	public void runsCommandsOfBothPackages() throws Exception {
		assertEquals("" + TestServer.server.getLocalPort(), local("/_s_/dyn/Configuration_getPort").trim());
		assertTrue(local("/_s_/dyn/pro/Versions_getVersionAndId").contains("10.0.0"));
	}

	@Test
	public void unknownCommandFailsCleanly() throws Exception {
		HttpURLConnection connection = open("http://localhost:" + TestServer.server.getLocalPort() + "/_s_/dyn/NoSuchCommand_run", false);
		assertTrue(connection.getResponseCode() >= 400);
		body(connection);
		assertTrue(local("/_s_/spr/probe.htm").contains("probe"));
	}

	@Test
	public void injectsTheScriptIntoHtmlOnly() throws Exception {
		String page = TestServer.serve("/page.html", "text/html", "<html><head><title>t</title></head><body>hello</body></html>".getBytes(StandardCharsets.UTF_8));
		String html = new String(body(open(page, true)), StandardCharsets.UTF_8);
		assertTrue(html.contains("hello"));
		assertTrue(html.contains("/_s_/sprc/concat.js"));
		byte[] png = body(open(TestServer.serve("/image.png", "image/png", PNG), true));
		assertArrayEquals(PNG, png);
		assertFalse(new String(png, StandardCharsets.ISO_8859_1).contains("_s_"));
	}

	@Test
	public void substitutesInTextAndLeavesImagesWhole() throws Exception {
		String rule = "<substitutions><substitution name=\"r\" url=\".*\"><find>foo</find><replace>bar</replace></substitution></substitutions>";
		local("/_s_/dyn/ConfigureUI_saveFile?fileName=config/substitutions.xml&contents=" + URLEncoder.encode(rule, "UTF-8"));
		try {
			String page = TestServer.serve("/substituted.html", "text/html", "<html><body>foo</body></html>".getBytes(StandardCharsets.UTF_8));
			String html = new String(body(open(page, true)), StandardCharsets.UTF_8);
			assertTrue(html.contains("bar"));
			assertFalse(html.contains("foo"));
			assertArrayEquals(PNG, body(open(TestServer.serve("/substituted.png", "image/png", PNG), true)));
		} finally {
			Files.deleteIfExists(TestServer.userdata.resolve("config/substitutions.xml"));
			ResponseSubstituter.reloadRules();
		}
	}

	@Test
	public void answersHttpsAsTheSiteWithACertificateOfItsCA() throws Exception {
		SSLHelper.checkAndCreateCertGenFiles();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		try (InputStream in = Files.newInputStream(TestServer.userdata.resolve("certgen/X509CA/ca/new_ca.crt"))) {
			trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) open("https://" + Configuration.getCommonDomain() + "/_s_/spr/probe.htm", true);
		connection.setSSLSocketFactory(context.getSocketFactory());
		assertTrue(new String(body(connection), StandardCharsets.UTF_8).contains("probe"));
	}
}
