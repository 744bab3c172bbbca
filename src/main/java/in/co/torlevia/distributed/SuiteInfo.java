/*
 * Holds the settings for one suite run in the string map inherited from SuiteInfoBase, and turns
 * them into typed values. Flags stored as "true" strings become booleans, and numeric strings
 * become ints, some falling back to Configuration defaults. The suite name and title come from the
 * suite path: a matching URL query parameter if there is one, otherwise the last path segment,
 * with a LOAD_ prefix for load runs. Report types are parsed from the comma-separated logsInfo
 * string on the first getReportTypes call and then cached, so reports must be added before that
 * call. formFailedSuitePath chains the static extension helpers at the end of the class to name
 * the suite that reruns failed scripts.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.report.ReportType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class SuiteInfo extends SuiteInfoBase {

    /**
     * Built over the map this instance holds when constructed; the Map constructor assigns its map
     * first, so both read the same entries.
     */
    private NoiseInfo noiseInfo;
    /**
     * Filled on the first getReportTypes call and reused afterwards, so later changes to logsInfo
     * do not show up here.
     */
    private ArrayList<ReportType> reportTypes;
    private int count = 0;
    /**
     * Returned as is by getChildSuites, so callers share this list.
     */
    private List<SuiteInfo> children = new ArrayList<SuiteInfo>();
    private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.SuiteInfo");

    private boolean done = false;

    private String suiteTitle;
    /**
     * Null means not yet computed; isFlowchartsSuite fills it from the suite path once.
     */
    private Boolean isFlowchartsSuite;

    public boolean isDone() {
        return done;
    }

    public void done(boolean done) {
        this.done = done;
    }

    // Falls back to the executable name taken from the browser path.
    @Override
    public String browserProcessName() {
        // When no process name is stored, it is guessed from the executable at the end of the
        // browser path.
        String browserProcessName = super.browserProcessName();
        if (browserProcessName == null)
            browserProcessName = guessBrowserProcessName(browserPath());
        return browserProcessName;
    }

    /**
     * Converts backslashes to slashes and keeps the text after the last slash, e.g.
     * "C:\Apps\chrome.exe" gives "chrome.exe"; a path with no slash gives "" rather than the whole
     * path.
     */
    private static String guessBrowserProcessName(String browserPath) {
        browserPath = browserPath.replace('\\', '/');
        int lastIx = browserPath.lastIndexOf('/');
        String executable = "";
        if (lastIx >= 0)
            executable = browserPath.substring(lastIx + 1);
        return executable;
    }

    public SuiteInfo(String suitePath, String baseURL, String browserType) {
        // Runs the no-arg constructor first, so the id and noise info exist before the setters
        // run.
        this();
        setSuitePath(suitePath);
        setBaseURL(baseURL);
        setBrowserType(browserType);
        // Must follow setSuitePath, because the name is derived from the path.
        setSuiteName();
    }

    public SuiteInfo(String suitePath, String baseURL, String browserType, String originalSuitePath) {
        this(suitePath, baseURL, browserType);
        setOriginalSuitePath(originalSuitePath);
    }

    public SuiteInfo() {
        noiseInfo = new NoiseInfo(map);
        setSuiteId(Utils.generateId());
    }

    public SuiteInfo(Map<String, String> map) {
        // The given map becomes the backing store itself, so writes through this object reach the
        // caller's map.
        this.map = map;
        noiseInfo = new NoiseInfo(map);

        // Keeps a suite id already present in the map and generates one only when it is absent.
        if (suiteId() == null) {
            setSuiteId(Utils.generateId());
        }
    }

    @Override
    public void setSuiteName(String value) {
        super.setSuiteName(value);
        // When a suite path is set, the value just stored is replaced by the name derived from the
        // path; an explicit name survives only when the path is blank.
        setSuiteName();
    }

    private void setSuiteName() {
        if (Utils.isBlankOrNull(suitePath())) {
            return;
        }
        String suiteName = getSuiteParamFromPath("name");
        super.setSuiteName(suiteName);
    }

    private void setSuiteTitle() {
        if (Utils.isBlankOrNull(suitePath())) {
            return;
        }
        suiteTitle = getSuiteParamFromPath("title");

    }

    public String suiteTitle() {
        if (Utils.isBlankOrNull(suiteTitle))
            setSuiteTitle();
        return suiteTitle;
    }

    private String getSuiteParamFromPath(String param) {
        String suiteName = "";
        boolean isSuiteNameSetFromURL = false;
        if (Utils.isURL(suitePath())) {
            URI uriObj = URI.create(suitePath());
            String query = uriObj.getQuery();
            String[] pairs;

            if ((query != null) && (!"".equals(query))) {
                pairs = query.split("&");
            } else {
                pairs = new String[0];
            }
            for (String pair : pairs) {
                if (pair.contains("=")) {
                    int idx = pair.indexOf("=");
                    String key = pair.substring(0, idx);
                    if (param.equals(key)) {
                        // A key with an empty value, such as "name=", ends the search and leaves
                        // the path-segment fallback below to supply the result.
                        if (pair.length() == idx + 1) {
                            break;
                        }

                        String value = pair.substring(idx + 1);
                        suiteName = value;
                        isSuiteNameSetFromURL = true;
                        break;
                    }
                }
            }
        }

        if (!isSuiteNameSetFromURL) {
            suiteName = Utils.makePathOSIndependent(suitePath());
            int lastIndexOfSlash = suiteName.lastIndexOf("/");
            if (lastIndexOfSlash != -1) {
                suiteName = suiteName.substring(lastIndexOfSlash + 1);
            }
        }

        // The prefix is applied to both the name and the title, e.g. "LOAD_a.suite".
        if (isLoad()) {
            suiteName = "LOAD_" + suiteName;
        }

        return suiteName;
    }

    public boolean isLoad() {
        return "true".equals(isLoadS());
    }

    @Override
    public String suitePath() {
        // Falls back to the map entry "suite" when the base class has no path.
        return (super.suitePath() != null) ? super.suitePath() : map.get("suite");
    }

    @Override
    public String baseURL() {
        // Falls back to the map entry "base".
        return (super.baseURL() != null) ? super.baseURL() : map.get("base");
    }

    public void setGitInfo(String commitId, String repositoryURL, String branchName, String gitScriptPath) {
        setCommitId(commitId);
        setRepositoryURL(repositoryURL);
        setBranchName(branchName);
        // A null script path leaves any earlier value unchanged.
        if (gitScriptPath != null)
            setGitScriptPath(gitScriptPath);
    }

    @SuppressWarnings("unchecked")
    public static SuiteInfo load(Map<String, String> map) {

        // The new instance generates its own id first; putAll then copies the entries in, and the
        // caller's map is not kept.
        SuiteInfo suiteInfo = new SuiteInfo();
        suiteInfo.map.putAll(map);

        // Email settings are processed only when the caller supplies the sendEmail key.
        if (map.containsKey("sendEmail")) {
            setEmailProperties(map, suiteInfo);
        }

        return suiteInfo;
    }

    @SuppressWarnings("unchecked")
    public static void setEmailProperties(Map<String, String> map, SuiteInfo suiteInfo) {
        // The raw sendEmail value is written under isSendEmailS before the isSendEmail check
        // below.
        suiteInfo.map.put("isSendEmailS", map.get("sendEmail"));
        String emailProp = "";
        if (suiteInfo.isSendEmail()) {
            if (map.containsKey("logsInfo")) {
                // Prepends an email report to logsInfo, e.g. "html:default" becomes
                // "email,html:default"; getReportTypes then gives "email" its default directory.
                suiteInfo.map.put("logsInfo", "email," + map.get("logsInfo"));
            } else {
                suiteInfo.map.put("logsInfo", "email");
            }
            // Any failure, such as no emailProperties entry or an unreadable file, is swallowed
            // and leaves emailProp as "".
            try {
                File emailPropFile = new File(map.get("emailProperties"));
                Properties prop = new Properties();
                FileInputStream emailPropStream = new FileInputStream(emailPropFile);
                try {
                    prop.load(emailPropStream);
                } finally {
                    emailPropStream.close();
                }
                // Rejoins the properties as key=value lines separated by CRLF, with no trailing
                // separator; the order follows the Properties enumeration.
                Enumeration<?> e = prop.propertyNames();
                while (e.hasMoreElements()) {
                    String key = e.nextElement().toString();
                    emailProp += key + "=" + prop.getProperty(key) + (e.hasMoreElements() ? "\r\n" : "");
                }
            } catch (Exception e) {
            }
        }
        // Always set, and "" when email is off.
        suiteInfo.setEmailProp(emailProp);
    }

    public void setSingleSessionProperties() {
        // Assigns a child session id only once; repeat calls keep the first id.
        if (isSingleSession() && singleSessionChildSessionId() == null) {
            String sessionId = Utils.stripChildSessionId(suiteId());
            String singleSessionChildSessionId = Utils.addChildSessionId(sessionId);
            setSingleSessionChildSessionId(singleSessionChildSessionId);
        }
    }

    public void addReport(String type, String logDir) {
        String s = logsInfo();
        if (s == null)
            s = "";
        // Appends "type:dir", e.g. "html:default" plus ("junit", "/tmp/j") gives
        // "html:default,junit:/tmp/j".
        s += (s.length() == 0 ? "" : ",") + type + ":" + logDir;
        setLogsInfo(s);
    }

    public void addNode(String host, String port) {
        String s = nodes();
        if (s == null)
            s = "";
        s += (s.length() == 0 ? "" : ",") + host + ":" + port;
        setNodes(s);
    }

    public void addNodes(String nodes) {
        // Each entry is "host" or "host:port", with port defaulting to 9999; blank hosts are
        // skipped, so "a:8080,,b" appends "a:8080,b:9999".
        String[] hostArr = nodes.split(",");
        for (int i = 0; i < hostArr.length; i++) {
            // Reads nodes() again for each entry so that it extends the value set on the previous
            // pass.
            String s = nodes();
            String host = "";
            String Port = "9999";
            String[] hostAndPort = hostArr[i].split(":");
            host = hostAndPort[0];
            if (hostAndPort.length > 1)
                Port = hostAndPort[1];

            if (host.trim().equals(""))
                continue;
            if (s == null)
                s = "";
            s += (s.length() == 0 ? "" : ",") + host + ":" + Port;
            setNodes(s);
        }
    }

    public boolean isDifferentMaster() {
        return "true".equals(isDifferentMasterS());
    }

    public boolean isCSV() {
        // Scenario files ending ".s.csv" also match here; isScenarioCSV separates them.
        return suiteName().endsWith(".csv");
    }

    public boolean isScenarioCSV() {
        return suiteName().endsWith(".s.csv");
    }

    public boolean isSingleSession() {
        return "true".equals(isSingleSessionS());
    }

    public boolean isSendEmail() {
        return "true".equals(isSendEmailS());
    }

    public boolean isSendEmailPeriodically() {
        // Needs both the flag and a non-zero time; an unparsable time counts as 0 and turns this
        // off.
        return ("true".equals(sendEmailPeriodicallyS()) && (getSendEmailPeriodicallyTime() != 0));
    }

    public boolean isSendEmailForSubSuite() {
        return "true".equals(isSendEmailForSubSuiteS());
    }

    public boolean isNonDistributedRun() {
        return "true".equals(isNonDistributedRunS());
    }

    public boolean isFlowchartsSuite() {
        // Computed from the suite path once and cached, so later path changes are not seen.
        if (isFlowchartsSuite == null) {
            String suitePath = suitePath();
            boolean isFlowchartsSuite = suitePath.contains("x-tfc-key") || suitePath.contains(".tfc")
                    || suitePath.contains(".flowcharts") || suitePath.contains(".project");
            this.isFlowchartsSuite = isFlowchartsSuite;
        }
        return isFlowchartsSuite;
    }

    public int getSendEmailPeriodicallyTime() {
        // Null or non-numeric text yields 0.
        int i = 0;
        try {
            i = Integer.parseInt(sendEmailPeriodicallyTime());
        } catch (Exception e) {
        }
        return i;
    }

    public boolean useSystemProxy() {
        return "true".equals(useSystemProxyS());
    }

    public boolean browserManageProcess() {
        // Defaults to true when the setting is absent.
        return (browserManageProcessS() == null) ? true : "true".equals(browserManageProcessS());
    }

    public boolean isEmailPasswordHidden() {
        return ("true".equals(emailPasswordHidden()));
    }

    public boolean isAutohealEnabled() {
        String isAutohealEnabled = autohealEnabled();
        // A blank value defers to the global Configuration setting; any value other than "true"
        // means off.
        if (Utils.isBlankOrNull(isAutohealEnabled)) {
            return Configuration.isAutohealEnabled();
        }
        return "true".equals(isAutohealEnabled);
    }

    public int getTcAbortedRetryCount() {
        String tcAbortedRetryCount = tcAbortedRetryCount();
        // A blank value gives the configured default, while non-numeric text gives 0 rather than
        // that default.
        if (Utils.isBlankOrNull(tcAbortedRetryCount)) {
            return Configuration.getTestcaseAbortedRetryCount();
        }
        try {
            return Integer.parseInt(tcAbortedRetryCount);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getTcFailureRetryCount() {
        String tcFailureRetryCount = tcFailureRetryCount();
        // Same fallbacks as the aborted-retry count: blank uses Configuration, unparsable gives 0.
        if (Utils.isBlankOrNull(tcFailureRetryCount)) {
            return Configuration.getTestcaseRetryCount();
        }
        try {
            return Integer.parseInt(tcFailureRetryCount);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getEmailPassword() throws IOException {
        // Parses the key=value text built by setEmailProperties; the result is null when there is
        // no mail.password line.
        String info = emailProp();
        Properties emailProp = new Properties();
        emailProp.load(new StringReader(info));
        String emailPassword = emailProp.getProperty("mail.password");
        return emailPassword;
    }

    public NoiseInfo noiseInfo() {
        return noiseInfo;
    }

    public String suiteReportId() {
        // Computed once from suite name and browser type and stored in the map, so later calls
        // return the same id.
        if (map.get("suiteReportId") == null) {
            map.put("suiteReportId", Utils.createLogFileName(suiteName(), browserType()));
        }
        return map.get("suiteReportId");
    }

    public String failedSuiteReportId(String failedSuiteName) {
        return Utils.createLogFileName(failedSuiteName, browserType());
    }

    public void setSuiteReportId(String suiteReportId) {
        map.put("suiteReportId", suiteReportId);
    }

    @Override
    public String getQueryString() {
        return super.getQueryString();
    }

    @Override
    public String getMaskedQueryString() {
        return super.getMaskedQueryString();
    }

    public boolean launchInCurrentBrowser() {
        return "true".equals(launchInCurrentBrowserS());
    }

    @Override
    public String threads() {
        // Single-session runs always report one thread, whatever value is stored.
        if (isSingleSession()) {
            return "1";
        }
        return super.threads();
    }

    @Override
    public String suiteName() {
        // Derives the name from the suite path on first access when none is stored.
        if (super.suiteName() == null)
            setSuiteName();
        return super.suiteName();
    }

    public List<ReportType> getReportTypes() {
        if (reportTypes == null) {
            reportTypes = new ArrayList<ReportType>();
            // The report id and its log directory are resolved even when logsInfo turns out to be
            // null.
            String logDir = Configuration.appendLogsRoot(suiteReportId());
            String logsInfo = logsInfo();
            logger.fine("logsInfo=" + logsInfo);
            if (logsInfo == null) {
                return reportTypes;
            }
            String[] logConfigs = logsInfo.split(",");
            for (int i = 0; i < logConfigs.length; i++) {
                if ("".equals(logConfigs[i].trim())) {
                    continue;
                }
                // The limit of 2 keeps colons in the path, e.g. "html:C:/logs" gives type "html"
                // and path "C:/logs".
                String[] logConfig = logConfigs[i].split(":", 2);
                String logPath = logConfig.length > 1 ? logConfig[1] : "";
                String type = logConfig[0].trim();

                // An empty or "default" path becomes logDir/type, e.g. "email" becomes
                // "<logDir>/email".
                if ("default".equals(logPath) || "".equals(logPath))
                    logPath = logDir + "/" + type;

                logPath = Configuration.getAbsoluteUserPath(logPath);
                // Creates the directory at once; the result of mkdirs is not checked.
                new File(logPath).mkdirs();
                logger.fine("logType=" + type + " logDir=" + logPath);
                reportTypes.add(new ReportType(type, logPath));
            }
        }
        return reportTypes;
    }

    public String autoFailedScriptsSuiteAbs() {
        String failed = null;
        // Returns null when no failed suite is set; otherwise it resolves against the original
        // scripts path or the user data directory.
        if (failedScriptsSuite() != null) {
            String scriptsPath = (origScriptsPath() != null) ? Configuration.getAbsoluteUserPath(origScriptsPath())
                    : Configuration.getUserDataDir();
            failed = Utils.concatPaths(scriptsPath, failedScriptsSuite());
        }
        return failed;
    }

    public void setFailedScriptsSuitePath() {
        String failedSuite = formFailedSuitePath();
        setFailedScriptsSuite(failedSuite);
    }

    /**
     * Example: path "scripts/demo.suite", browser "chrome", no failed name: "scripts/demo.suite"
     * becomes "scripts/demo_failed.suite", then "scripts/demo_failed_chrome.suite". "a/list.csv"
     * becomes "a/list_failed_chrome.suite", and a ".s.csv" suite gives null.
     */
    public String formFailedSuitePath() {
        String failedSuite = null;
        String suitePathS = suitePath();
        // A URL suite is mapped to the first script root plus the suite name; NoClassDefFoundError
        // falls back to the bare name.
        if (Utils.isURL(suitePath())) {
            try {
                suitePathS = Utils.concatPaths(Configuration.getScriptRoots()[0], suiteName());
            } catch (NoClassDefFoundError e) {
                suitePathS = suiteName();

            }
        }
        File file = new File(suitePathS);
        // A given failed-suite name is only placed beside the original and has its extension
        // fixed; the failed and browser markers are not added.
        if (failedSuiteName() != null) {
            failedSuite = file.getParent() != null ? file.getParent() + "/" + failedSuiteName() : failedSuiteName();
            failedSuite = fixSuiteFileExtension(failedSuite, suiteName());
        } else {
            // A parent of "\" is treated as no parent, leaving just the file name.
            failedSuite = file.getParent() != null && !file.getParent().equals("\\") ? file.getParent() + "/"
                    + file.getName() : file.getName();
            failedSuite = fixSuiteFileExtension(failedSuite, suiteName());
            failedSuite = addFailedPrefix(failedSuite);
            failedSuite = addBrowserInfo(failedSuite, browserType());
        }
        // Null is returned unless the result ends in a suite extension that isSuite accepts.
        return isSuite(failedSuite) ? failedSuite : null;
    }

    public void addCount() {
        this.count++;
    }

    public int count() {
        return count;
    }

    private String addBrowserInfo(String failed, String browserType) {
        // Inserts the browser before the extension, e.g. "x_failed.suite" with "firefox" gives
        // "x_failed_firefox.suite".
        if (failed.contains("_failed.dd.csv")) {
            failed = failed.replace("_failed.dd.csv", "_failed_" + browserType + ".dd.csv");
        }
        if (failed.contains("_failed.suite")) {
            failed = failed.replace("_failed.suite", "_failed_" + browserType + ".suite");
        }
        return failed;
    }

    public static boolean isSuite(String path) {
        // Scenario CSV and .sah files are rejected before the generic ".csv" test, which would
        // otherwise accept ".s.csv".
        if (path.endsWith(".s.csv") || path.endsWith(".sah")) {
            return false;
        }
        return path.endsWith(".dd.csv") || path.endsWith(".suite") || path.endsWith(".csv");
    }

    static String addFailedPrefix(String failed) {
        // Marks data-driven and suite files, e.g. "a.dd.csv" becomes "a_failed.dd.csv"; other
        // extensions pass through unchanged.
        if (failed.endsWith(".dd.csv")) {
            failed = failed.replace(".dd.csv", "_failed.dd.csv");
        }
        if (failed.endsWith(".suite")) {
            failed = failed.replace(".suite", "_failed.suite");
        }
        return failed;
    }

    /**
     * Makes the failed suite's extension match the original suite's type. A plain ".csv" original
     * always yields ".suite", e.g. ("b.csv", "b.csv") gives "b.suite".
     */
    static String fixSuiteFileExtension(String failedScriptsSuite, String suiteName) {
        if (suiteName.endsWith(".dd.csv")) {
            if (failedScriptsSuite.endsWith(".suite")) {
                failedScriptsSuite = failedScriptsSuite.replace(".suite", ".dd.csv");
            }
        } else if (suiteName.endsWith(".suite")) {
            if (failedScriptsSuite.endsWith(".dd.csv")) {
                failedScriptsSuite = failedScriptsSuite.replace(".dd.csv", ".suite");
            }
        } else if (suiteName.endsWith(".csv") && !suiteName.endsWith(".s.csv")) {
            if (failedScriptsSuite.endsWith(".dd.csv"))
                return failedScriptsSuite.replace(".dd.csv", ".suite");
            else if (failedScriptsSuite.endsWith(".csv"))
                return failedScriptsSuite.replace(".csv", ".suite");
        }
        return failedScriptsSuite;
    }

    @Override
    public String androidDevice() {
        String device = super.androidDevice();

        return device;
    }

    @Override
    public String iOSDevice() {
        String device = super.iOSDevice();

        return device;
    }

    public void addChild(SuiteInfo suiteInfo) {
        children.add(suiteInfo);
    }

    public List<SuiteInfo> getChildSuites() {
        return children;
    }

    @Override
    public String startWith() {
        String startWith = super.startWith();
        // A blank setting defaults to "BROWSER".
        if (Utils.isBlankOrNull(startWith)) {
            startWith = "BROWSER";
        }
        return startWith;
    }

}
