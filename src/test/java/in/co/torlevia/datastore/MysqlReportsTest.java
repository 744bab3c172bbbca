package in.co.torlevia.datastore;

import org.junit.BeforeClass;

import net.sf.torlevia.ReportDatabases;

/** The reports database in MariaDB, as db.type mysql. */
public class MysqlReportsTest extends ReportDatabaseTest {
	@BeforeClass
	public static void database() throws Exception {
		settings = ReportDatabases.mysql("torlevia_reports");
	}
}
