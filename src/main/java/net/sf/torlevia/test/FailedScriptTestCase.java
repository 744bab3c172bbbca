/*
 * Runs browser scripts and suites that are meant to fail, then checks what they produced. A script
 * or suite is executed through TestRunner under a timestamped user-defined id, and its report is
 * looked up in ReportDB by that id and rebuilt as XML by ReportHelper. That XML is compared node
 * by node against a reference file that can hold $-placeholders and re: regular expressions.
 * Mismatches are gathered in the shared failureList, cleared before each comparison, and reported
 * in one fail() call with both XML texts; the distributed variant only asserts that DLoadRunner
 * returns FAILURE.
 */
package net.sf.torlevia.test;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;
import in.co.torlevia.distributed.DLoadRunner;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.report.ReportHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FailedScriptTestCase extends TestCase {

    private static final long serialVersionUID = 8622756520634948790L;
    protected String baseURL;
    protected String browser;
    /**
     * Field initializers run in declaration order at construction, so Configuration.init has
     * already run through initConfiguration when ReportDB.getInstance is called on the next line.
     * It runs again for every test instance JUnit creates.
     */
    private final String userDataDirectory = initConfiguration();
    private final ReportDB reportDB = ReportDB.getInstance();

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Read before each test; browser defaults to chrome and baseURL to a fixed host when these
        // system properties are absent.
        browser = System.getProperty("browser", "chrome");
        baseURL = System.getProperty("baseurl","http://build");
    }

    /**
     * Holds the mismatch messages that compareXml and compareElement append during one comparison;
     * because it lives on the instance, initFailureList must clear it before each comparison,
     * which both validate methods do.
     */
    ArrayList<String> failureList = new ArrayList<>();

    public void processFailureScript(String scriptName, String referenceXml, String startURL, String browser) throws Exception {
        String refXMLWithWhiteSpace = getOriginalReferenceXML(referenceXml, userDataDirectory);
        validateFailureScript(scriptName, startURL, browser, userDataDirectory, refXMLWithWhiteSpace);
    }

    /**
     * Passes the userdata directory fixed at construction; unlike processFailureScript, no
     * reference XML is involved.
     */
    public void proccessDloadFailureScript(String subjectScriptName, String noiseScriptName, String startURL, String subjectBrowser, String noiseBrowser, int noiseMaxCapacity) throws Exception {
        validateDloadFailureScript(subjectScriptName, noiseScriptName, startURL, userDataDirectory, subjectBrowser, noiseBrowser, noiseMaxCapacity);
    }

    /**
     * Checks only the overall status. It builds a SuiteInfo whose map carries
     * max=noiseMaxCapacity, min=1, incrementBy=2, interval=5 and the noise browser and path, adds
     * the subject suite under sahitests/load, runs it with DLoadRunner and asserts the returned
     * status.
     */
    protected void validateDloadFailureScript(String subjectScriptName, String noiseScriptName, String startURL,
                                              String userDataDirectory, String subjectBrowser, String noiseBrowser, int noiseMaxCapacity) throws Exception {

        long timestamp = (new Date()).getTime();
        String userId = "Failing_script_";
        String userDefinedId = "Failing_script_" + timestamp;
        String noiseSuitePath = "sahitests/load/" + noiseScriptName;
        String subjectSuitePath = "sahitests/load/" + subjectScriptName;
        String subjectBrowserType = subjectBrowser;
        String noiseBrowserType = noiseBrowser;
        String host = "localhost";
        String port = "" + Configuration.getPort();


        String base = startURL;


        Map<String, String> map = new HashMap<String, String>();
        map.put("max", String.valueOf(noiseMaxCapacity));
        map.put("min", "1");
        map.put("incrementBy", "2");
        map.put("interval", "5");
        map.put("noiseBrowserType", noiseBrowserType);
        map.put("noisePath", noiseSuitePath);

        String threads = "1";
        SuiteInfo suiteInfo = new SuiteInfo(map);
        suiteInfo.setBrowserType(subjectBrowserType);
        suiteInfo.setSubjectRepeatCount("3");
        suiteInfo.setLogsInfo("html");
        suiteInfo.setBaseURL(base);
        suiteInfo.setNodes("localhost:9999");
        // The pattern matches any path containing svn or copied anywhere in it.
        suiteInfo.setIgnorePattern(".*(svn|copied).*");
        suiteInfo.setSuitePath(subjectSuitePath);
        suiteInfo.setBaseURL(base);
        suiteInfo.setThreads(threads);
        suiteInfo.setHost("localhost");
        suiteInfo.setPort(port);
        suiteInfo.setScriptsPathMaster("scripts");
        suiteInfo.setUserDefinedId(userDefinedId);


        DLoadRunner dloadRunner = new DLoadRunner(suiteInfo);
        String status = dloadRunner.execute();

        // No report is read or compared here; any status other than FAILURE fails the test.
        assertEquals("FAILURE", status);
    }


    /**
     * Runs one script from scripts/internal/shouldfail with TestRunner, then compares the script
     * summary XML of its report against the reference text. Placeholders in the reference are
     * filled from vars; children of summary, step and suiteInfo are matched by tag name, and all
     * other children by position.
     */
    protected void validateFailureScript(String scriptName, String startURL, String browser, String userDataDirectory, String refXMLWithWhiteSpace) throws ParserConfigurationException, SAXException, IOException, UnsupportedEncodingException, Exception {
        long timestamp = (new Date()).getTime();
        String userId = "Failing_script_";   
        // The timestamp makes the id differ between runs, which is what lets the SUITEREPORTS
        // query below find this run's report rather than an earlier one.
        String userDefinedId = "Failing_script_" + timestamp;
        String suitePath = "scripts/internal/shouldfail/" + scriptName;
        String browserType = browser;
        String host = "localhost";
        String port = "" + Configuration.getPort();


        String base = startURL;

        String suiteNameWithExtension = suitePath.substring(suitePath.lastIndexOf("/") + 1);
        // Example: scriptName pass_encoder_fail.sah gives suiteNameWithExtension
        // pass_encoder_fail.sah and suiteNameWithoutExtension pass_encoder_fail. A name without
        // .sah makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        String suiteNameWithoutExtension = suiteNameWithExtension.substring(0, suiteNameWithExtension.indexOf(".sah"));
        // Backslashes become forward slashes, so the value substituted for $suiteFullPath has the
        // same form on every platform.
        String suiteFullPath = Utils.concatPaths(userDataDirectory, suitePath).replace("\\","/");
        String threads = "1";
        SuiteInfo suiteInfo = new SuiteInfo();
        suiteInfo.setSuitePath(suitePath);
        suiteInfo.setBrowserType(browserType);
        suiteInfo.setBaseURL(base);
        suiteInfo.setThreads(threads);
        suiteInfo.setHost("localhost");
        suiteInfo.setPort(port);
        suiteInfo.setOrigScriptsPath(userDataDirectory);
        suiteInfo.setUserDefinedId(userDefinedId);
        TestRunner testRunner = new TestRunner(suiteInfo);
        String status = testRunner.execute();

        // Each key is replaced literally wherever it appears in reference text; the status
        // returned by TestRunner is not asserted directly but exposed as $status for the reference
        // to check.
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("$suiteNameWithExtension", suiteNameWithExtension);
        vars.put("$suiteNameWithoutExtension", suiteNameWithoutExtension);
        vars.put("$suiteFullPath", suiteFullPath);
        vars.put("$browserType", browserType);
        vars.put("$host", "localhost");
        vars.put("$port", port);
        vars.put("$status", status);
        vars.put("$base", base);
        vars.put("$suitePath", suitePath);
        vars.put("$threads", threads);
        vars.put("$userId", "Failing_script_");


        DocumentBuilder refParser = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // Whitespace between tags is removed so the reference DOM has no whitespace text nodes;
        // compareXml casts child nodes to Element and compares child counts, so such nodes would
        // throw or skew the counts. The generated XML is parsed without this step.
        String refXml = refXMLWithWhiteSpace.replaceAll(">\\s*<", "><");
        Document refDocument = refParser.parse(new ByteArrayInputStream(refXml.getBytes("UTF-8")));

        Element refRoot = refDocument.getDocumentElement();


        // The report is found only through the user-defined id set on suiteInfo above; the script
        // report is then looked up by the suite report id found here.
        String suiteReportId = reportDB.selectSingleValue("select SUITEREPORTID from SUITEREPORTS where USERDEFINEDID=" + SQLUtils.sqlString(userDefinedId));
        String scriptReportId = reportDB.selectSingleValue("select SCRIPTREPORTID from SCRIPTREPORTS where SUITEREPORTID in ('" + suiteReportId + "') order by scriptName, suiteReportId asc");
        String generatedXml = ReportHelper.buildScriptSummaryPageXML(scriptReportId);

        DocumentBuilder parser;

        parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = parser.parse(new ByteArrayInputStream(generatedXml.getBytes("UTF-8")));
        Element root = document.getDocumentElement();

        initFailureList();

        // For children of elements with these tag names, the generated counterpart is found by tag
        // name instead of position. For example, reference <summary><a/><b/></summary> still
        // matches generated <summary><b/><a/></summary>.
        ArrayList<String> elementsWithoutOrder = new ArrayList<String>();
        elementsWithoutOrder.add("summary");
        elementsWithoutOrder.add("step");
        elementsWithoutOrder.add("suiteInfo");

        compareXml(refRoot, root, vars, elementsWithoutOrder);

        // All collected messages go into a single fail() call together with both full XML texts,
        // so one run shows every difference at once.
        if (failureList.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < failureList.size(); i++) {
                sb.append(failureList.get(i));
            }

            sb.append("\n\nGENERATED XML:\n" + generatedXml);
            sb.append("\n\nREFERENCE XML:\n" + refXMLWithWhiteSpace);

            fail(sb.toString());
        }
    }


    /**
     * Returns the reference file from scripts/internal/shouldfail under the userdata directory as
     * raw text, whitespace included; callers strip the whitespace between tags themselves before
     * parsing.
     */
    protected String getOriginalReferenceXML(String referenceXml, String userDataDirectory) {
        String refFile = "scripts/internal/shouldfail/" + referenceXml;
        File refFileFullPath = new File(Utils.concatPaths(userDataDirectory, refFile));
        String refXMLWithWhiteSpace = Utils.readFileAsString(refFileFullPath);
        return refXMLWithWhiteSpace;
    }

    /**
     * Initializes Configuration with the base path and its userdata subdirectory and returns the
     * latter; the userDataDirectory field initializer calls it on every construction.
     */
    protected String initConfiguration() {
        String basePath = getBasePath();
        String userDataDirectory = getUserDataDir(basePath);
        Configuration.init(basePath + "", userDataDirectory);
        return userDataDirectory;
    }

    private String getUserDataDir(String basePath) {
        String userDataDirectory = null;
        try {
            // Gives the canonical path with forward slashes; on IOException a message is printed
            // and null is returned.
            userDataDirectory = (new File(basePath, "userdata/")).getCanonicalPath().replace('\\', '/');
        } catch (IOException ioe) {
            System.out.println("Unable to get Sahi userdata path.");
        }
        return userDataDirectory;
    }

    /**
     * The basedir system property, or else the working directory.
     */
    private String getBasePath() {
        String basePath = System.getProperty("basedir");
        if (basePath == null) {
            try {
                basePath = new File(".").getCanonicalPath().replace('\\', '/');
            } catch (IOException ioe) {
                // On failure the message is printed and null is returned.
                System.out.println("Unable to get Sahi base path.");
            }
        }
        return basePath;
    }

    /**
     * Suite counterpart of validateFailureScript: it runs the .suite file, exposes each script
     * name under indexed placeholders, and compares the suite summary XML strictly by position,
     * since no unordered elements are passed to compareXml.
     */
    public void processFailureSuite(String suiteName, String[] filenames, String referenceXml, String startURL, String browser) throws Exception {
        long timestamp = (new Date()).getTime();
        String userId = "Failing_suite_";
        String userDefinedId = "Failing_suite_" + timestamp;
        String suitePath = "scripts/internal/shouldfail/" + suiteName;
        String refFile = "scripts/internal/shouldfail/" + referenceXml;
        String browserType = browser;
        String host = "localhost";
        String port = "" + Configuration.getPort();


        String base = startURL;

        String[] scriptNames = filenames;
        // Sorts the caller's array in place, since scriptNames is the same array object, so
        // placeholder indexes follow natural String order. For example, filenames {b.sah, a.sah}
        // give $scriptName[0] = a.sah and $scriptName[1] = b.sah.
        Arrays.sort(scriptNames);

        String suiteNameWithExtension = suitePath.substring(suitePath.lastIndexOf("/") + 1);
        // suiteName must contain .suite, or indexOf returns -1 and substring throws.
        String suiteNameWithoutExtension = suiteNameWithExtension.substring(0, suiteNameWithExtension.indexOf(".suite"));
        String suiteFullPath = Utils.concatPaths(userDataDirectory, suitePath);

        String threads = "1";
        SuiteInfo suiteInfo = new SuiteInfo();
        suiteInfo.setSuitePath(suitePath);
        suiteInfo.setBrowserType(browserType);
        suiteInfo.setBaseURL(base);
        suiteInfo.setThreads(threads);
        suiteInfo.setHost("localhost");
        suiteInfo.setPort(port);
        suiteInfo.setUserDefinedId(userDefinedId);
        TestRunner testRunner = new TestRunner(suiteInfo);
        String status = testRunner.execute();


        Map<String, String> vars = new HashMap<String, String>();
        vars.put("$suiteNameWithExtension", suiteNameWithExtension);
        vars.put("$suiteNameWithoutExtension", suiteNameWithoutExtension);
        for (int i = 0; i < scriptNames.length; i++) {
            // Every filename must contain .sah, for the same reason.
            String scriptNameWithoutExtension =
                    scriptNames[i].substring(0, scriptNames[i].indexOf(".sah"));
            vars.put("$scriptName[" + i + "]", scriptNames[i]);
            vars.put("$scriptNameWithoutExtension[" + i + "]", scriptNameWithoutExtension);
        }
        vars.put("$suiteFullPath", suiteFullPath);
        vars.put("$browserType", browserType);
        vars.put("$host", "localhost");
        vars.put("$port", port);
        vars.put("$status", status);
        vars.put("$base", base);
        vars.put("$suitePath", suitePath);
        vars.put("$threads", threads);
        vars.put("$userId", "Failing_suite_");



        File refFileFullPath = new File(Utils.concatPaths(userDataDirectory, refFile));
        DocumentBuilder refParser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        String refXMLWithWhiteSpace = Utils.readFileAsString(refFileFullPath);

        String refXml = refXMLWithWhiteSpace.replaceAll(">\\s*<", "><");
        Document refDocument = refParser.parse(new ByteArrayInputStream(refXml.getBytes("UTF-8")));

        Element refRoot = refDocument.getDocumentElement();




        // The suite report is looked up by this run's user-defined id, and its summary XML is
        // built directly from that report id.
        String suiteReportId = reportDB.selectSingleValue("select SUITEREPORTID from SUITEREPORTS where USERDEFINEDID=" + SQLUtils.sqlString(userDefinedId));
        String generatedSuiteXml = ReportHelper.buildSuiteSummaryPageXML(suiteReportId);

        DocumentBuilder parser;

        parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = parser.parse(new ByteArrayInputStream(generatedSuiteXml.getBytes("UTF-8")));
        Element root = document.getDocumentElement();
        initFailureList();
        compareXml(refRoot, root, vars);


        if (failureList.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < failureList.size(); i++) {
                sb.append(failureList.get(i));
            }

            sb.append("\n\nGENERATED XML:\n" + generatedSuiteXml);
            sb.append("\n\nREFERENCE XML:\n" + refXMLWithWhiteSpace);

            fail(sb.toString());
        }
    }


    private void initFailureList() {
        failureList.clear();
    }

    private void compareXml(Element refRoot, Element root, Map<String, String> vars) {
        compareXml(refRoot, root, vars, null);
    }

    /**
     * Walks the reference tree and the generated tree together. A tag name mismatch, including a
     * null on either side, is recorded but does not stop the walk, and a null ends that branch. A
     * reference element with more than one child node is descended into child by child. One with
     * zero or one child node goes to compareElement, so <a><b>x</b></a> is compared as the text x
     * rather than as a nested element.
     */
    private void compareXml(Element refRoot, Element root, Map<String, String> vars, ArrayList<String> elementsWithoutOrder) {

        if (!areEqual(refRoot, root)) {
            failureList.add("Expected tag name at ref xml: " + getTagName(refRoot) + "\tActual: " + getTagName(root) + "\n");
        }
        if (refRoot == null || root == null) return;
        if (refRoot.getChildNodes().getLength() > 1) {
            for (int i = 0; i < refRoot.getChildNodes().getLength(); i++) {
                // This check sits inside the loop, so a count difference is recorded once per
                // reference child: three reference children against two generated ones add three
                // identical messages.
                if(refRoot.getChildNodes().getLength() != root.getChildNodes().getLength()) {
                    failureList.add("Expected length of the child nodes of the element " + getTagName(refRoot) + " at ref xml: " + refRoot.getChildNodes().getLength() + "\tActual: " + root.getChildNodes().getLength() + "\n");
                }
                // The cast assumes every child is an element; a reference that mixes text with
                // several elements would throw ClassCastException here.
                Element refItem = (Element) refRoot.getChildNodes().item(i);

                String refTagName = getTagName(refItem);
                // This is the parent's tag, so the lookup by name applies to the children of
                // summary, step or suiteInfo, not to those elements themselves.
                String rootTagName = getTagName(refRoot);
                if(rootTagName!=null && elementsWithoutOrder != null && elementsWithoutOrder.contains(rootTagName)) {
                    // getElementsByTagName searches all descendants in document order, so the
                    // first element with that tag is used. When none exists, item(0) is null and
                    // the recursive call records a mismatch with Actual: null.
                    compareXml(refItem, (Element) root.getElementsByTagName(refTagName).item(0), vars, elementsWithoutOrder);
                }
                else {
                    // Positional match; if the generated element has fewer children, item(i)
                    // returns null and the mismatch is recorded the same way.
                    compareXml(refItem, (Element) root.getChildNodes().item(i), vars, elementsWithoutOrder);
                }
            }
        } else compareElement(refRoot, root, vars);
    }

    private String getTagName(Element element) {
        if(element==null) return null;
        return element.getTagName();
    }

    /**
     * Returns false when either side is null, so a missing element produces a tag name message.
     */
    private boolean areEqual(Element refRoot, Element root) {
        if(refRoot != null && root != null) {
            return getTagName(refRoot).equals(getTagName(root));
        }
        else return false;
    }

    /**
     * Placeholders are substituted only in the reference text. A reference starting with re:
     * becomes a regular expression that must match the whole generated text after both are trimmed
     * and their line breaks turned into spaces. Any other reference must equal the generated text
     * exactly, with no trimming.
     */
    private void compareElement(Element refParent, Element parent, Map<String, String> vars) {
        String refText = refParent.getTextContent();
        String genText = parent.getTextContent();

        // Substitution happens before the re: check, so substituted values become part of the
        // regular expression; a dot in $base, for example, matches any character.
        if (refText.contains("$")) {
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                refText = refText.replace(key, value);
            }
        }

        final String regexIdentifier = "re:";
        if (refText.startsWith(regexIdentifier)) {
            // Because startsWith held, indexOf returns 0, and this drops exactly the three prefix
            // characters.
            refText = refText.substring(refText.indexOf(regexIdentifier) + regexIdentifier.length());
            String genTextNoNewLines = removeNewLines(genText);
            String refTextNoNewLines = removeNewLines(refText);
            if (!genTextNoNewLines.matches(refTextNoNewLines)) {
                failureList.add("Expected regexp at ref xml: " + refTextNoNewLines + "\tActual: " + genTextNoNewLines + "\n");
            }
        } else {
            if (!refText.equals(genText)) {
                failureList.add("Expected at ref xml: >" + refText + "<\nActual: >" + genText + "<\n");
            }
        }

    }

    /**
     * CRLF is replaced before lone CR and LF, so a Windows line break becomes one space: a, CRLF,
     * b gives "a b", not a with two spaces before b.
     */
    private String removeNewLines(String genText) {
        return genText.trim()
                .replace("\r\n", " ")
                .replace("\r", " ")
                .replace("\n", " ");
    }

    /**
     * The x prefix keeps JUnit 3 from running this method, since it collects only public methods
     * whose names start with test; it can be run by hand to print what selectSingleValue returns
     * for this query.
     */
    public void xtestSelectSingleValueReturns() throws Exception {
        Configuration.init();
        String value;
        value = reportDB.selectSingleValue("select SCRIPTREPORTID from SCRIPTREPORTS order by SCRIPTNAME");

        System.out.println(value);
    }
}
