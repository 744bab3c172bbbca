/*
 * Serves the configuration management page and its HTTP actions: reading, viewing and saving files
 * under the user data directory, editing single properties, and managing jar libraries across
 * nodes. Each public method takes an HttpRequest, pulls its parameters by name, and hands the work
 * to Configuration, Utils, ManageLibraries or CompareConfigs, wrapping any text result in a
 * response. Writes that change configuration clear the file cache and then call
 * Configuration.reinitialize. Jar syncing prepares the libraries once, then runs one sync per node
 * on its own thread and waits for all of them.
 */
package net.sf.torlevia.command;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.manage.CompareConfigs;
import net.sf.torlevia.manage.ManageLibraries;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.ResponseSubstituter;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

public class ConfigureUI {

    private static final Logger logger = Logger.getLogger(ConfigureUI.class.getName());

    /**
     * Returns the configure page itself from the htdocs root; the request is not read.
     */
    public HttpResponse execute(HttpRequest request) {
        return new HttpFileResponse(Configuration.getHtdocsRoot() + "/spr/manage/configureUI.htm");
    }

    public HttpResponse readFile(HttpRequest request) {
        String fileName = request.getParameter("fileName");
        return readUserdataFile(fileName);
    }

    /**
     * Resolves the name under the user data path and passes the user config directory as the
     * directory list for restrictedReadFile; a missing file yields a body of a single space byte
     * rather than an empty response.
     */
    public static HttpResponse readUserdataFile(String fileName) {
        String filePath = Configuration.getAbsoluteUserPath(fileName);
        if (new File(filePath).exists()) {
            String[] userConfigAr = new String[] { Configuration.getUserdataConfigPath() };
            return new SimpleHttpResponse(Utils.restrictedReadFile(userConfigAr, filePath));
        }
        return new SimpleHttpResponse(new byte[] { 32 });
    }

    /**
     * Cache clearing comes before Configuration.reinitialize so the reload follows the write;
     * substitution rules are reloaded only when the saved name is exactly
     * config/substitutions.xml.
     */
    public void saveFile(HttpRequest request) {
        String fileName = request.getParameter("fileName");
        String contents = request.getParameter("contents");
        String[] userConfigAr = new String[] { Configuration.getUserdataConfigPath() };
        Utils.restrictedWriteFile(userConfigAr, contents, Configuration.getAbsoluteUserPath(fileName), true);
        Utils.clearFileCache();
        Configuration.reinitialize();
        // The null check keeps a request without fileName from throwing here, after the write and
        // reload above have already run.
        if (fileName != null && fileName.equals("config/substitutions.xml")) {
            ResponseSubstituter.reloadRules();
        }
    }

    /**
     * useBase, true only for the exact string "true", picks the base config tree or the user data
     * tree for both the file path and the directory list used to read it.
     */
    public HttpResponse view(HttpRequest request) {
        String fileName = request.getParameter("fileName");
        boolean useBase = "true".equals(request.getParameter("useBase"));
        String path = useBase ? Configuration.getAbsolutePath(fileName) : Configuration.getAbsoluteUserPath(fileName);
        String[] sahiConfigAr = new String[] { useBase ? Configuration.getConfigPath() : Configuration.getUserdataConfigPath() };
        // Windows line endings are folded first so each break becomes one tag: "a\r\nb" becomes
        // "a\nb" and then "a<br/>b"; without the first replace a stray carriage return would stay
        // before the tag.
        String bodyText = Utils.restrictedReadFileAsString(sahiConfigAr, path).replace("\r\n", "\n").replace("\n", "<br/>");
        Properties props = new Properties();
        props.setProperty("bt", bodyText);
        props.setProperty("title", Utils.escapeHTML(request.getParameter("title")));
        return new HttpFileResponse(Configuration.getHtdocsRoot() + "spr/viewWithCSS.htm", props, false, false);
    }

    public HttpResponse getVersionAndId(HttpRequest request) {
        return new SimpleHttpResponse(Utils.toJSON(Configuration.getVersionAndId()));
    }

    /**
     * The access check comes before the write, so if it throws, nothing is written and the
     * configuration is not reloaded.
     */
    public void changePropertyValue(HttpRequest request) {
        String fileName = request.getParameter("fileName");
        String propertyName = request.getParameter("propertyName");
        String propertyValue = request.getParameter("propertyValue");
        String filePath = Configuration.getAbsoluteUserPath(fileName);
        Utils.validateFileAccessForDirectoriesThrowException(new File(filePath), new String[] { Configuration.getUserdataConfigPath() });
        Utils.writePropertyKeyValue(filePath, propertyName, propertyValue, false);
        Utils.clearFileCache();
        Configuration.reinitialize();
    }

