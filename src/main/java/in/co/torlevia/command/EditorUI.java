/*
 * Serves editor HTTP commands: it saves small text settings under the user config directory and
 * reads them back, adds schedule entries to an XML file, starts suite runs locally or through a
 * remote master, renames and deletes paths inside the configured script roots, and lists scripts,
 * browsers and report types as JSON. Several handlers change the request's parameter map in place,
 * adding derived keys such as isSendEmailS, logsInfo and ignorePattern before passing it on. Text
 * settings go through writeFileData and fileData, and fileData treats a missing file as empty
 * content. The path checks in rename, delete and readFileInEditor all use isUnder, which compares
 * canonical paths. A distributed run posts its parameters to a master, and then a background
 * thread polls for status, pulls logs back and removes the suite entry.
 */
package in.co.torlevia.command;

import in.co.torlevia.distributed.BrowserType;
import in.co.torlevia.distributed.DPull;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.metadata.Metadata;
import in.co.torlevia.report.ReportType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ScriptUtil;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Scheduler2;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no fields, so each handler works only from its request, the configuration and files on
 * disk.
 */
public class EditorUI {
    /**
     * Writes the raw value parameter to editorhistory.txt through writeFileData, and
     * getEditorHistory reads the same file back.
     */
    public void createEditorHistory(HttpRequest request){
        File file = new File(Configuration.getAbsoluteUserPath("config/editorhistory.txt"));
        String value = request.getParameter("value");
        writeFileData(file, value);
    }

    /**
     * Writes the value parameter to nodes_info.txt, which getNodesInfo later reads back.
     */
    public void createNodesHistory(HttpRequest request){
        File file = new File(Configuration.getAbsoluteUserPath("config/nodes_info.txt"));
        String value = request.getParameter("value");
        writeFileData(file, value);
    }

    /**
     * The schedule XML is fully written before scheduleAll runs. The two-second sleep sits between
     * the two steps, and an interrupt during it propagates to the caller before any scheduling
     * happens.
     */
    public void schedulePlayback(HttpRequest request) throws InterruptedException {
        this.createScheduleXml(request);
        Scheduler2 sch = Scheduler2.getScheduler();
        Thread.sleep(2000);
        sch.scheduleAll();
    }

