package net.sf.torlevia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The README's start: the server opens its reports database, then stops at the licence check. */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensTheDatabaseThenStopsAtTheLicenceCheck() throws Exception {
		File userdata = tmp.newFolder("userdata");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "net.sf.torlevia.Proxy", ".", userdata.getPath()).redirectErrorStream(true).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("Hidden text is not decoded in this build"));
		assertTrue(new File(userdata, "database/reportsdb.mv.db").exists());
	}
}
