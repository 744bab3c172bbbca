/*
 * Runs scripts that are expected to fail and checks their reports against reference XML files,
 * after rewriting each reference so that empty SCREENSHOT, FAILUREMESSAGE, STEPMESSAGE, SCRIPTARGS
 * and DEBUGINFORMATION elements carry the text null. Each test method calls the overridden
 * processFailureScript with a script name, its reference file, a start URL built from baseURL, and
 * the browser. The override reads and rewrites the reference, then hands it to
 * validateFailureScript.
 */
package net.sf.torlevia.test;

import net.sf.torlevia.config.Configuration;

public class FailTestCaseOracle extends FailTestCase {

    @Override
    public void processFailureScript(String scriptName, String referenceXml, String startURL, String browser) throws Exception {
        String userDataDirectory = initConfiguration();
        String refXMLWithWhiteSpace = getOriginalReferenceXML(referenceXml, userDataDirectory);
        // replaceAll takes a regex, but these tag strings contain no metacharacters, so only exact
        // empty pairs are rewritten; an element holding whitespace, such as <SCREENSHOT>
        // </SCREENSHOT>, is left as it is.
        String refXMLWithWhiteSpace1 = refXMLWithWhiteSpace.replaceAll("<SCREENSHOT></SCREENSHOT>", "<SCREENSHOT>null</SCREENSHOT>")
                .replaceAll("<FAILUREMESSAGE></FAILUREMESSAGE>", "<FAILUREMESSAGE>null</FAILUREMESSAGE>")
                .replaceAll("<STEPMESSAGE></STEPMESSAGE>", "<STEPMESSAGE>null</STEPMESSAGE>")
                .replaceAll("<SCRIPTARGS></SCRIPTARGS>", "<SCRIPTARGS>null</SCRIPTARGS>")
                .replaceAll( "<DEBUGINFORMATION></DEBUGINFORMATION>", "<DEBUGINFORMATION>null</DEBUGINFORMATION>");

        validateFailureScript(scriptName, startURL, browser, userDataDirectory, refXMLWithWhiteSpace1);
    }

    public void testScriptFailsIfStopOnErrorIsTrueContinueOnError() throws Exception {
        processFailureScript("stop_on_error_continueOnError.sah", "stop_on_error_continueOnError_oracle.xml", baseURL + "/demo/", browser);
    }

    public void testScriptFailsWith_password_encoder_fail() throws Exception {
        processFailureScript("pass_encoder_fail.sah", "pass_encoder_fail_oracle.xml", baseURL, browser);
    }

    public void testAutoHealDisableApis() throws Exception {
        // When autoheal is disabled in Configuration, the test returns at once and passes without
        // running the script.
        if (!Configuration.isAutohealEnabled()) {
            return;
        }
        processFailureScript("autoHeal_disable_api.sah", "autoHeal_disable_api_oracle.xml", baseURL + "/demo/", browser);
    }
    public void testScriptFailsInAsserEqualsElement() throws Exception {
        processFailureScript("assert_equal_elements_fail.sah", "assert_equal_elements_fail_oracle.xml", baseURL + "/demo/positionalApiTest.htm", browser);
    }

}
