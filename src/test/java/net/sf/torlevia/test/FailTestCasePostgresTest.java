/*
 * Runs the shared failing-script checks against a PostgreSQL reports database, whose settings are
 * stored before the inherited test starts the server.
 */
package net.sf.torlevia.test;

import org.junit.BeforeClass;

import net.sf.torlevia.ReportDatabases;

/** The failing-script checks on a PostgreSQL reports database. */
public class FailTestCasePostgresTest extends FailedScriptChecksTest {
	@BeforeClass
	public static void database() throws Exception {
		settings = ReportDatabases.postgresql("torlevia_checks");
	}

	@Override
	Class<FailTestCasePostgres> checks() {
		return FailTestCasePostgres.class;
	}
}
