package in.co.torlevia.datastore;

import java.io.File;
import java.util.ArrayList;

import junit.framework.TestCase;

/** Each shipped table script (config/db) parses into statements, all of them for a new database. */
public class SahiDbUpgraderTest extends TestCase {
	public void testShippedScriptsGiveEveryStatement() {
		ArrayList sqlFiles = new ArrayList();
		new File("config/db").listFiles(new SqlFileFilter(this, sqlFiles));
		assertFalse(sqlFiles.isEmpty());
		for (Object file : sqlFiles) {
			ArrayList<String> all = SahiDbUpgrader.getSqlQueries(((File) file).getPath(), 0, "");
			assertFalse(all.isEmpty());
			assertEquals(all.subList(1, all.size()), SahiDbUpgrader.getSqlQueries(((File) file).getPath(), 1, ""));
		}
	}
}
