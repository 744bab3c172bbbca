/*
 * Supplies PostgreSQL settings through the static settings field that the shared report database
 * test reads.
 */
package in.co.torlevia.datastore;

import org.junit.BeforeClass;

import net.sf.torlevia.ReportDatabases;

/** The reports database in PostgreSQL. */
public class PostgresqlReportsTest extends ReportDatabaseTest {
	@BeforeClass
	public static void database() throws Exception {
		settings = ReportDatabases.postgresql("torlevia_reports");
	}
}
