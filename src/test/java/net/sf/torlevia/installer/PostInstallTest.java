/*
 * Runs PostInstall on a template and a userdata folder. It expects userdata to be backed up whole
 * into a timestamped sibling folder and config/db to be removed. Missing template files are copied
 * in, while the user's own files stay as they were. write and read are also used by
 * ApplyUpdatesTest.
 */
package net.sf.torlevia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostInstallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent folders first, then writes UTF-8 text, replacing any earlier content.
	 */
	static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the whole file as UTF-8.
	 */
	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void backsUpUserdataThenCopiesMissingTemplates() throws Exception {
		File template = tmp.newFolder("userdata_template");
		File userdata = tmp.newFolder("userdata");
		write(new File(template, "config/userdata.properties"), "template=1");
		write(new File(template, "config/new_file.txt"), "new");
		write(new File(template, "scripts/global_include.sah"), "// include");
		write(new File(userdata, "config/userdata.properties"), "user=1");
		write(new File(userdata, "config/db/old.sql"), "old");
		write(new File(userdata, "scripts/my.sah"), "mine");

		PostInstall.main(new String[] { template.getPath(), userdata.getPath() });

		// The backup is a sibling of userdata, named userdata_ and then groups of 2, 2 and 4
		// digits and of 2, 2 and 2 digits; exactly one such folder may exist.
		File[] backups = tmp.getRoot().listFiles((dir, name) -> name.matches("userdata_\\d{2}-\\d{2}-\\d{4}_\\d{2}-\\d{2}-\\d{2}"));
		assertEquals(1, backups.length);
		assertEquals("mine", read(new File(backups[0], "scripts/my.sah")));
		assertEquals("user=1", read(new File(backups[0], "config/userdata.properties")));
		assertEquals("old", read(new File(backups[0], "config/db/old.sql")));
		// config/db is gone from userdata, while the backup above still holds old.sql.
		assertFalse(new File(userdata, "config/db").exists());
		// templates fill what is missing and keep the user's own files
		assertEquals("new", read(new File(userdata, "config/new_file.txt")));
		// A file the user already has is not overwritten by its template.
		assertEquals("user=1", read(new File(userdata, "config/userdata.properties")));
		assertEquals("// include", read(new File(userdata, "scripts/global_include.sah")));
		assertEquals("mine", read(new File(userdata, "scripts/my.sah")));
	}
}