    /**
     * Returns one property's value from the user data file, or a single space when the file does
     * not exist.
     */
    public HttpResponse getPropertyValue(HttpRequest request) throws IOException {
        String fileName = request.getParameter("fileName");
        String propertyName = request.getParameter("propertyName");
        String filePath = Configuration.getAbsoluteUserPath(fileName);
        if (new File(filePath).exists()) {
            return new SimpleHttpResponse(Utils.getPropertyValue(propertyName, filePath));
        }
        return new SimpleHttpResponse(new byte[] { 32 });
    }

    /**
     * Both files must exist; if either is missing the response is a single space, otherwise Utils
     * builds the display text from the pair.
     */
    public HttpResponse getProperties(HttpRequest request) throws IOException {
        String fileName1 = request.getParameter("fileName1");
        String fileName2 = request.getParameter("fileName2");
        String filePath1 = Configuration.getAbsoluteUserPath(fileName1);
        String filePath2 = Configuration.getAbsoluteUserPath(fileName2);
        if (new File(filePath1).exists() && new File(filePath2).exists()) {
            return new SimpleHttpResponse(Utils.getPropertiesToDisplay(filePath1, filePath2));
        }
        return new SimpleHttpResponse(new byte[] { 32 });
    }

    public HttpResponse uploadJarFiles(HttpRequest request) throws IOException {
        return new SimpleHttpResponse(ManageLibraries.uploadJarFiles(request));
    }

