/*
 * Runs test suites against a master server over HTTP and waits for each suite's outcome. main
 * turns the command-line arguments into a map, may add git repository details, and unpacks the
 * browser/device parameter into map keys. It then builds one SuiteInfo per browser in a
 * "+"-separated browserType and gives each its own thread and runner. A run sends a start request,
 * polls the master's status endpoint once a second until a final status or too many failed polls,
 * may write a failed-scripts suite locally, and then asks the master to remove the suite. The
 * single-session methods start a session, run tests in it and stop it, using the same polling and
 * cleanup.
 */
package in.co.torlevia.distributed;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.util.ForbiddenException;
import net.sf.torlevia.util.Utils;

public class DSahiRunner {
    /**
     * Supplies the host, port, suite id and query string for every request this runner sends.
     */
    private final SuiteInfo suiteInfo;
    private static final Logger logger = Logger.getLogger(DSahiRunner.class.getCanonicalName());

    public DSahiRunner(SuiteInfo suiteInfo) {
        this.suiteInfo = suiteInfo;
    }

    public static void main(final String[] args) {
        final HashMap<String, String> map = Utils.parseCLInput(args);
        // Each flag is copied to a second key ending in "S" and the original key is kept; a flag
        // that is absent is stored as null under the new key.
        map.put("isDifferentMasterS", map.get("isDifferentMaster"));
        map.put("isSendEmailForSubSuiteS", map.get("sendemailForSubSuite"));
        map.put("sendEmailPeriodicallyS", map.get("sendEmailPeriodically"));
        map.put("isSingleSessionS", map.get("useSingleSession"));

        // Runs before getSuiteInfos so the git keys are already in the map that is cloned for each
        // browser.
        setPropertiesForGit(map);

        final List<SuiteInfo> suiteInfoList = getSuiteInfos(map);
        // Every thread is started before any is joined, so the suites for different browsers run
        // in parallel.
        final Thread[] threads = new Thread[suiteInfoList.size()];
        for (int i = 0; i < suiteInfoList.size(); i++) {
            final SuiteInfo suiteInfo = suiteInfoList.get(i);
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
                    // Each thread reads the mode from the shared outer map, not from its browser's
                    // clone, so all threads use the same mode.
                    if ("true".equals(map.get("isNonDistributedRun"))) {
                        logger.info(suiteInfo.browserType() + ": " + dSahiRunner.executeNonDistributed());
                    } else {
                        logger.info(suiteInfo.browserType() + ": " + dSahiRunner.execute());
                    }
                }
            });
            threads[i] = thread;
            thread.start();
        }

        // main returns only after every thread has ended; an interrupt while joining one thread is
        // printed and the loop goes on to the next thread.
        for (int i = 0; i < threads.length; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds repositoryURL, branchName, gitScriptPath and commitId only when gitLogIntegration is
     * "true" and the run is distributed. The four puts come after all the commands, so an
     * exception from any command is printed and none of the four keys is set.
     */
    private static void setPropertiesForGit(HashMap<String, String> map) {
        if ("true".equals(map.get("isNonDistributedRun")))
            return;
        if ("true".equals(map.get("gitLogIntegration"))) {
            try {
                String dir = System.getProperty("user.dir");
                String cmd = "git config --get remote.origin.url";
                String repositoryUrl = Utils.executeCommand(Utils.getCommandTokens(cmd), dir);
                // Command output ends with a newline, which is removed so the value can go into a
                // URL or a path.
                repositoryUrl = repositoryUrl.replace("\n", "");
                String cmdCommitId = "git log --format=%H -n 1";
                String commitId = Utils.executeCommand(Utils.getCommandTokens(cmdCommitId), dir);
                commitId = commitId.replace("\n", "");
                String cmdBranchName = "git rev-parse --abbrev-ref HEAD";
                String branchName = Utils.executeCommand(Utils.getCommandTokens(cmdBranchName), dir);
                branchName = branchName.replace("\n", "");
                String cmdGitScriptPath = "git rev-parse --show-toplevel";
                String gitScriptPath = Utils.executeCommand(Utils.getCommandTokens(cmdGitScriptPath), dir);
                gitScriptPath = gitScriptPath.replace("\n", "");
                // The repository's top-level directory joined with scriptsPathMaster.
                gitScriptPath = Utils.concatPaths(gitScriptPath, map.get("scriptsPathMaster"));

                map.put("repositoryURL", repositoryUrl);
                map.put("branchName", branchName);
                map.put("gitScriptPath", gitScriptPath);
                map.put("commitId", commitId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks a parser by format: if the parameter contains "StartMode:", "Browser:",
     * "AndroidDevice:" or "iOSDevice:" in any case, it is read as key:value pairs, otherwise as
     * the positional format. browserDeviceParams is expected to be present.
     */
    static List<SuiteInfo> getSuiteInfos(HashMap<String, String> map) {
        final String browserDeviceParams = map.get("browserDeviceParams");
        final Pattern pattern = Pattern.compile("(StartMode|Browser|AndroidDevice|iOSDevice):", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(browserDeviceParams);
        if (matcher.find()) {
            loadBrowserDeviceParams_NewImpl(browserDeviceParams, map);
        } else {
            loadBrowserDeviceParams_OldImpl(browserDeviceParams, map);
        }

        final List<SuiteInfo> suiteInfoList = new ArrayList<SuiteInfo>();
        final String browserType = map.get("browserType");
        // "chrome+firefox" gives two SuiteInfos, built from clones whose browserType is "chrome"
        // and "firefox". Because indexOf must be above 0, "+chrome" is not split and gives a
        // single SuiteInfo with browserType "+chrome".
        if (browserType != null && browserType.indexOf("+") > 0) {
            final String[] browserTypes = browserType.split("[+]");
            for (String browser : browserTypes) {
                // Each browser gets its own copy of the map, so setting browserType here leaves
                // the original map and the other browsers' copies unchanged.
                final HashMap<String, String> map2 = (HashMap<String, String>) map.clone();
                map2.put("browserType", browser);
                suiteInfoList.add(getSuiteInfo(map2));
            }
        } else {
            suiteInfoList.add(getSuiteInfo(map));
        }
        return suiteInfoList;
    }

    private static SuiteInfo getSuiteInfo(final HashMap<String, String> map) {
        final SuiteInfo suiteInfo = new SuiteInfo(map);
        addTestCasesFromTagsParam(map);
        SuiteInfo.setEmailProperties(map, suiteInfo);

        // With a separate master, the suite path is rewritten relative to this machine's absolute
        // scripts path.
        if (suiteInfo.isDifferentMaster()) {
            final String fullScriptsPath = Utils.makePathOSIndependent(Utils.getAbsolutePath(suiteInfo.scriptsPathInitiator()));
            final String suitePath = Utils.getRelativePath(suiteInfo.suitePath(), fullScriptsPath);
            suiteInfo.setSuitePath(suitePath);
        }
        return suiteInfo;
    }

    /**
     * Positional format is "<tokens>;<start mode>", with tokens separated by "__". Example:
     * "firefox__android:Pixel;DEVICE" sets browserType firefox, androidDevice Pixel and startWith
     * DEVICE; with no ";" startWith becomes BROWSER.
     */
    static void loadBrowserDeviceParams_OldImpl(final String browserDeviceParams, HashMap<String, String> map) {
        String[] paramsArr = browserDeviceParams.split(";");
        map.put("startWith", (paramsArr.length == 1 ? "BROWSER" : paramsArr[1].trim()));
        String[] browserDeviceArr = paramsArr[0].split("__");
        for (int i = 0; i < browserDeviceArr.length; i++) {
            String token = browserDeviceArr[i].trim();
            // The prefix test is case sensitive. A device token with no ":" is stored whole,
            // because indexOf gives -1 and the substring starts at 0. If several tokens are
            // browsers, the last one wins.
            if (token.startsWith("android")) {
                map.put("androidDevice", token.substring(token.indexOf(":") + 1));
            } else if (token.startsWith("ios")) {
                map.put("iOSDevice", token.substring(token.indexOf(":") + 1));
            } else {
                //token is a desktop browser
                map.put("browserType", token);
            }
        }
    }

    /**
     * Example: "Browser:chrome;StartMode:BROWSER" sets browserType chrome and startWith BROWSER;
     * keys match in any case and unknown keys are ignored. Only the text between the first and
     * second ":" is kept, so "Browser:a:b" gives "a". Each pair needs a ":".
     */
    static void loadBrowserDeviceParams_NewImpl(final String browserDeviceParams, HashMap<String, String> map) {
        String[] browserDeviceArr = browserDeviceParams.split(";");
        for (int i = 0; i < browserDeviceArr.length; i++) {
            String param = browserDeviceArr[i].trim();
            String paramKey = param.split(":")[0];
            String paramValue = param.split(":")[1];
            if ("startmode".equalsIgnoreCase(paramKey)) {
                map.put("startWith", paramValue);
            } else if ("browser".equalsIgnoreCase(paramKey)) {
                map.put("browserType", paramValue);
            } else if ("androiddevice".equalsIgnoreCase(paramKey)) {
                map.put("androidDevice", paramValue);
            } else if ("iosdevice".equalsIgnoreCase(paramKey)) {
                map.put("iOSDevice", paramValue);
            }
        }
    }

    /**
     * "testcases:a.sah,b.sah" moves "a.sah,b.sah" into testcases and sets tags to "". A bare
     * "testcases:" splits into no elements, so both keys stay as they were.
     */
    public static void addTestCasesFromTagsParam(HashMap<String, String> map) {
        String tags = map.get("tags");
        if (Utils.isBlankOrNull(tags)) {
            return;
        }
        if (tags.startsWith("testcases:")) {
            String[] values = tags.split("testcases:");
            if (values.length > 1) {
                String testcases = values[1];
                map.put("testcases", testcases);
                map.put("tags", "");
            }

        }
    }

    public SuiteInfo getSuiteInfo() {
        return suiteInfo;
    }

    public void setInitJS(String initJS) {
        suiteInfo.setInitJS(initJS);
    }

    /**
     * Builds one declaration per entry: {name="x", n=3} gives var name = "x";var n = 3; in HashMap
     * iteration order, which is not fixed. Strings are quoted with quotes and backslashes escaped;
     * other values use toString.
     */
    public void setInitJS(HashMap<String, Object> variableHashMap) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> iterator = variableHashMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            sb.append("var " + key).append(" = ").append(getJSValue(variableHashMap.get(key))).append(";");
        }
        logger.info(sb.toString());
        setInitJS(sb.toString());
    }

    private Object getJSValue(Object object) {
        if (object instanceof String) {
            return "\"" + Utils.escapeDoubleQuotesAndBackSlashes((String) object) + "\"";
        } else {
            return object.toString();
        }
    }

    /**
     * Cleanup happens only after the final status has been read, because status is looked up by
     * the suite id that cleanup removes.
     */
    public String execute() {
        startDistributedRun();
        String status = getStatus();
        cleanup();

        return status;
    }

    public String getStatus() {
        // Any case of "true" selects the mode where each response is a serialized map and progress
        // messages are printed.
        boolean showPeriodicSummary = "true".equalsIgnoreCase(suiteInfo.showPeriodicSummary());
        String status = "";
        if (showPeriodicSummary) {
            status = getStatusAndShowPeriodicSummary();
        } else {
            status = getStatusWithoutPeriodicSummary();
        }
        return status;
    }

    /**
     * Polls once a second. A failed poll (INTERNAL_RETRY) adds to a counter that is never reset,
     * so the first ten are tolerated over the whole run and the eleventh ends it as FAILURE. Any
     * status that is not final keeps the loop going, with no overall time limit.
     */
    private String getStatusAndShowPeriodicSummary() {
        String status;
        int retries = 0;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            status = getSuiteStatus();
            // Checked before parsing because this plain string is not a serialized map.
            if ("INTERNAL_RETRY".equals(status)) {
                if (retries++ == 10) {
                    status = "FAILURE";
                    break;
                }
                continue;
            }
            Map<String, String> map = Utils.stringToMap(status);
            status = map.get("status");
            String messages = map.get("messages");
            // The trailing space in the pattern separates the timestamp from the printed text.
            String pattern = "MMM dd, yyyy hh:mm:ss a ";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            String time = format.format(new Date());
            printLines(messages, time);
            String tcinfo = map.get("info");
            // info must be present in the response; an empty value prints nothing.
            if (!tcinfo.equals("")) {
                System.out.println(time + tcinfo);
            }
            if ("SUCCESS".equals(status) || "FAILURE".equals(status) || "USER_ABORTED".equals(status) || "ABORTED_TIMEOUT".equals(status)) {
                break;
            } else if ("INTERNAL_RETRY".equals(status)) {
                if (retries++ == 10) {
                    status = "FAILURE";
                    break;
                }
            }
        }

        // Runs after every exit from the loop, including the forced FAILURE.
        if (suiteInfo.isDifferentMaster()) {
            createFailedSuite();
        }
        return status;
    }

    public String executeNonDistributed() {
        startNonDistributedRun();
        String status = getStatus();
        cleanup();

        return status;
    }

    public void startDistributedRun() {
        logger.info("SuiteId : " + suiteInfo.suiteId());
        // The start request is a POST to Master_runDistributed, carrying the suite's query string.
        String url = "http://" + suiteInfo.host() + ":" + suiteInfo.port() +
                "/_s_/dyn/in.co.torlevia.command.Master_runDistributed?1=1" + suiteInfo.getQueryString() + "";
        logger.info("URL : " + url);
        String body = "";
        if (!Utils.isBlankOrNull(suiteInfo.get("nodesFilePath"))) {
            // Node-file lines ending in CRLF are joined with the delimiter token; lines that end
            // in LF alone are sent unchanged.
            body = "extNodes=" + Utils.readFileAsString(suiteInfo.get("nodesFilePath")).replace("\r\n", "_sahi_delimeter_");
        }

        // The response is not checked and readURL only logs failures, so execute goes on to poll
        // even if the start request failed.
        readURL(body, url, "POST");
    }

    public void startNonDistributedRun() {
        logger.info("SuiteId : " + suiteInfo.suiteId());
        String urlPart1 = "http://" + suiteInfo.host() + ":" + suiteInfo.port() +
                "/_s_/dyn/in.co.torlevia.command.Master_runNonDistributed?1=1";
        String url = urlPart1 + suiteInfo.getQueryString() + "";
        // The masked query string is used only for the log line; the request itself sends the full
        // query string.
        String logUrl = urlPart1 + suiteInfo.getMaskedQueryString() + "";
        logger.info("URL : " + logUrl);
        Utils.readURL(url);
    }

    public void cleanup() {
        Utils.readURL("http://" + suiteInfo.host() + ":" + suiteInfo.port() + "/_s_/dyn/in.co.torlevia.command.Master_remove?suiteId=" + suiteInfo.suiteId());
    }

    /**
     * Returns the raw response text, decoded with the default charset. A ForbiddenException is
     * logged with a banner and rethrown, which ends the polling loop without cleanup. Any other
     * exception becomes INTERNAL_RETRY, so the caller retries.
     */
    public String getSuiteStatus() {
        byte[] readURL = null;
        try {
            readURL = Utils.readURLThrowException("http://" + suiteInfo.host() + ":" + suiteInfo.port() + "/_s_/dyn/in.co.torlevia.command.Master_getStatus?suiteId=" + suiteInfo.suiteId() + "&showPeriodicSummary=" + suiteInfo.showPeriodicSummary(), true);
        } catch (ForbiddenException fbe) {
            String message = "\r\n---------------------------------------------------------------------------------------------------\r\n" +
                    "This machine is not allowed to use the remote Sahi(host:" + suiteInfo.host() + ", port:" + suiteInfo.port() + ") as Master.\r\n" +
                    "---------------------------------------------------------------------------------------------------";
            logger.info(message);
            throw fbe;
        } catch (Exception e) {
            e.printStackTrace();
            return "INTERNAL_RETRY";
        }

        return new String(readURL);
    }

    /**
     * The response is compared directly as a plain status; any other string keeps the loop going.
     */
    private String getStatusWithoutPeriodicSummary() {
        String status;
        int retries = 0;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            status = getSuiteStatus();
            if ("SUCCESS".equals(status) || "FAILURE".equals(status) || "USER_ABORTED".equals(status) || "ABORTED_TIMEOUT".equals(status)) {
                break;
            } else if ("INTERNAL_RETRY".equals(status)) {
                if (retries++ == 10) {
                    status = "FAILURE";
                    break;
                }
            }
        }

        if (suiteInfo.isDifferentMaster()) {
            createFailedSuite();
        }
        return status;
    }

    /**
     * Expects text such as "[a, b]": the part between the first character and the first "]" is
     * split on commas and each piece is printed trimmed after the time. "[]" prints nothing, and a
     * message that contains a comma prints as two lines.
     */
    private void printLines(String str, final String time) {
        str = str.substring(1, str.indexOf(']'));
        if (str.equals("")) {
            return;
        }
        String lines[] = str.split(",");
        for (int i = 0; i < lines.length; i++) {
            System.out.println(time + lines[i].trim());
        }
    }

    /**
     * Fetches the failed scripts' suite content from the master and writes it under
     * scriptsPathInitiator. Nothing is written if either path is null.
     */
    private void createFailedSuite() {
        suiteInfo.formFailedSuitePath();
        String failedSuitePath = suiteInfo.formFailedSuitePath();
        if (failedSuitePath == null || suiteInfo.scriptsPathInitiator() == null) {
            return;
        }
        String failedSuiteAbsolutePath = Utils.makePathOSIndependent(Utils.getAbsolutePath(suiteInfo.scriptsPathInitiator() + "/" + failedSuitePath));
        String failedSuiteContent = new String(Utils.readURL("http://" + suiteInfo.host() + ":" + suiteInfo.port() + "/_s_/dyn/in.co.torlevia.command.Master_getFailedScriptsSuiteContent?suiteId=" + suiteInfo.suiteId()));
        Utils.writeFile(failedSuiteContent, failedSuiteAbsolutePath, true);
    }

    /**
     * Writes the body only for POST and PUT, using the default charset. The response is read only
     * as far as the status code, and a failure is logged, not reported to the caller.
     */
    public void readURL(final String body, final String urlStr, String methodType) {
        try {
            URL url = new URL(urlStr);
            // open connection to URL
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDefaultUseCaches(true);
            connection.setUseCaches(true);
            // setFollowRedirects is static, so it changes redirect handling for every
            // HttpURLConnection the JVM creates later, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            methodType = methodType.toUpperCase();
            connection.setRequestMethod(methodType);
            if (methodType.equals("POST") || methodType.equals("PUT")){
                connection.setDoOutput(true);
                OutputStream outputStreamToHost = connection.getOutputStream();
                outputStreamToHost.write(body.getBytes());
                outputStreamToHost.close();
            }

            // get response code
            InputStream connectionInputStream = null;
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // reply.
            int responseCode = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream; either stream is closed
            // without being read.
            if (responseCode < 400) {
                // get input stream
                connectionInputStream = connection.getInputStream();
            } else {
                connectionInputStream = connection.getErrorStream();
            }
            // The error stream can be null when the server sent no body.
            if (connectionInputStream != null) {
                connectionInputStream.close();
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Returns true only if the response body is exactly "true".
     */
    public boolean startSingleSession() {
        logger.info("SuiteId : " + suiteInfo.suiteId());
        String url = "http://" + suiteInfo.host() + ":" + suiteInfo.port() +
                "/_s_/dyn/in.co.torlevia.command.Master_startSingleSession?1=1" + suiteInfo.getQueryString();
        logger.info(url);
        String success = Utils.readURLAsString(url);
        return "true".equals(success);
    }

    /**
     * After the stop request it waits for the final status and then cleans up, as execute does.
     */
    public String stopSingleSession() {
        String url = "http://" + suiteInfo.host() + ":" + suiteInfo.port() +
                "/_s_/dyn/in.co.torlevia.command.Master_stopSingleSession?suiteId=" + suiteInfo.suiteId();
        logger.info(url);
        Utils.readURL(url.toString());
        String status = getStatus();
        cleanup();

        return status;
    }

    public String executeTestInSingleSession(SuiteInfo testSuiteInfo) throws UnsupportedEncodingException {
        String url = "http://" + suiteInfo.host() + ":" + suiteInfo.port() +
                "/_s_/dyn/in.co.torlevia.command.Master_executeTestInSingleSession?1=1" + testSuiteInfo.getQueryString();
        logger.info(url);
        return Utils.readURLAsString(url);
    }
}
