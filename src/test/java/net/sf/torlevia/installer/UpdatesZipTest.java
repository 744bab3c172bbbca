/*
 * Tests the update and patch packaging tools against folder trees built in a temporary root.
 * CreateUpdatesZip and CreatePatchZip are driven through main with flag and value pairs naming the
 * modes, the files per mode, and the source and destination folders. PatchZipCreator is started as
 * a separate JVM because it finds its input relative to the working folder. The entries helper
 * opens a produced zip, collects its entry names, and loads patch_info.properties into the
 * caller's Properties, so one pass checks both.
 */
package net.sf.torlevia.installer;

import static net.sf.torlevia.installer.PostInstallTest.read;
import static net.sf.torlevia.installer.PostInstallTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdatesZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Entry names, and the patch_info.properties entry read as properties. */
	private static Set<String> entries(File zip, Properties patchInfo) throws Exception {
		// The names are sorted, so a failed comparison lists them in a stable order.
		Set<String> names = new TreeSet<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				names.add(entry.getName());
				// The entry is matched by suffix, so the mode prefix may vary; a second matching
				// entry would load into the same Properties over the first.
				if (entry.getName().endsWith("patch_info.properties")) {
					try (InputStream in = zipFile.getInputStream(entry)) {
						patchInfo.load(in);
					}
				}
			}
		}
		return names;
	}

	@Test
	public void createUpdatesZipCopiesListedFilesPerMode() throws Exception {
		File pro = tmp.newFolder("pro");
		File runner = tmp.newFolder("runner");
		write(new File(pro, "config/a.txt"), "a");
		write(new File(pro, "config/reports/html/r.xsl"), "r");
		write(new File(pro, "htdocs/docs/p.html"), "p");
		write(new File(runner, "config/a.txt"), "ra");
		File proDest = new File(tmp.getRoot(), "proDest");
		File runnerDest = new File(tmp.getRoot(), "runnerDest");

		// The -GENERIC value is a comma-and-space separated list of paths relative to the source
		// folders, and the copies land under the destination's GENERIC folder.
		CreateUpdatesZip.main(new String[] { "-modes", "GENERIC", "-GENERIC", "config/a.txt, config/reports/html/r.xsl, docs/src/pages/p.html",
				"-raltaFenFolder", pro.getPath(), "-raltaFenDestFolder", proDest.getPath(),
				"-raltaFenRunnerFolder", runner.getPath(), "-raltaFenRunnerDestFolder", runnerDest.getPath() });

		assertEquals("a", read(new File(proDest, "GENERIC/config/a.txt")));
		// html report files go to the email reports too; doc sources map to their built pages
		assertEquals("r", read(new File(proDest, "GENERIC/config/reports/email/r.xsl")));
		assertEquals("p", read(new File(proDest, "GENERIC/htdocs/docs/p.html")));
		// The runner tree gets its own copy of a.txt. It holds no report file, and its destination
		// gets no reports folder.
		assertEquals("ra", read(new File(runnerDest, "GENERIC/config/a.txt")));
		assertFalse(new File(runnerDest, "GENERIC/config/reports").exists());
	}

	@Test
	public void createPatchZipZipsModesWithPatchName() throws Exception {
		File pro = tmp.newFolder("pro");
		write(new File(pro, "lib/a.jar"), "a");
		File dest = new File(tmp.getRoot(), "dest");

		// The zip takes the -zipFileName value as its name, and that name without .zip becomes
		// patch_name: fix1.zip gives fix1.
		CreatePatchZip.main(new String[] { "-modes", "GENERIC", "-GENERIC", "lib/a.jar", "-zipFileName", "fix1.zip",
				"-raltaFenFolder", pro.getPath(), "-raltaFenDestFolder", dest.getPath() });

		Properties patchInfo = new Properties();
		// Besides the listed jar, the zip holds a generated GENERIC/config/patch_info.properties.
		assertEquals(new TreeSet<String>(Arrays.asList("GENERIC/config/patch_info.properties", "GENERIC/lib/a.jar")),
				entries(new File(dest, "fix1.zip"), patchInfo));
		assertEquals("fix1", patchInfo.getProperty("patch_name"));
		// The per-mode staging folder under dest is gone after zipping, so only the zip remains.
		assertFalse(new File(dest, "GENERIC").exists());
	}

	@Test
	public void patchZipCreatorZipsPatchBaseFromWorkingFolder() throws Exception {
		File root = tmp.getRoot();
		write(new File(root, "updates/patch_base/patch/GENERIC/htdocs/spr/x.js"), "x");
		// it works on updates/patch_base under the folder it is started in, as its users start it
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Starts the running test's own java binary and classpath, with the temporary root as
		// working folder and both output streams in out.txt. The later checks tie fix2 to
		// patch_name, any to the compatible version and fix2zip to the zip's name.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), PatchZipCreator.class.getName(),
				"fix2", "any", "fix2zip").directory(root).redirectErrorStream(true).redirectOutput(new File(root, "out.txt")).start();
		// waitFor returns false if the process is still running after 60 seconds, so a hang fails
		// the test instead of blocking it.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// The process output is the failure message, so a non-zero exit shows what it printed.
		assertEquals(read(new File(root, "out.txt")), 0, process.exitValue());

		Properties patchInfo = new Properties();
		assertEquals(new TreeSet<String>(Arrays.asList("GENERIC/config/patch_info.properties", "GENERIC/htdocs/spr/x.js")),
				entries(new File(root, "updates/patch_base/fix2zip.zip"), patchInfo));
		// A TreeMap sorts the keys, so the string is fixed; the "any" argument is stored as Any.
		assertEquals("{compatible_sahi_version=Any, patch_name=fix2}", new TreeMap<Object, Object>(patchInfo).toString());
	}
}
