/*
 * Builds an install folder in a temp directory from copies of the project's config and updater
 * script, a link to the compiled classes, the test's class path, and htdocs/hello.txt holding
 * "old". The user data settings point proxy.port at the test's web server, whose stopserver
 * handler records the call, and Configuration.init then switches to these folders. The test serves
 * an update zip, asks the server to install it, waits for hello.txt to change, then rolls back
 * from the single backup folder.
 */
package in.co.torlevia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.sf.torlevia.TestServer;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

/**
 * Updates from a local updates server, on an install folder of the test's own (the shipped
 * config and updater script, and the classes the README's start uses), so the server's stop
 * request, which the updater sends first, reaches the test's web server.
 */
public class VersionUpdaterTest {
	static Path base;
	/**
	 * Set on the web server's handler thread and read on the test thread; AtomicBoolean makes the
	 * write visible across them.
	 */
	static AtomicBoolean stopped = new AtomicBoolean();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start(0, "");
		base = Files.createTempDirectory("base");
		FileUtils.copyDir("config", base.resolve("config").toString());
		Files.createDirectories(base.resolve("updates/sahi_updater"));
		// COPY_ATTRIBUTES keeps the script's file attributes, such as its execute permission where
		// the file system has one.
		Files.copy(Paths.get("updates/sahi_updater/sahi_updater.sh"), base.resolve("updates/sahi_updater/sahi_updater.sh"), StandardCopyOption.COPY_ATTRIBUTES);
		Files.createDirectories(base.resolve("target"));
		Files.createSymbolicLink(base.resolve("target/classes"), Paths.get("target/classes").toAbsolutePath());
		Files.write(base.resolve("target/cp.txt"), System.getProperty("java.class.path").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(base.resolve("htdocs"));
		Files.write(base.resolve("htdocs/hello.txt"), "old".getBytes(StandardCharsets.UTF_8));
		TestServer.web.createContext("/_s_/dyn/stopserver", ex -> {
			stopped.set(true);
			ex.sendResponseHeaders(200, -1);
		});
		// Written before Configuration.init below, which is given this user data folder.
		Files.write(TestServer.userdata.resolve("config/userdata.properties"), ("proxy.port=" + TestServer.web.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
		Configuration.init(base.toString(), TestServer.userdata.toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	static void waitFor(String expected) throws Exception {
		Path hello = base.resolve("htdocs/hello.txt");
		// Polls up to 300 times at 100 ms, about 30 seconds, because the update is still running
		// after the request answers.
		for (int i = 0; i < 300 && !expected.equals(new String(Files.readAllBytes(hello), StandardCharsets.UTF_8)); i++) {
			Thread.sleep(100);
		}
		// The message is the updater's log, shown when hello.txt never reaches the expected text.
		assertEquals(Utils.readFileAsString(TestServer.userdata.resolve("logs/sahi_updater.log").toString()), expected, new String(Files.readAllBytes(hello), StandardCharsets.UTF_8));
	}

	@Test
	public void installsACompatibleUpdateAndRollsItBack() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Declares the running version compatible, so the update applies; the test expects
			// GENERIC/htdocs/hello.txt to replace the install folder's htdocs/hello.txt.
			out.putNextEntry(new ZipEntry("GENERIC/config/patch_info.properties"));
			out.write(("compatible_sahi_version=" + Configuration.getVersion() + "\n").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("GENERIC/htdocs/hello.txt"));
			out.write("new".getBytes(StandardCharsets.UTF_8));
		}
		String url = TestServer.serve("/update.zip", "application/zip", zip.toByteArray());
		TestServer.local("/_s_/dyn/pro/VersionUpdater_downloadInstallUpdates?installUpdates=true&externalURL=" + Utils.encode(url));
		waitFor("new");
		assertTrue(stopped.get());
		// A single install is expected to leave exactly one backup folder, whose name the rollback
		// takes.
		File[] backups = base.resolve("backup/pro").toFile().listFiles();
		assertEquals(1, backups.length);
		TestServer.local("/_s_/dyn/pro/VersionUpdater_rollbackVersion?rollbackFolder=" + backups[0].getName());
		waitFor("old");
	}
}