    /**
     * Appends one schedule element to config/schedule_info.xml in the user data dir, with one
     * child per request parameter: the key becomes the element name and the value its text. Any
     * failure is printed and rethrown as RuntimeException.
     */
    public void createScheduleXml(HttpRequest request){
        try{
            Map<String, String> map = request.getParameters();
            // Copies sendEmail to isSendEmailS. Only an exact "true" prepends "email" to logsInfo,
            // so "html" becomes "email,html" and a missing logsInfo becomes just "email".
            if (map.containsKey("sendEmail")) { //TODO instead of this add checkboxes in email-properties tab also, and after submit the tab, add/remove email option to logsInfo parameter
                map.put("isSendEmailS", map.get("sendEmail")); //append mail properties if available
                if ("true".equals(map.get("isSendEmailS"))) {
                    if (map.containsKey("logsInfo"))
                        map.put("logsInfo", "email," + map.get("logsInfo")); // If email is to send, then add email to logsInfo array
                    else
                        map.put("logsInfo", "email");
                }
            }
            // Replaces any client-sent ignorePattern; the regex matches any name containing svn or
            // copied.
            map.put("ignorePattern", ".*(svn|copied).*"); //add some default patterns for file names to avoid syncing
            String userDataDir = Configuration.getUserDataDir().replace('\\', '/');

            File schedules = new File(Utils.concatPaths(userDataDir, "config/schedule_info.xml"));
            DocumentBuilderFactory schedulesFactory = DocumentBuilderFactory.newInstance();
            // no DOCTYPE, so no external entities are resolved
            schedulesFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder schedulesParser = schedulesFactory.newDocumentBuilder();
            Document schedulesDocument;
            Element schedulesRoot;
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // With no file yet, a new document with an empty schedules root is used, and ids stays
            // empty so the first schedule gets id 0.
            if (!schedules.exists()) {
                // create new file
                schedulesDocument = schedulesParser.newDocument();
                schedulesRoot = schedulesDocument.createElement("schedules");
                schedulesDocument.appendChild(schedulesRoot);
            } else {
                // read existing doc
                String scheduleXMLWithWhiteSpace = Utils.readFileAsString(schedules);
                // Content without the literal "<schedules>" text, such as an empty file, is
                // replaced by an empty root so that parsing still succeeds.
                if(!scheduleXMLWithWhiteSpace.contains("<schedules>")) scheduleXMLWithWhiteSpace = "<schedules></schedules>";
                // Removes whitespace between tags so the root's children are only schedule
                // elements. A whitespace text node has null attributes, and the id lookup below
                // would throw on it.
                String scheduleXml = scheduleXMLWithWhiteSpace.replaceAll(">\\s*<", "><");
                schedulesDocument = schedulesParser.parse(new ByteArrayInputStream(scheduleXml.getBytes("UTF-8")));
                schedulesRoot = schedulesDocument.getDocumentElement();
                // Collects every existing schedule's id attribute. A child with no id or a
                // non-numeric id throws here, which ends as RuntimeException.
                for(int i=0;i<schedulesRoot.getChildNodes().getLength();i++) {
                    int nodeId = Integer.parseInt(schedulesRoot.getChildNodes().item(i).getAttributes().getNamedItem("id").getNodeValue());
                    ids.add(nodeId);
                }
            }
            // Chooses the smallest free id from 0 upward; existing ids [0, 1, 3] give 2.
            int id = getScheduleId(ids, 0);

            Element schedule = schedulesDocument.createElement("schedule");

            schedulesRoot.appendChild(schedule);
            schedule.setAttribute("id", "" + id);

            // Parameter keys become element names, so createElement rejects any key that is not a
            // valid XML name, and that surfaces as RuntimeException.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                appendChildElement(schedulesDocument, schedule, key, value);
            }
            // Serialises the whole document back to the same file, replacing what it held before.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(schedulesDocument);
            StreamResult result = new StreamResult(schedules);
            transformer.transform(source, result);

        }catch(Exception e){
            System.out.println(e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Returns the first integer at or above defaultId that is missing from list, recursing once
     * for each taken value. For list [0, 1] and start 0 it checks 0, then 1, then returns 2, so
     * recursion depth equals the run of consecutive taken ids.
     */
    private int getScheduleId(ArrayList<Integer> list, int defaultId) {
        if (list.contains(defaultId)) {
            defaultId++;
            return getScheduleId(list, defaultId);
        }
        return defaultId;
    }
    /**
     * Adds <name>value</name> under root; the text node's special characters are escaped when the
     * Transformer writes the document.
     */
    private void appendChildElement(Document doc, Element root, String name, String value) {
        Element child = doc.createElement(name);
        child.appendChild(doc.createTextNode(value));
        root.appendChild(child);
    }

    /**
     * Passes nodes, origScriptsPath and originFolder to DSync with the fixed ignore pattern. The
     * cast needs getParameters to return a HashMap instance, or it throws ClassCastException.
     */
    public void syncNodes(HttpRequest request){
        String ignorePattern = ".*(svn|copied).*"; //add some default patterns for file names to avoid syncing
        HashMap<String, String> map = (HashMap)request.getParameters();
        new DSync().syncNodes(map.get("nodes"), map.get("origScriptsPath"), map.get("originFolder"), ignorePattern);
    }

    /**
     * Rewrites the parameters for the master, posts them to its runDistributed endpoint on
     * host:port, and returns right away while a background thread waits for the suite to end and
     * cleans up.
     */
    public void runDistributed(HttpRequest request){
        String ignorePattern = ".*(svn|copied).*"; //add some default patterns for file names to avoid syncing
        final HashMap<String, String> map = (HashMap)request.getParameters();
        final String suiteId = map.get("suiteId");
        final boolean diffMaster = "true".equals(map.get("diffMaster"));
        map.put("suitePath", map.get("suite"));

        // Unlike createScheduleXml, this always puts isSendEmailS, so it holds null when sendEmail
        // is absent.
        map.put("isSendEmailS", map.get("sendEmail")); //append mail properties if available
        if("true".equals(map.get("isSendEmailS"))) {
            if (map.containsKey("logsInfo"))
                map.put("logsInfo", "email," + map.get("logsInfo")); // If email is to send, then add email to logsInfo array
            else
                map.put("logsInfo", "email");
        }

        // HashMap<temp path of diffmaster, actual path of diffmaster>
        final HashMap<String, String> mapLogsLocations = new HashMap<String, String>();
        // When diffMaster is "true" and logsInfo exists, each logsInfo item is sent to a fresh
        // temp folder, and the temp-to-final mapping is kept so the thread can pull the logs back
        // later.
        if (diffMaster && map.containsKey("logsInfo")) { //TODO basically add type. example: htmlreport:./logs/temp , xmlreport:/opt/logs
            //change logsInfo = type:temp location
            final boolean multipleBrowsers = "true".equals(map.get("multipleBrowsers"));
            // One date-based folder name is shared by every log type in this run.
            final String tempFolderName = Utils.getFormattedDateForFile(new Date());
            // create a temporary location for logs and use it as temp-logs location for each Machine
            StringBuilder tempLogsInfo = new StringBuilder();
            String origLogsInfo = map.get("logsInfo");
            String logsInfo[] = origLogsInfo.split(",");
            for (String logInfo: logsInfo) {
                String type = null, location = null;
                int index = logInfo.indexOf(":");
                // An item with no colon gets a default location of logs/<type>, plus
                // /<browserType> when multipleBrowsers is "true". For example, "html" with
                // browserType chrome gives logs/html/chrome.
                if (index == -1) {
                    type = logInfo;
                    location = multipleBrowsers ? "logs/" + type + "/" + map.get("browserType") : "logs/" + type;
                } else {
                    // An item such as "xml:/opt/logs" splits at the first colon into type xml and
                    // location /opt/logs.
                    type = logInfo.substring(0, index);
                    location = logInfo.substring(index+1);
                }
                // The temp path is logs/temp/<type>/<folder>. Two items of the same type share a
                // temp key, so the later one's final location overwrites the earlier one in
                // mapLogsLocations.
                String tempLocation = "logs/temp/" + type + "/" + tempFolderName;
                mapLogsLocations.put(tempLocation, location);
                tempLogsInfo.append(type).append(":").append(tempLocation).append(",");
            }
            // Drops the trailing comma. split always returns at least one item, so the builder is
            // never empty here.
            map.put("logsInfo", tempLogsInfo.substring(0, tempLogsInfo.length()-1));
        }
        // Flattens the emailProperties file into key=value lines separated by CRLF. Any exception
        // is swallowed and leaves emailProp as built so far, which is usually empty; a missing
        // emailProperties parameter also lands there, because new File(null) throws.
        String emailProp = "";
        try{
            File emailPropFile =  new File(map.get("emailProperties"));
            System.out.println("email properties file path: "+emailPropFile.getAbsolutePath());
            Properties prop = new Properties();
            // The stream is closed in finally even if load fails.
            FileInputStream emailIn = new FileInputStream(emailPropFile);
            try {
                prop.load(emailIn);
            } finally {
                emailIn.close();
            }

            //TODO join emailProp to logsInfo in script
            Enumeration<?> e = prop.propertyNames();
            while (e.hasMoreElements()) {
                String key = e.nextElement().toString();
                emailProp += key + "=" + prop.getProperty(key) + "\r\n";
            }
        }catch(Exception e){

        }
        map.put("emailProp", emailProp);
        map.put("ignorePattern", ".*(svn|copied).*"); //add some default patterns for file names to avoid syncing

        // Each entry becomes &key=value with only the value encoded, so the query string starts
        // with "&". A null value is concatenated into the text "null" before encoding.
        String qs = "";
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            qs = qs + "&" + pairs.getKey() + "=" + Utils.encode(pairs.getValue() + "");
        }
        // The master's host and port come straight from the request parameters.
        String url = "http://" + request.getParameter("host") + ":" + request.getParameter("port") + "/_s_/dyn/in.co.torlevia.command.Master_runDistributed?" + qs;
        String body = "";
        //now call Distribute Master for suite run:
        readURL (body, url, "POST");

        // The thread uses the final locals and the request. It polls every two seconds until the
        // body is exactly SUCCESS or FAILURE, and any other text keeps it looping.
        new Thread(new Runnable() {
            public void run() {
                String status = "";
                //keep checking status from master
                String url = "http://" + request.getParameter("host") + ":" + request.getParameter("port") + "/_s_/dyn/in.co.torlevia.command.Master_getStatus?suiteId=" + suiteId;
                do{
                    status = new String(Utils.readURL(url));
                    if(status.equals("SUCCESS") || status.equals("FAILURE")) // Success or failure
                        break;
                    try{
                        Thread.sleep(2000);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }

                }while(true);

                //now copy logs back to master
                if (diffMaster && map.containsKey("logsInfo")) { // do this only when diffMaster && has some logsInfo
                    // Pulls each temp log folder from the master's host and port into its final
                    // location.
                    for (Map.Entry<String, String> entry : mapLogsLocations.entrySet()) {
                        new DPull().pullFile(map.get("host"), map.get("port"), entry.getKey(), entry.getValue(), ignorePattern);
                        System.out.println("Pulled logs to " + entry.getValue());
                    }
                }

                //Wait 20 sec and remove.
                try{
                    // Waits 20 seconds before asking the master to drop this suite's entry.
                    Thread.sleep(20000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }

                //remove entry from MasterService
                Utils.readURL("http://" + request.getParameter("host") + ":" + request.getParameter("port") + "/_s_/dyn/in.co.torlevia.command.Master_remove?suiteId=" + suiteId);
            }
        }).start(); //start thread


    }

    /**
     * Does the same suitePath and email rewriting as runDistributed, but sets suitePath only when
     * suite is present. Master receives the request itself rather than this map.
     */
    public void runNonDistributed(HttpRequest request){
        Map<String, String> map = request.getParameters();
        if (map.containsKey("suite")) map.put("suitePath", map.get("suite"));
        map.put("isSendEmailS", map.get("sendEmail"));
        if ("true".equals(map.get("isSendEmailS"))) map.put("logsInfo", map.containsKey("logsInfo") ? "email," + map.get("logsInfo") : "email");
        new Master().runNonDistributed(request);
    }

    public void refreshMetadata(HttpRequest request){
        // Re-parses all metadata with the flag set to false.
        Metadata.parseAll(false);
    }

    public void saveFlowchartViewType(HttpRequest request){
        // The flowchart view and filter settings each round-trip through their own text file,
        // written by the save handlers and returned by the get handlers.
        writeFileData(new File(Configuration.getAbsoluteUserPath("config/flowcharts_view_type.txt")), request.getParameter("value"));
    }

    public HttpResponse getFlowchartViewType(HttpRequest request){
        return fileData(new File(Configuration.getAbsoluteUserPath("config/flowcharts_view_type.txt")));
    }

    public void saveFlowchartFilterType(HttpRequest request){
        writeFileData(new File(Configuration.getAbsoluteUserPath("config/flowcharts_filter_type.txt")), request.getParameter("value"));
    }

    public HttpResponse getFlowchartFilterType(HttpRequest request){
        return fileData(new File(Configuration.getAbsoluteUserPath("config/flowcharts_filter_type.txt")));
    }

    //util to read and TODO write any url passed in with or without body
    public void readURL(String body, String urlStr, String methodType) {
        // Sends one request with the given method and reads only the status code; the response
        // body is opened and closed without being read.
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDefaultUseCaches(true);
            connection.setUseCaches(true);
            // setFollowRedirects is static, so it turns off redirect following for every
            // HttpURLConnection created later in the JVM.
            HttpURLConnection.setFollowRedirects(false);
            // Upper-casing lets "post" or "put" still trigger the body write.
            methodType = methodType.toUpperCase();
            connection.setRequestMethod(methodType);
            if (methodType.equals("POST") || methodType.equals("PUT")) {
                connection.setDoOutput(true);
                OutputStream outputStreamToHost = connection.getOutputStream();
                // getBytes() without a charset encodes the body in the platform default charset.
                outputStreamToHost.write(body.getBytes());
                outputStreamToHost.close();
            }
            InputStream connectionInputStream = null;
            // getResponseCode sends the request. Codes below 400 open the input stream and others
            // the error stream, which can be null, hence the null check.
            int responseCode = connection.getResponseCode();
            if (responseCode < 400) {
                connectionInputStream = connection.getInputStream();
            } else {
                connectionInputStream = connection.getErrorStream();
            }
            if (connectionInputStream != null) {
                connectionInputStream.close();
            }
            connection.disconnect();

        } catch (Exception e) {
            System.out.println(e);
            throw new RuntimeException(e);
        }
    }


    /*********************************
     File operations
    *********************************/

    private void writeFileData(File file, String content){

        // Creates the file if it is missing, printing any IOException and carrying on, then hands
        // the content to Utils.writeFile with the flag true.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Utils.writeFile(content, file.getAbsolutePath(), true);
    }

    /**
     * Answers the text "true" or "false". Refuses when source is a script root or contains one, or
     * when either path lies outside every script root.
     */
    public HttpResponse rename(HttpRequest request) throws IOException, InterruptedException{
        String source = request.getParameter("source");
        String dest = request.getParameter("dest");
        boolean isFile = "true".equals(request.getParameter("isFile"));

        String[] scriptDirs = Configuration.getScriptRoots();
        for(int i=0;i<scriptDirs.length;i++){
          // Note the argument order: this is true when the script root equals source or lies
          // inside it.
          if(isUnder(scriptDirs[i], source)){
            return new SimpleHttpResponse("false");
          }
        }
        if (!isInScriptRoots(source) || !isInScriptRoots(dest)) {
            return new SimpleHttpResponse("false");
        }

        boolean deleted = false;
        // Files and directories both try renameFile first; only directories have the
        // copy-and-delete fallback.
        if(isFile){
            deleted = FileUtils.renameFile(source, dest);
        }else{
            // In the fallback, success is judged only by whether source still exists after copyDir
            // and deleteDir.
            deleted = FileUtils.renameFile(source, dest);

            if(!deleted){ // source and dest on the different drives
                //first copy all files from source to dest
                FileUtils.copyDir(source, dest);
                //then delete source
                Utils.deleteDir(source);
                File file = new File(source);
                deleted = !file.exists();
            }
        }
        if (deleted) {
            return new SimpleHttpResponse("true");
        } else {
            return new SimpleHttpResponse("false");
        }
    }

    /**
     * Uses the same root guards as rename, then reports "true" whenever source no longer exists
     * afterwards, which includes a path that never existed.
     */
    public HttpResponse delete(HttpRequest request){
        String source = request.getParameter("source");
        boolean isFile = "true".equals(request.getParameter("isFile"));

        String[] scriptDirs = Configuration.getScriptRoots();
        for(int i=0;i<scriptDirs.length;i++){
          if(isUnder(scriptDirs[i], source)){
            return new SimpleHttpResponse("false"); //directly return false
          }
        }
        if (!isInScriptRoots(source)) {
            return new SimpleHttpResponse("false");
        }
        if(isFile)
            Utils.deleteFile(source);
        else
            Utils.deleteDir(source);

        File file = new File(source);
        boolean exists = file.exists();
        if (!exists) {
            return new SimpleHttpResponse("true");
        } else {
            return new SimpleHttpResponse("false");
        }
    }

    /**
     * True when path's canonical form equals base's or starts with base plus a separator. The
     * separator keeps /scripts2 from counting as under /scripts. A null argument or an IOException
     * gives false.
     */
    private static boolean isUnder(String path, String base) {
        if (path == null || base == null) return false;
        try {
            String target = new File(path).getCanonicalPath();
            String root = new File(base).getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isInScriptRoots(String path) {
        // Checks both script-root lists, the default one and the one fetched with true, and skips
        // either list if it is null.
        String[][] rootSets = {Configuration.getScriptRoots(), Configuration.getScriptRoots(true)};
        for (String[] roots : rootSets) {
            if (roots == null) continue;
            for (String root : roots) {
                if (isUnder(path, root)) return true;
            }
        }
        return false;
    }

    public HttpResponse getEditorHistory(HttpRequest request){
        File file = new File(Configuration.getAbsoluteUserPath("config/editorhistory.txt"));
        return fileData(file);
    }

    public HttpResponse getEmailProperties(HttpRequest request){
        String path = Configuration.getEmailProperties();
        return new SimpleHttpResponse(path);
    }

    private HttpResponse fileData(File file){

        // A missing file gives an empty body, not an error.
        if (!file.exists()) {
            return new SimpleHttpResponse("");
        }

        String content = Utils.readFileAsString(file);
        return new SimpleHttpResponse(content);
    }

    /**
     * Resolves the file name under the htdocs spr/editor folder and returns empty content when the
     * canonical path falls outside that folder, for example "../x", or when the file is missing.
     */
    public HttpResponse readFileInEditor(HttpRequest request){
        String fileName = request.getParameter("file");
        File file = new File(Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/editor", fileName));

        if (!isUnder(file.getPath(), Utils.concatPaths(Configuration.getHtdocsRoot(), "spr/editor")) || !file.exists()) {
            return new SimpleHttpResponse("");
        }

        String content = Utils.readFileAsString(file);
        return new SimpleHttpResponse(content);
    }

    public HttpResponse getVersion(HttpRequest request){
        return new SimpleHttpResponse(Configuration.getVersion());
    }

    public HttpResponse getNodesInfo(HttpRequest request){
        File file = new File(Configuration.getAbsoluteUserPath("config/nodes_info.txt"));
        return fileData(file);
    }

    public HttpResponse getDiffMasterInfo(HttpRequest request){
        File file = new File(Configuration.getAbsoluteUserPath("config/diffmaster_info.txt"));
        return fileData(file);
    }

    public HttpResponse getAllReportsTypes(HttpRequest request){
        List<String> reportTypes = ReportType.getAllReportTypes();
        // Returns the report type names as a JSON array inside the no-cache and allow-all response
        // wrappers.
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(reportTypes.toArray(new String[reportTypes.size()]))));
    }

    /**
     * Lists the browser type names whose expanded path exists on disk, or whose force flag is set.
     */
    public HttpResponse getBrowserList(HttpRequest request){
        Map<String, BrowserType> browserTypes = BrowserTypesLoader.getBrowserTypes();
        ArrayList<String> list = new ArrayList<String>();
        Set<String> browserTypeNames = browserTypes.keySet();
        for (Iterator<String> iterator = browserTypeNames.iterator(); iterator.hasNext();) {
            BrowserType browserType = (BrowserType) browserTypes.get(iterator.next());
            String path = browserType.path();
            // "[$]" matches a literal dollar sign. The directories get forward slashes first,
            // because replaceAll treats backslashes in a replacement string as escapes.
            path = path.replaceAll("[$]sahiDir", Configuration.getBaseDir().replace('\\', '/'));
            path = path.replaceAll("[$]userDir", Configuration.getUserDataDir().replace('\\', '/'));
            String expanded = Utils.expandSystemProperties(path, true);
            if (browserType.force() || new File(expanded).exists()) {
                list.add(browserType.name());
            }
        }
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(list.toArray(new String[list.size()]))));
    }
    public HttpResponse allScriptsListJSON(HttpRequest request){
        // One suites flag picks both the root set and the file filter. The result maps each quoted
        // root to its script array, such as {"a": [...], "b": [...]}, and no roots give "{}".
        String[] dirs = Configuration.getScriptRoots("true".equals(request.getParameter("suites")));
        String json = "{";
        for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            String[] fileList = ScriptUtil.getScriptFiles(dir, "true".equals(request.getParameter("suites")));
            json += Utils.quoted(dir) + ":";
            json += Utils.toJSON(fileList);
            if (i < dirs.length - 1)
                json += ", ";
        }
        json += "}";
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(json));
    }

    public HttpResponse allScriptsDirListJSON(HttpRequest request){
        // Builds [{"id":0,"text":"<root>"},...], indexing each suite root by its position.
        String[] dirs = Configuration.getScriptRoots(true);
        String json = "[";
        for (int i = 0; i < dirs.length; i++) {
            json += "{";
            json += Utils.quoted("id")  + ":"+ i+","+ Utils.quoted("text")  + ":"+ Utils.quoted(dirs[i]);
            json += "}";

            if (i < dirs.length - 1)
                json += ",";
        }
        json += "]";
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(json));
    }

    public HttpResponse getStatus(HttpRequest request){
        String host = request.getParameter("host");
        String port = request.getParameter("port");
        String suiteId = request.getParameter("suiteId");
        String url;
        // With host and port it asks that master by absolute URL; otherwise it passes a relative
        // path to Utils.readURL. A missing suiteId appears as "null" in the URL.
        if(host!=null && port!=null){
            url = "http://" + host + ":" + port + "/_s_/dyn/in.co.torlevia.command.Master_getStatus?suiteId=" + suiteId;
        }else{
            url = "/_s_/dyn/in.co.torlevia.command.Master_getStatus?suiteId=" + suiteId;
        }
        String status = new String(Utils.readURL(url));
        return new SimpleHttpResponse(status);
    }
}
