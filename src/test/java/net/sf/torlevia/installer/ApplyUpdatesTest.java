/*
 * Applies an update to a temp install with ApplyUpdates, then rolls it back from the backup the
 * update made. All settings go in through system properties, which run sets and clearProperties
 * removes after each test. The update replaces a file and adds one, and the rollback restores the
 * first and deletes the second.
 */
package net.sf.torlevia.installer;

import static net.sf.torlevia.installer.PostInstallTest.read;
import static net.sf.torlevia.installer.PostInstallTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplyUpdatesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every property that run sets; each must be cleared after a test so that no later test in the
	 * same JVM inherits it.
	 */
	private static final String[] KEYS = { "sahiDir", "userdataDir", "updatesDir", "backupDir", "availableModes", "rollback" };

	@After
	public void clearProperties() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	/**
	 * userdata is always taken as sahi/userdata, and GENERIC is the only mode, so updates are read
	 * from the GENERIC subfolder.
	 */
	private static void run(File sahi, File updates, File backup, boolean rollback) {
		System.setProperty("sahiDir", sahi.getPath());
		System.setProperty("userdataDir", new File(sahi, "userdata").getPath());
		System.setProperty("updatesDir", updates.getPath());
		System.setProperty("backupDir", backup.getPath());
		System.setProperty("availableModes", "GENERIC");
		System.setProperty("rollback", "" + rollback);
		// no stopSahiURL: there is no server to stop, and the stop request's failure is ignored
		ApplyUpdates.main(new String[0]);
	}

	@Test
	public void appliesUpdateWithBackupAndRollsItBack() throws Exception {
		File sahi = tmp.newFolder("sahi");
		write(new File(sahi, "config/version.txt"), "Torlevia\n10.0.0\n");
		write(new File(sahi, "config/a.txt"), "old");
		new File(sahi, "userdata").mkdir();
		File updates = tmp.newFolder("updates");
		write(new File(updates, "GENERIC/config/a.txt"), "new");
		write(new File(updates, "GENERIC/lib/added.txt"), "added");
		// The backup goes under the version from version.txt, 10.0.0, in sahi/backup/pro.
		File backup = new File(sahi, "backup/pro/10.0.0");

		run(sahi, updates, backup, false);

		assertEquals("new", read(new File(sahi, "config/a.txt")));
		assertEquals("added", read(new File(sahi, "lib/added.txt")));
		assertEquals("old", read(new File(backup, "GENERIC/config/a.txt")));
		// The added file is listed under filesToDelete, which the rollback needs in order to
		// remove it.
		assertEquals("filesToDelete=lib/added.txt", read(new File(backup, "GENERIC/updates_info.txt")));
		assertTrue(new File(sahi, "backup/flowcharts_bkp/10.0.0").isDirectory());
		// After the update is applied its updates folder no longer exists.
		assertFalse(updates.exists());

		// For rollback the backup acts as the updates folder, and its GENERIC folder holds the old
		// a.txt.
		run(sahi, backup, backup, true);

		assertEquals("old", read(new File(sahi, "config/a.txt")));
		assertFalse(new File(sahi, "lib/added.txt").exists());
	}
}