    /**
     * Prepares the jar files once; any result not containing "Success" is returned as is and no
     * node is contacted.
     */
    public HttpResponse prepareAndSyncJars(final HttpRequest request) {
        String extlibPath = request.getParameter("extlibPath");
        String result = ManageLibraries.prepareSyncJars(extlibPath);
        if (!result.contains("Success")) {
            return new SimpleHttpResponse(result);
        }
        String nodes = request.getParameter("nodes");
        // Each comma-separated entry gets its own thread running syncJarFiles with the same
        // request, e.g. "a,b" starts two threads.
        String[] nodeList = nodes.split(",");
        Thread syncNodes = null;
        List<Thread> syncThreads = new ArrayList<Thread>();
        for (final String node : nodeList) {
            syncNodes = new Thread(new Runnable() {
                @Override
                public void run() {
                    syncJarFiles(node, request);
                }
            });
            syncNodes.start();
            syncThreads.add(syncNodes);
        }
        try {
            // wait for every node's sync to finish before reporting completion
            for (Thread syncThread : syncThreads) {
                syncThread.join();
            }
        } catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
            return new SimpleHttpResponse("Jar files sync failed due to :" + e.getMessage());
        }
        // The reply carries no per-node results, since each thread discards the string its
        // syncJarFiles call returns.
        return new SimpleHttpResponse("Syncing completed. Please check Sahi console log for more details.");
    }

    public HttpResponse prepareSyncJars(final HttpRequest request) {
        String extlibPath = request.getParameter("extlibPath");
        return new SimpleHttpResponse(ManageLibraries.prepareSyncJars(extlibPath));
    }

    public HttpResponse syncJarFiles(final HttpRequest request) {
        String node = request.getParameter("node");
        return new SimpleHttpResponse(syncJarFiles(node, request));
    }

    /**
     * Reads the sync options from the request and forwards them with the given node; syncSupport
     * counts as true only for the exact string "true", and a null result becomes an empty string
     * so callers always receive a String.
     */
    public String syncJarFiles(String node, final HttpRequest request) {
        String response;
        String syncSupport = request.getParameter("syncSupport");
        boolean isSyncSupport = (syncSupport != null) && ("true".equals(syncSupport));
        String loadingId = request.getParameter("loadingId");
        String successId = request.getParameter("successId");
        String failureId = request.getParameter("failureId");
        String extlibPath = request.getParameter("extlibPath");
        response = ManageLibraries.syncJarFiles(node, isSyncSupport, loadingId, successId, failureId, extlibPath);
        if (response == null)
            response = "";
        return response;
    }

    /**
     * isSupport counts as true only for the exact string "true"; absent or any other value means
     * false.
     */
    public HttpResponse getFilesFromDir(HttpRequest request) {
        String support = request.getParameter("isSupport");
        boolean isSupport = (support != null) && ("true".equals(support));
        return new SimpleHttpResponse(ManageLibraries.getFilesFromDir(isSupport));
    }

    public HttpResponse deleteJarFiles(HttpRequest request) {
        String supportFiles = request.getParameter("supportFiles");
        String extFiles = request.getParameter("extFiles");
        return new SimpleHttpResponse(ManageLibraries.deleteJarFiles(supportFiles, extFiles));
    }

    public void copyAndRestartNode(HttpRequest request) {
        String support = request.getParameter("isSupport");
        boolean isSupport = (support != null) && ("true".equals(support));
        ManageLibraries.copyAndRestartNode(isSupport);
    }

    /**
     * Writes the posted value to config/sync_nodes_info.txt under the user data path, which
     * getNodesInfo reads back.
     */
    public void createNodesHistory(HttpRequest request) {
        File file = new File(Configuration.getAbsoluteUserPath("config/sync_nodes_info.txt"));
        String value = request.getParameter("value");
        Utils.writeFile(value, file.getAbsolutePath(), true);
    }

    /**
     * Joins nodes_info.txt and sync_nodes_info.txt into one comma-separated string; a comma is
     * added after the first file's data only when it is non-blank and lacks one, e.g. "n1" and
     * "n2" give "n1,n2".
     */
    public HttpResponse getNodesInfo(HttpRequest request) {
        File file = new File(Configuration.getAbsoluteUserPath("config/nodes_info.txt"));
        String data = Utils.getfileDataIfExists(file);
        if (!(Utils.isBlankOrNull(data)) && !data.endsWith(","))
            data += ",";
        file = new File(Configuration.getAbsoluteUserPath("config/sync_nodes_info.txt"));
        data += Utils.getfileDataIfExists(file);
        return new SimpleHttpResponse(data);
    }

    public void removeUploadTempFolder(HttpRequest request) {
        ManageLibraries.removeUploadTempFolder();
    }

    public HttpResponse executeAWSCLI(HttpRequest request) throws Exception {
        // Only the AWS CLI is run, with the arguments that the command gives it
        String[] cmd = Utils.getCommandTokens(request.getParameter("command"));
        // An empty token list or a first token other than exactly "aws" gives an empty result
        // without running anything.
        String result = cmd.length > 0 && "aws".equals(cmd[0]) ? Utils.executeCommand(cmd) : "";
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(result));
    }

    /**
     * Parses the properties parameter into a map and writes each entry into
     * aws_devicefarm.properties one key at a time; unlike changePropertyValue it does not clear
     * the file cache or reinitialize Configuration.
     */
    public void updateDeviceFarmProperties(HttpRequest request) throws Exception {
        Map<String, String> properties = Utils.stringToMap(request.getParameter("properties"));
        String propertyFilepath = Utils.concatPaths(Configuration.getUserdataConfigPath(), "aws_devicefarm.properties");
        Set<String> keys = properties.keySet();
        for (String key : keys) {
            String value = properties.get(key);
            Utils.writePropertyKeyValue(propertyFilepath, key, value, false);

        }
    }

    /**
     * Inserts a device entry just before the closing root tag of android_devices.xml or
     * ios_devices.xml; for any other name the file is read and written back unchanged.
     */
    public void updateDeviceXML(HttpRequest request) throws Exception {
        String xmlFile = request.getParameter("xmlFile");
        String content = request.getParameter("content");
        String xmlFilepath = Utils.concatPaths(Configuration.getUserdataConfigPath(), xmlFile);

        // Each inner line gets an extra tab so the entry sits indented under the root: "a\nb"
        // becomes "a\n\tb", and the first line gets its tab from the "\n\t" added before it.
        content = content.replace("\n", "\n\t");

        String xmlData = Utils.readFileAsString(xmlFilepath);

        if ("android_devices.xml".equals(xmlFile)) {
            // Everything from the first closing tag onward is dropped and the tag is appended
            // again after a blank line, so the file ends with the root's closing tag.
            xmlData = xmlData.substring(0, xmlData.indexOf("</androidDevices>"));
            xmlData += "\n\t" + content;
            xmlData += "\n\n</androidDevices>";
        } else if ("ios_devices.xml".equals(xmlFile)) {
            xmlData = xmlData.substring(0, xmlData.indexOf("</iOSDevices>"));
            xmlData += "\n\t" + content;
            xmlData += "\n\n</iOSDevices>";
        }

        Utils.writeFile(xmlData, xmlFilepath, true);
    }

    /**
     * Lists the files CompareConfigs reports as modified for the given dir, in a response wrapped
     * the same way as executeAWSCLI's.
     */
    public HttpResponse getModifiedFiles(HttpRequest request) throws Exception {
        String directory = request.getParameter("dir");
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(new CompareConfigs().getModifiedFiles(directory)));
    }
}
