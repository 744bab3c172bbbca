package net.sf.torlevia.test;

/** The failing-script checks on the H2 reports database. */
public class FailTestCaseH2Test extends FailedScriptChecksTest {
	@Override
	Class<FailTestCaseH2> checks() {
		return FailTestCaseH2.class;
	}
}
