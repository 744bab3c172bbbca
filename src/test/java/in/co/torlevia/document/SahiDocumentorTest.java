package in.co.torlevia.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;

/**
 * The docs, as the command line makes them from the install folder (docs/src into htdocs/docs),
 * served under /_s_/docs/ and read and searched in headless Chromium.
 */
public class SahiDocumentorTest {
	@BeforeClass
	public static void start() throws Exception {
		SahiDocumentor.main(new String[0]);
		TestServer.start(0, "");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void writesTheDocsThatTheServerServes() throws Exception {
		// The accessor entries stay in the apis.sah that ControllerUI lists for the controller.
		assertTrue(Files.readString(Paths.get("userdata/scripts/apis.sah")).contains("function _link($identifier, $relation) {}"));
		assertTrue(TestServer.local("/_s_/docs/").contains("<a href=\"sahi-apis/accessor-apis.html\">Accessor APIs</a>"));
		WebDriver driver = TestServer.proxiedChromium();
		try {
			driver.get("http://" + Configuration.getCommonDomain() + "/_s_/docs/");
			driver.findElement(By.linkText("Accessor APIs")).click();
			assertEquals("_link", driver.findElement(By.xpath("//h3[.='_link']")).getText());
			driver.findElement(By.linkText("Search")).click();
			driver.findElement(By.id("query")).sendKeys("proxy browsers");
			driver.findElement(By.cssSelector("input[type=submit]")).click();
			assertEquals("Introduction", driver.findElement(By.cssSelector("#results a")).getText());
			driver.findElement(By.cssSelector("#results a")).click();
			assertEquals("Introduction", driver.getTitle());
		} finally {
			driver.quit();
		}
	}
}
