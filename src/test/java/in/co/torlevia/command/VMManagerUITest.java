/*
 * Starts the test server and copies the project's cloud.properties and image.properties into its
 * user data folder, so the image properties view reads them.
 */
package in.co.torlevia.command;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;

/** Cloud machines with the dummy manager, on the shipped cloud settings. */
public class VMManagerUITest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
		Files.createDirectories(TestServer.userdata.resolve("config/vm"));
		for (String name : new String[] {"cloud.properties", "image.properties"}) {
			Files.copy(Paths.get("userdata/config/vm", name), TestServer.userdata.resolve("config/vm/" + name));
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void answersTheImagePropertiesGroupedByImage() throws Exception {
		String json = TestServer.local("/_s_/dyn/pro/VMManagerUI_imagePropsJSON");
		// Counts of "{": three options in all, two of them grouped under img-windows, and one
		// exact linux_chromium entry under img-linux.
		assertEquals(json, 3, json.split("\\{").length - 1);
		assertEquals(json, 2, json.split("\"group\":\"img-windows\"").length - 1);
		assertEquals(json, 1, json.split("\\{\"value\":\"linux_chromium\",\"text\":\"linux_chromium\",\"group\":\"img-linux\"\\}").length - 1);
	}
}
