package net.sf.torlevia.test;

import org.junit.BeforeClass;

import net.sf.torlevia.ReportDatabases;

/** The failing-script checks on a MariaDB reports database (db.type mysql). */
public class FailTestCaseMySQLTest extends FailedScriptChecksTest {
	@BeforeClass
	public static void database() throws Exception {
		settings = ReportDatabases.mysql("torlevia_checks");
	}

	@Override
	Class<FailTestCaseMySQL> checks() {
		return FailTestCaseMySQL.class;
	}
}
