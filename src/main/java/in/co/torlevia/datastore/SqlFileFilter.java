package in.co.torlevia.datastore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Gathers the report and metadata table scripts into the caller's list during a directory listing.
 * The prefix check is case-sensitive.
 */
class SqlFileFilter implements FileFilter {
	final ArrayList sqlFiles;
	final SahiDbUpgraderTest owner;

	SqlFileFilter(SahiDbUpgraderTest owner, ArrayList sqlFiles) {
		this.owner = owner;
		this.sqlFiles = sqlFiles;
	}

	// Collects matching sql files into the list; always rejects so the listing itself stays empty.
	@Override
	public boolean accept(File pathname) {
		if (pathname.getName().startsWith("create_report_tables_")
				|| (pathname.getName().startsWith("create_metadata_tables_"))) {
			sqlFiles.add(pathname);
		}

		return false;
	}
}
