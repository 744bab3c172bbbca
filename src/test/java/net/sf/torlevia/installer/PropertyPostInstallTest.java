/*
 * Runs the installer's property editors on a temporary properties file and compares the whole file
 * text afterwards. Each test writes the file through file(), calls an editor's main with
 * positional arguments, and reads the result back with the read helper shared from
 * PostInstallTest. Together the tests pin down five behaviours: replacing a value in place,
 * keeping it when overwrite is false, appending a missing key under a comment, removing a key with
 * its comment, and filling the __SPACE__ and __UUID__ placeholders.
 */
package net.sf.torlevia.installer;

import static net.sf.torlevia.installer.PostInstallTest.read;
import static net.sf.torlevia.installer.PostInstallTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installer's property editors: args filepath key value [comment] [overwrite] [remove]. */
public class PropertyPostInstallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A comment line sits directly above the key the tests edit, and an unrelated key follows it
	 * that must survive every edit.
	 */
	private static final String SAP_FILE = "# SAP logon\nsahi.sap.saplogon.execpath=old\nother=1\n";

	/**
	 * Each call writes the same file name in this test's own temporary root, so every test starts
	 * from its own file.
	 */
	private File file(String content) throws Exception {
		File file = new File(tmp.getRoot(), "userdata.properties");
		write(file, content);
		return file;
	}

	@Test
	public void sapReplacesExistingKeyEscapingBackslashesAndKeepsOtherLines() throws Exception {
		File file = file(SAP_FILE);
		SAPPostInstall.main(new String[] { file.getPath(), "sahi.sap.saplogon.execpath", "C:\\SAP\\saplogon.exe" });
		// Each single backslash in the argument is doubled in the file, because a properties
		// loader reads a lone backslash as an escape: C:\SAP is stored as C:\\SAP.
		assertEquals("# SAP logon\nsahi.sap.saplogon.execpath=C:\\\\SAP\\\\saplogon.exe\nother=1\n", read(file));
	}

	@Test
	public void overwriteFalseKeepsExistingValue() throws Exception {
		File file = file(SAP_FILE);
		// The fourth argument fills the comment slot so that the fifth can be the overwrite flag;
		// with false, the file must come back unchanged.
		SAPPostInstall.main(new String[] { file.getPath(), "sahi.sap.saplogon.execpath", "new", "__SPACE__", "false" });
		assertEquals(SAP_FILE, read(file));
	}

	@Test
	public void imageIdentificationAppendsMissingKeyWithComment() throws Exception {
		File file = file("a=1\n");
		ImageIdentificationPostInstall.main(new String[] { file.getPath(), "image.identification.enabled", "true", "Image identification" });
		// The comment argument becomes a "# " line right above the appended key, at the end of the
		// file.
		assertEquals("a=1\n# Image identification\nimage.identification.enabled=true\n", read(file));
	}

	@Test
	public void removeDropsKeyAndItsComment() throws Exception {
		File file = file(SAP_FILE);
		// With the remove flag true, the key line and the matching comment line above it both go,
		// leaving only other=1.
		SAPPostInstall.main(new String[] { file.getPath(), "sahi.sap.saplogon.execpath", "x", "SAP logon", "true", "true" });
		assertEquals("other=1\n", read(file));
	}

	@Test
	public void mobileFillsUuidIntoBundleIdExport() throws Exception {
		File file = file("export PATH=/bin\n");
		// __SPACE__ in the key becomes a real space, giving a shell export line, and __UUID__
		// becomes a 36-character id, which is why a regex is used rather than equality.
		MobilePostInstall.main(new String[] { file.getPath(), "export__SPACE__PRODUCT_BUNDLE_ID", "com.example.__UUID__" });
		String content = read(file);
		assertTrue(content, content.matches("export PATH=/bin\nexport PRODUCT_BUNDLE_ID=com\\.example\\.[0-9a-f-]{36}\n"));
	}
}
