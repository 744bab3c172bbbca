package net.sf.torlevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import net.sf.torlevia.config.Configuration;

/**
 * The server's own pages in headless Chromium, through the server behind the licence: the landing
 * page, the settings page, the cache viewer and the login page that a remote client gets for a
 * protected command (here ConfigureUI, with the admin login on).
 */
public class ServerPagesTest {
	static WebDriver driver;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "remote_access.admin_login.enabled=true\nremote_access.admin.commands=ConfigureUI\n");
		base = "http://localhost:" + TestServer.server.getLocalPort();
		driver = TestServer.chromium();
	}

	@AfterClass
	public static void stop() throws Exception {
		driver.quit();
		TestServer.stop();
	}

	static String text(String id) {
		return driver.findElement(By.id(id)).getText();
	}

	static void type(String id, String text) {
		driver.findElement(By.id(id)).clear();
		driver.findElement(By.id(id)).sendKeys(text);
	}

	static void click(String id) {
		driver.findElement(By.id(id)).click();
	}

	@Test
	public void theServerRootOpensTheLandingPage() throws Exception {
		driver.get(base + "/_s_/");
		// The root answers with a script that moves on to the landing page.
		for (int i = 0; i < 100 && !"launch".equals(driver.getTitle()); i++) {
			Thread.sleep(100);
		}
		assertEquals("launch", driver.getTitle());
		driver.findElement(By.linkText("Settings")).click();
		assertEquals("Settings", driver.getTitle());
	}

	@Test
	public void settingsPageChangesAPropertyAndViewsFiles() throws Exception {
		driver.get(base + "/_s_/dyn/ConfigureUI");
		click("read");
		assertTrue(driver.findElement(By.id("contents")).getAttribute("value").contains("proxy.port="));
		type("propertyName", "editor.recent_files.enabled");
		type("propertyValue", "false");
		click("setProperty");
		type("propertyValue", "");
		click("getProperty");
		assertEquals("false", driver.findElement(By.id("propertyValue")).getAttribute("value"));
		assertTrue(new String(Files.readAllBytes(TestServer.userdata.resolve("config/userdata.properties")), StandardCharsets.UTF_8).contains("editor.recent_files.enabled=false"));

		click("view");
		assertTrue(driver.getPageSource().contains("editor.recent_files.enabled=false"));
		driver.navigate().back();
		click("viewBase");
		assertEquals("config/sahi.properties", driver.getTitle());
		assertTrue(driver.getPageSource().contains("scripts.dir=scripts"));

		// A new userdata has no CA yet: the links make it, and it signs the certificate of an https site.
		assertFalse(Files.exists(TestServer.userdata.resolve("certgen")));
		driver.navigate().back();
		String crt = driver.findElement(By.linkText("new_ca.crt")).getAttribute("href");
		String der = driver.findElement(By.linkText("new_ca.der")).getAttribute("href");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(TestServer.open(crt, false).getInputStream()));
		assertEquals(trusted.getCertificate("ca"), CertificateFactory.getInstance("X.509").generateCertificate(TestServer.open(der, false).getInputStream()));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection https = (HttpsURLConnection) TestServer.open("https://" + Configuration.getCommonDomain() + "/_s_/spr/probe.htm", true);
		https.setSSLSocketFactory(context.getSocketFactory());
		assertEquals(200, https.getResponseCode());
	}

	@Test
	public void settingsPageDeletesAChosenJar() throws Exception {
		Path jar = Files.createDirectories(TestServer.userdata.resolve("extlib")).resolve("lib1.jar");
		Files.write(jar, new byte[0]);
		driver.get(base + "/_s_/dyn/ConfigureUI");
		driver.findElement(By.cssSelector("#extJars option[value='lib1.jar']")).click();
		click("deleteJars");
		assertEquals("Deleted: lib1.jar", text("jarMessage"));
		assertTrue(driver.findElements(By.cssSelector("#extJars option")).isEmpty() && !Files.exists(jar));
	}

	/** Serves body at path, cacheable for an hour, and fetches it through the server. */
	static void cache(String path, int size) throws Exception {
		byte[] body = new byte[size];
		TestServer.web.createContext(path, ex -> {
			ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		TestServer.body(TestServer.open("http://127.0.0.1:" + TestServer.web.getAddress().getPort() + path, true));
	}

	@Test
	public void cacheViewerListsAndPurgesEntries() throws Exception {
		cache("/a.txt", 100);
		cache("/b.txt", 2048);
		cache("/c.txt", 100);
		driver.get(base + "/_s_/dyn/CacheManagerUI");
		assertEquals("3", text("entries"));
		String table = text("table");
		assertTrue(table, table.contains("/a.txt") && table.contains("0.09765625 KB") && table.contains("2.0 KB"));
		type("pattern", "/b\\.txt");
		click("purge");
		assertEquals("2", text("entries"));
		assertTrue(!text("table").contains("/b.txt"));
		click("purgeAll");
		assertEquals("0", text("entries"));
	}

	/** An address of this machine other than loopback, or null. */
	static InetAddress otherAddress() throws Exception {
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(face.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) return address;
			}
		}
		return null;
	}

	static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				return;
			}
		}).start();
	}

	/** A loopback port whose connections reach the server from the address given, as a remote client's would. */
	static int relay(InetAddress from) throws Exception {
		ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket in = relay.accept();
					Socket out = new Socket();
					out.bind(new InetSocketAddress(from, 0));
					out.connect(TestServer.server.getLocalSocketAddress());
					pipe(in, out);
					pipe(out, in);
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return relay.getLocalPort();
	}

	@Test
	public void aRemoteClientLogsInForAProtectedCommand() throws Exception {
		InetAddress other = otherAddress();
		Assume.assumeTrue("this machine has no address but loopback", other != null);
		driver.get("http://localhost:" + relay(other) + "/_s_/dyn/ConfigureUI");
		assertEquals("Login", driver.getTitle());
		assertEquals("admin", text("userType"));
		type("user", "admin");
		type("password", "wrong");
		click("login");
		assertEquals("Wrong user or password", text("message"));
		type("password", "admin");
		click("login");
		for (int i = 0; i < 50 && driver.getTitle().equals("Login"); i++) {
			Thread.sleep(100);
		}
		assertEquals("Settings", driver.getTitle());
	}
}
