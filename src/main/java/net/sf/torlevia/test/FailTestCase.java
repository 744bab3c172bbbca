/*
 * Runs scripts that are expected to fail. Each test passes a script name, the expected result XML,
 * a start URL and a browser to processFailureScript from the superclass. Suite and distributed-run
 * cases use processFailureSuite and proccessDloadFailureScript instead. Methods whose names start
 * with x instead of test do not follow the naming the other tests use.
 */
package net.sf.torlevia.test;

import net.sf.torlevia.config.Configuration;

public class FailTestCase extends FailedScriptTestCase {

	private static final long serialVersionUID = -7670877324988205897L;
	
	public void xtestSuiteFailsIsTrue() throws Exception {
		// Lists the scripts the suite is expected to contain; processFailureSuite checks them
		// against suiteSummaryPage.xml.
		String [] fileNamesInSuite = {
				"stop_on_error.sah", 
				"log_browser_exception_as_failure.sah", 
				"log_exception_as_failure.sah", 
				"click_null.sah",
				"continue_on_error.sah",
				"set_recovery.sah",
				"syntax_error_line_number.sah",
				"log_exceptions_correctly.sah"};
		processFailureSuite(
			"fail.suite"
			,fileNamesInSuite
			,"suiteSummaryPage.xml"
			, baseURL + "/demo/"
			, browser);

	}

	public void testScriptFailsIfClick_null() throws Exception {
		processFailureScript(
			"click_null.sah"
			,"click_null.xml"
			, baseURL + "/demo/"
			, browser);

	}

	public void testScriptFailsIfStopOnErrorIsTrueContinueOnError()
			throws Exception {
		processFailureScript(
			"stop_on_error_continueOnError.sah"
			,"stop_on_error_continueOnError.xml"
			, baseURL+"/demo/"
			, browser);

	}

	public void testScriptFailsIf_log_browser_exception_as_failureIsTrue()
			throws Exception {
		processFailureScript(
			"log_browser_exception_as_failure.sah"
			,"log_browser_exception_as_failure.xml"
			, baseURL+"/demo/"
			, browser);
	}

	public void testScriptFailsIf_log_exception_as_failureIsTrue()
			throws Exception {
		processFailureScript(
			"log_exception_as_failure.sah"
			,"log_exception_as_failure.xml"
			, baseURL+"/demo/"
			, browser);
	}
	
	public void testScriptFailsIf_set_recovery()
			throws Exception {
		processFailureScript(
			"set_recovery.sah"
			,"set_recovery.xml"
			, baseURL+"/demo/"
			, browser);
	}

	
	public void testScriptFailsIf_syntax_error_line_numberIsTrue()
			throws Exception {
		processFailureScript(
			"syntax_error_line_number.sah"
			,"syntax_error_line_number.xml"
			,baseURL+"/demo/"
			,browser);
	}
	
	public void testScriptFailsWith_correct_logs()
	throws Exception {
		processFailureScript(
			"fail_with_correct_logs.sah"
			,"fail_with_correct_logs.xml"
			,baseURL+"/demo/"
			,browser);
	}
	
	public void testScriptFailsWith_error_and_correct_testcase_logs()
	throws Exception {
		// Starts on the training login page instead of the demo root, as several later tests do.
		processFailureScript(
			"correct_logs_on_error.sah"
			,"correct_logs_on_error.xml"
			,baseURL+"/demo/training/login.htm"
			,browser);
	}
	
	public void xtestScriptFailsWith_assert_log_images_fail()
	throws Exception {
		processFailureScript(
			"assert_log_images_fail.sah"
			,"assert_log_images_fail.xml"
			,baseURL+"/demo/training/login.htm"
			,browser);
	}
	
	public void testScriptFailsWith_exceptions_with_correct_logs()
	throws Exception {
		// Uses baseURL itself, without the /demo/ path the earlier tests append.
		processFailureScript(
			"log_exceptions_correctly.sah"
			,"log_exceptions_correctly.xml"
			,baseURL
			,browser);
	}
	
	public void testScriptFailsWith_password_encoder_fail() throws Exception {
		processFailureScript(
			"pass_encoder_fail.sah"
			,"pass_encoder_fail.xml"
			,baseURL
			,browser);

	}

	/**
	 * Places the configured browser fourth and the name chrome_not fifth, with a final count of 5.
	 */
	public void testDloadWrongNoiseBrowser() throws Exception {
		proccessDloadFailureScript(
			 "subject.sah"
			,"noise.sah"
			,baseURL + "/demo/training/login.htm"
			,browser
			,"chrome_not"
			,5);
	}

	/**
	 * Swaps the test above: the _not name now sits fourth and chrome sits fifth.
	 */
	public void testDloadWrongSubjectBrowser() throws Exception {
		proccessDloadFailureScript(
				 "subject.sah"
				,"noise.sah"
				,baseURL + "/demo/training/login.htm"
				,"firefox_not"
				, "chrome"
				,5);
	}
	
	/**
	 * Passes chrome in both browser positions and raises the final count to 16.
	 */
	public void xtestDloadWithWrongBrowserCapacity() throws Exception {
		proccessDloadFailureScript(
				 "subject.sah"
				,"noise.sah"
				,baseURL + "/demo/training/login.htm"
				,"chrome"
				, "chrome"
				,16);
	}
	
	public void testAutoHealDisableApis() throws Exception {
		// With autoheal disabled in Configuration, this test runs nothing and passes.
		if(Configuration.isAutohealEnabled()) {
			processFailureScript(
					"autoHeal_disable_api.sah", 
					"autoHeal_disable_api.xml", 
					baseURL + "/demo/", 
					browser);
		}
	}

	/**
	 * The expected XML is compared against the run's reported status for the script.
	 */
	public void testScriptFailsWithUserAbortedStatus() throws Exception{
		processFailureScript("assert_intermediate_status.sah",
		"assert_intermediate_status.xml",baseURL + "/demo/training/login.htm",browser);
	}
	
	public void testScriptFailsInAsserEqualsElement() throws Exception{
		processFailureScript("assert_equal_elements_fail.sah",
		"assert_equal_elements_fail.xml",baseURL + "/demo/positionalApiTest.htm",browser);
	}
	/**
	 * Starts on the training login page and checks the per-testcase status info in the result.
	 */
	public void testTestCasesInfoStatus() throws Exception{
		processFailureScript("testcasesInfoStatus.sah",
		"testcasesInfoStatus.xml",baseURL + "/demo/training/login.htm",browser);
	}


}
