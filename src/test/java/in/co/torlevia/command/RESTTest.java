/*
 * Starts the shared test server with sessions keyed by user agent and adds three handlers to its
 * web server: an echo, an authorization endpoint that redirects back with a code, and a token
 * endpoint. The request tests call the REST client's send command through TestServer.local and
 * match the JSON it answers. The OAuth test drives the client's views in a proxied browser, then
 * reads the stored token over the same local route. Every test shares the one server that start
 * creates before the first test and stop tears down after the last.
 */
package in.co.torlevia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import com.sun.net.httpserver.HttpExchange;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * The REST client against a local web server: its requests, and its OAuth 2.0 views in headless
 * Chromium (an authorization server that sends back a code, and a token endpoint).
 */
public class RESTTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "session.by_user_agent.enabled=true\n");
		// Answers with the request method, a space and the body decoded as UTF-8, so a GET without
		// a body comes back as "GET " and the tests see exactly what the client sent.
		TestServer.web.createContext("/echo", ex -> answer(ex, 200, ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		TestServer.web.createContext("/authorize", ex -> {
			String query = ex.getRequestURI().getQuery();
			// Takes the redirect_uri value as it stands in the raw query, without URL-decoding it.
			String redirect = query.replaceAll(".*redirect_uri=([^&]*).*", "$1");
			// The code is "c-" plus the client_id, so client app1 gets c-app1, which the OAuth
			// test then finds in the code field.
			ex.getResponseHeaders().set("Location", redirect + "?code=c-" + query.replaceAll(".*client_id=([^&]*).*", "$1"));
			// A length of -1 sends no body; the browser follows Location back to the client's
			// redirect view.
			ex.sendResponseHeaders(302, -1);
		});
		TestServer.web.createContext("/token", ex -> {
			String code = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*code=([^&]*).*", "$1");
			// Only codes with the c- prefix this endpoint hands out get a token, "t-" plus the
			// code, so c-app1 becomes t-c-app1; any other code, such as "wrong", gets a 400 with
			// invalid_grant.
			if (code.startsWith("c-")) answer(ex, 200, "{\"access_token\":\"t-" + code + "\",\"refresh_token\":\"r1\"}");
			else answer(ex, 400, "{\"error\":\"invalid_grant\"}");
		});
	}

	/**
	 * Sets Content-Length to the UTF-8 byte count, not the character count, then closes the body
	 * stream, which ends the exchange.
	 */
	static void answer(HttpExchange ex, int status, String text) throws java.io.IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void sendsAGetAndAPost() throws Exception {
		String url = "http://127.0.0.1:" + TestServer.web.getAddress().getPort() + "/echo";
		String get = TestServer.local("/_s_/dyn/pro/REST_sendRequest?method=GET&headers=&isRawBody=true&queryString=" + Utils.encode(url));
		// A GET with no body echoes "GET ", which closes the data field of the client's JSON
		// answer.
		assertTrue(get, get.startsWith("{\"statusCode\":\"200\"") && get.endsWith("\"data\":\"GET \"}"));
		// The body is encoded twice, once for this query string and once as form data, and the
		// test expects the echo to show the decoded a=1&b=x y.
		String post = TestServer.local("/_s_/dyn/pro/REST_sendRequest?method=POST&headers=" + Utils.encode("Content-Type=application/x-www-form-urlencoded")
				+ "&queryString=" + Utils.encode(url) + "&bodyString=" + Utils.encode(Utils.encode("a=1&b=x y")));
		assertTrue(post, post.endsWith("\"data\":\"POST a=1&b=x y\"}"));
	}

	@Test
	public void sendsAPlainBodyInTheCharsetOfItsContentType() throws Exception {
		String url = "http://127.0.0.1:" + TestServer.web.getAddress().getPort() + "/echo";
		// With isRawBody the text goes as given; in ISO-8859-1 these ASCII characters have the
		// same bytes as in UTF-8, so the echo reads them back unchanged.
		String post = TestServer.local("/_s_/dyn/pro/REST_sendRequest?method=POST&isRawBody=true&headers=" + Utils.encode("Content-Type=text/plain; charset=ISO-8859-1")
				+ "&queryString=" + Utils.encode(url) + "&bodyString=" + Utils.encode("plain text"));
		assertTrue(post, post.startsWith("{\"statusCode\":\"200\"") && post.endsWith("\"data\":\"POST plain text\"}"));
	}

	/**
	 * The authorization form gets a code, the access token form a token for it, which the REST
	 * client's session then holds; a code that the token endpoint refuses shows its error and leaves
	 * that token.
	 */
	@Test
	public void getsAnOAuth2TokenThroughItsViews() throws Exception {
		String web = "http://127.0.0.1:" + TestServer.web.getAddress().getPort();
		WebDriver driver = TestServer.proxiedChromium();
		try {
			// As the REST client launches it (REST_launchBrowser2): a browser with a session of its own, kept by cookie.
			driver.get("http://" + Configuration.getCommonDomain() + "/_s_/dyn/Player_auto?sahisid=browser1&startUrl="
					+ Utils.encode("/_s_/dyn/pro/REST_authzForm?restui_sid=restui1"));
			// Polls up to 100 times at 100 ms, about ten seconds, for the authorization form;
			// findElements answers an empty list rather than throwing while the page loads.
			for (int i = 0; i < 100 && driver.findElements(By.id("authUrl")).isEmpty(); i++) {
				Thread.sleep(100);
			}
			driver.findElement(By.id("authUrl")).sendKeys(web + "/authorize");
			driver.findElement(By.id("clientId")).sendKeys("app1");
			driver.findElement(By.cssSelector("input[type=submit]")).click();
			// The submit goes through /authorize, whose 302 lands on the access token form, so its
			// tokenUrl field shows the redirect finished.
			for (int i = 0; i < 100 && driver.findElements(By.id("tokenUrl")).isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("c-app1", driver.findElement(By.id("code")).getAttribute("value"));
			driver.findElement(By.id("tokenUrl")).sendKeys(web + "/token");
			driver.findElement(By.cssSelector("input[type=submit]")).click();
			for (int i = 0; i < 100 && driver.findElement(By.id("result")).getText().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("Access token stored: t-c-app1", driver.findElement(By.id("result")).getText());
			// The same form is sent again with a code the token endpoint refuses.
			driver.findElement(By.id("code")).clear();
			driver.findElement(By.id("code")).sendKeys("wrong");
			driver.findElement(By.cssSelector("input[type=submit]")).click();
			// Waits for text starting with "Error", since result still holds the earlier success
			// message.
			for (int i = 0; i < 100 && !driver.findElement(By.id("result")).getText().startsWith("Error"); i++) {
				Thread.sleep(100);
			}
			assertEquals("Error: {\"error\":\"invalid_grant\"}", driver.findElement(By.id("result")).getText());
		} finally {
			// In finally, so a failed assertion does not leave the browser running.
			driver.quit();
		}
		// Read after the browser is gone, for the session id the form was launched with as
		// restui_sid.
		assertEquals("{ \"accessToken\": \"t-c-app1\" }", TestServer.local("/_s_/dyn/pro/REST_getAccessTokenForOauth2?sahisid=restui1"));
	}
}
