/*
 * Serves the controller window's HTTP commands: each public method reads request parameters, acts
 * on a Session, and either returns an HttpResponse or only changes state. The Session is either
 * the request's own or one looked up through ModeManager from the applicationType and
 * modeSessionKey parameters, or their "2" variants. AR, file-path and refresh settings are then
 * copied to every session named in participatingModes. Controller-to-session messages go through
 * setMessageFromController; setMessageToController rewrites placeholder commands in
 * session-to-controller messages, and getMessageToController returns the newest one with logs,
 * recorded steps and state flags merged in. Static state shared by all instances is
 * activeSessions, keyed by application type in order of last report, and the cached update page.
 */
package net.sf.torlevia.command;

import in.co.torlevia.android.AndroidDeviceInfo;
import in.co.torlevia.android.AndroidDevicesLoader;
import in.co.torlevia.ios.IOSDeviceProps;
import in.co.torlevia.ios.IOSDevicesLoader;
import in.co.torlevia.metadata.Metadata;
import in.co.torlevia.mode.ModeManager;
import in.co.torlevia.util.EditorFunctionExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.playback.ScriptUtil;
import net.sf.torlevia.record.AccessorRepository;
import net.sf.torlevia.record.Recorder;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.script.JavaFormat;
import net.sf.torlevia.script.RubyFormat;
import net.sf.torlevia.script.SahiFormat;
import net.sf.torlevia.script.ScriptHelper;
import net.sf.torlevia.script.ScriptObject;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Diagnostics;
import net.sf.torlevia.util.ExcelPOI;
import net.sf.torlevia.util.RhinoJS;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class ControllerUI {
	private static final Logger logger = Logger.getLogger("net.sf.torlevia.command.ControllerUI");
    /**
     * Cached update page shared by every instance; null means showUpdate has not fetched it yet,
     * and an empty string means the fetch failed or the page was rejected.
     */
    private static String updateHTML = null;
    /**
     * Keyed by application type, holding the session that last posted a message for that type; the
     * LinkedHashMap keeps insertion order, which addSessionToActiveSessions turns into "most
     * recently reported last".
     */
    private static Map<String, Session> activeSessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>());

	/**
	 * Marks the request's session as having its window open and as manual; closed clears both
	 * flags again.
	 */
	public void opened(HttpRequest request) {
		Session session = request.session();
		session.setIsWindowOpen(true);
		session.setManual(true);
	}

	public void closed(HttpRequest request) {
		Session session = request.session();
		session.setIsWindowOpen(false);
		session.setManual(false);
	}

	/**
	 * The controller and TFC controller open/close handlers only toggle one flag each on the
	 * request's own session.
	 */
	public void controllerOpened(HttpRequest request) {
		request.session().setisControllerOpen(true);
	}

	public void controllerClosed(HttpRequest request) {
		request.session().setisControllerOpen(false);
	}

	
	public void tfcControllerOpened(HttpRequest request) {
		request.session().setisTFCControllerOpen(true);
	}

	public void tfcControllerClosed(HttpRequest request) {
		request.session().setisTFCControllerOpen(false);
	}
    
	/**
	 * Builds a URL on localhost at the configured port and hands it to open, which launches the
	 * desktop's default handler.
	 */
	public void openLogs(HttpRequest request) {
        String urlBase = "http://localhost:"+Configuration.getPort();
        String url = urlBase + "/_s_/dyn/pro/DBReports";
        open(url);
	}
	
	public void openDocs(HttpRequest request) {
        String urlBase = "http://localhost:"+Configuration.getPort();
        String url = urlBase + "/_s_/docs/";
        open(url);
	}
	
	/**
	 * Opens the editor page, adding dir and file as a query only when both parameters are present
	 * and non-empty.
	 */
	public void openEditor(HttpRequest request) {
		String dir = request.getParameter("dir");
		String file = request.getParameter("file");
        String urlBase = "http://localhost:" + Configuration.getPort();
        String url = urlBase + "/_s_/spr/editor/editor.html";

        // Spaces are swapped for a delimiter token before Utils.encode and turned into %20
        // afterwards, so a path like "my tests" ends up as "my%20tests" whatever encode would have
        // made of the space.
        if(file != null) file = file.replaceAll(" ", "__SAHIDELIMITER__");
        if(dir != null) dir = dir.replaceAll(" ", "__SAHIDELIMITER__");

        // If either value is missing or empty, the URL stays the bare editor page with no query
        // string.
        if(dir == null || dir.equals("") || file == null || file.equals(""))
        {
        	// Do nothing
        }
        else
        {
            url = urlBase + "/_s_/spr/editor/editor.html?dir="+Utils.encode(dir)+"&file="+Utils.encode(file);
        }
        
        
        // Runs on both branches; on the bare page it finds nothing to replace.
        url = url.replaceAll("__SAHIDELIMITER__", "%20");
        
        open(url);
	}
	
	/**
	 * Picks the platform's launcher: "open" on Mac, "cmd.exe /C start" on Windows, and "xdg-open"
	 * on any other system, with the URL appended as the last token.
	 */
	private void open(String url) {
        String cmd = null;
        if (Utils.isMac()) {
            cmd = "open ";
        } else if (Utils.isWindows()) {
            // If the URL contains "&" then cmd.exe splits it into multiple commands
            // Converting these to escaped "^&" will execute it as a single URL
            url = url.replace("&", "^&");
            cmd = "cmd.exe /C start ";
        } else {
            cmd = "xdg-open ";
        }
        cmd = cmd + url;
        try {
            // The command string is split into tokens by Utils.getCommandTokens and run as a
            // process; only a launch failure is caught, not the exit status of the process.
            Utils.executeAndGetProcess(Utils.getCommandTokens(cmd));
        } catch (Exception e) {
            // When launching fails, the stack trace is logged and a modal Swing warning dialog
            // tells the user the configure page's address instead.
            logger.warning(Utils.getStackTraceString(e));
            JOptionPane.showMessageDialog(null, "Please navigate to http://localhost:"+ Configuration.getPort() 
                    + "/_s_/dyn/ConfigureUI to configure browsers for Sahi", "Cannot Launch Link", JOptionPane.WARNING_MESSAGE);
        }
	}

	/**
	 * Rewrites function names in the posted code with SahiScript.modifyFunctionNames and returns
	 * it encoded with Utils.encode, uncached.
	 */
	public HttpResponse getSahiScript(HttpRequest request) {
		String code = request.getParameter("code");
		return new NoCacheHttpResponse(Utils.encode(SahiScript.modifyFunctionNames(code)));
	}

	public HttpResponse scriptsList(HttpRequest request) {
		// Lists scripts relative to the script currently loaded in the session's runner; suites
		// are included only when the suites parameter is exactly "true".
		return new NoCacheHttpResponse(ScriptUtil.getScriptsJs(getScriptPath(request.session()), "true".equals(request.getParameter("suites"))));
	}

	public HttpResponse scriptDirsList(HttpRequest request) {
		// Builds the script-root listing from the recorder's directory, so the session must
		// already have a recorder.
		return new NoCacheHttpResponse(ScriptUtil.getScriptRootsJs(request.session().getRecorder().getDir()));
	}


	/**
	 * Returns the configured script roots as a JSON array, wrapped in
	 * AccessControlAllowAllResponse like the browser and device lists.
	 */
	public HttpResponse scriptDirsListJSON(HttpRequest request) {
		String[] fileList = Configuration.getScriptRoots(true);
		return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(fileList)));
	}

	/**
	 * Reads the function-names file from the user-data config directory and returns one JSON array
	 * entry per line.
	 */
	public HttpResponse functionNameListJSON(HttpRequest request) {
        String functions = Utils.readFileAsString(Utils.concatPaths(net.sf.torlevia.config.Configuration.getUserdataConfigPath(), 
                Configuration.getFunctionNamesFile()));
        String json;
        // An empty file gives "[]" directly, because splitting "" would give a one-element array
        // holding an empty string.
        if("".equals(functions))
            json = "[]";
        else
            json = Utils.toJSON(functions.replace("\r\n", "\n").replace("\r", "\n").split("\n"));
        
		return new NoCacheHttpResponse(json);
	}
	
	/**
	 * Lists script files under the given dir; as with scriptsList, suites count only when the
	 * suites parameter is "true".
	 */
	public HttpResponse scriptsListJSON(HttpRequest request) {
		String dir = request.getParameter("dir");
		String[] fileList = ScriptUtil.getScriptFiles(dir, "true".equals(request.getParameter("suites")));
		return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(fileList)));
	}
	public HttpResponse scenariosListJSON(HttpRequest request) {
		String dir = request.getParameter("dir");
		String[] fileList = ScriptUtil.getScenarioFiles(dir);
		return new NoCacheHttpResponse(Utils.toJSON(fileList));
	}
	
	public HttpResponse sheetListJSON(HttpRequest request) {
		String dir = request.getParameter("dir");
		String[] fileList = ScriptUtil.getSheetFiles(dir);
		return new NoCacheHttpResponse(Utils.toJSON(fileList));
	}

	/**
	 * Returns the names of the browsers BrowserTypesLoader reports as available, as a JSON array.
	 */
	public HttpResponse getBrowserList(HttpRequest request) {
		List<String> list = BrowserTypesLoader.getAvailableBrowsers();

		return new AccessControlAllowAllResponse(new NoCacheHttpResponse(
				Utils.toJSON(list.toArray(new String[list.size()]))));
	}


	/**
	 * Returns the stored URL history as a JSON array, creating an empty history file first if none
	 * exists; a creation failure is only logged and reading goes ahead.
	 */
	public HttpResponse getURLHistory(HttpRequest request) {
		
		File file = new File(Configuration.getAbsoluteUserPath("config/urlhistory.txt"));
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		String urlsContent = Utils.readFileAsString(file);
		// Each '\r' becomes '\n', one pass turns each "\n\n" into "\n", and the text is trimmed
		// and split; "a\r\nb" gives ["a","b"], while an empty file gives [""].
		return new NoCacheHttpResponse(Utils.toJSON(urlsContent.replace('\r', '\n').replaceAll("\n\n","\n").trim().split("\n")));
	}
	
	/**
	 * Same steps as getURLHistory, applied to the recent-file list.
	 */
	public HttpResponse getRecentFileHistory(HttpRequest request) {
		
		File file = new File(Configuration.getAbsoluteUserPath("config/recent_file.txt"));
		
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
		
		String filesContent = Utils.readFileAsString(file);
		String json = Utils.toJSON(filesContent.replace('\r', '\n').replaceAll("\n\n","\n").trim().split("\n"));
		return new NoCacheHttpResponse(json);
	}

	
	/**
	 * Writes the checked scripts into selectedScripts.suite inside scriptDir and returns that
	 * file's path, so the client can run them as a suite.
	 */
	public HttpResponse getSuiteFile(HttpRequest request){
		
		String scriptDir = request.getParameter("scriptDir");
		String[] scriptRoots = net.sf.torlevia.config.Configuration.getScriptRoots();

		if (scriptDir == null || scriptDir.isEmpty()) {
			// With no scriptDir, the first configured script root is used, so at least one root
			// must be configured.
			scriptDir = scriptRoots[0];
		}
		
		// checkedNodes is a comma-separated list; each entry becomes one line of the suite file,
		// so "a.sah,b.sah" becomes two lines.
		String selectedScriptList = request.getParameter("checkedNodes").replace(",", "\n");
		
		String suitePath = Utils.concatPaths(scriptDir, "selectedScripts.suite");
		
		try {
			// A failure to create the file is only logged; the write below still runs with the
			// script roots passed in.
			Utils.createNewFile(suitePath);
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		
		Utils.restrictedWriteFile(scriptRoots, selectedScriptList, suitePath, true);
		return new NoCacheHttpResponse(suitePath);
	}

    /**
     * Adds the URL as a new line at the end of the history file; the false flag is the opposite of
     * the true that saveFunction uses after rebuilding a whole file.
     */
    public void addURLHistory(HttpRequest request) {
        String url = request.getParameter("url");
        Utils.writeFile("\r\n" + url, Configuration.getAbsoluteUserPath("config/urlhistory.txt"), false);
    }
    
    /**
     * Does nothing unless the recent-file option is enabled; otherwise the file name is written
     * with a trailing "\n".
     */
    public void addRecentFileHistory(HttpRequest request) throws IOException {
    		boolean isRecentFileOptionEnable= Configuration.isRecentFileOptionEnable();
    		if(isRecentFileOptionEnable) {
    			String fileName = request.getParameter("fileName");
    			Utils.writeFile(fileName+"\n", Configuration.getAbsoluteUserPath("config/recent_file.txt"), false);
    		}
    }
    
    /**
     * Trims the url parameter and hands it to Configuration to record as an SSL host/port history
     * entry.
     */
    public static void addURLHistoryForSslHostPortUrlsIfNotExists(HttpRequest request) {
        String url = request.getParameter("url");
        url = url.trim();
        Configuration.addSSLHostPortHistory(url);
    }

    /**
     * Gives the file path of the script loaded in the session's runner, with double quotes and
     * backslashes escaped, or "" when there is no runner or no script.
     */
    private String getScriptPath(Session session) {
        RhinoScriptRunner scriptRunner = (RhinoScriptRunner) session.getScriptRunner();
        if (scriptRunner == null) {
            return "";
        }

        SahiScript script = scriptRunner.getScript();
        return script == null ? "" : Utils.escapeDoubleQuotesAndBackSlashes(script.getFilePath());
    }
    
    /**
     * Reports OS facts as "key_$sahi$_:value_$sahi$_;" pairs, for example
     * "osname_$sahi$_:Linux_$sahi$_;", so the client can split first on the pair separator and
     * then on the key marker.
     */
    public  HttpResponse getOSInfo (HttpRequest request) {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("osname_$sahi$_:");
    	sb.append(System.getProperty("os.name")+"_$sahi$_;");
    	sb.append("osversion_$sahi$_:");
    	sb.append(System.getProperty("os.version")+"_$sahi$_;");
    	sb.append("osarch_$sahi$_:");
    	sb.append(System.getProperty("os.arch")+"_$sahi$_;");
    	sb.append("istasklistavailable_$sahi$_:");
    	sb.append(Diagnostics.TASKLIST_STATUS + "_$sahi$_;");
		sb.append("iscertutilavailable_$sahi$_:");
		// The last pair has no trailing "_$sahi$_;", so splitting on it leaves no empty final
		// entry.
		sb.append(Configuration.isCertUtilAvailable());
    	
    	return new SimpleHttpResponse(sb.toString());
    }
    


    /**
     * Same pair format as getOSInfo, covering the Java home, the Java version, and whether keytool
     * and jarsigner were found.
     */
    public HttpResponse getJavaInfo(HttpRequest request)  {
    	StringBuffer sb = new StringBuffer();
    	sb.append("javadir_$sahi$_:");
    	sb.append(System.getProperty("java.home")+"_$sahi$_;");
    	sb.append("javaversion_$sahi$_:");
    	sb.append(System.getProperty("java.version")+"_$sahi$_;");
    	sb.append("iskeytoolavailable_$sahi$_:");
    	sb.append(Configuration.isKeytoolFound()+"_$sahi$_;");
    	sb.append("isjarsigneravailable_$sahi$_:");
	    sb.append(Configuration.isJarsignerFound());
    	return new SimpleHttpResponse(sb.toString());
    }
    
    /**
     * Turns the change log into HTML text: each line ending of any style becomes "<br/>", and each
     * tab becomes four non-breaking spaces.
     */
    public HttpResponse getChangeLog(HttpRequest request) {
        String dataStr = Utils.readFileAsString(Configuration.getChangeLogFilePath());
        dataStr = dataStr.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br/>");
        dataStr = dataStr.replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
        return new NoCacheHttpResponse(dataStr);
    }



    public HttpResponse getSahiVersion(HttpRequest request) {
        return new SimpleHttpResponse(Configuration.getVersionTimeStamp());
	}

	/**
	 * Reads a script from dir/file; the content is read through restrictedReadFileAsString with
	 * the configured script roots.
	 */
	public HttpResponse getScript(HttpRequest request) {
		String dir = request.getParameter("dir");
		String fileName = request.getParameter("file");
		// A name with no dot anywhere gets ".sah" added, so "login" becomes "login.sah" while
		// "login.js" is kept as it is.
		if (fileName.indexOf(".") == -1) {
			fileName = fileName + ".sah";
		}
		String filePath = Utils.concatPaths(dir, fileName);
		String scriptContent = "";
		File file = new File(filePath);
		// A missing file gives an empty body, not an error.
		if (file.exists()) {
			String[] scriptRoots = Configuration.getScriptRoots();
			scriptContent = Utils.restrictedReadFileAsString(scriptRoots,filePath);
		}
		return new SimpleHttpResponse("" + scriptContent);
	}

	/**
	 * Writes script contents to dir/file, adding ".sah" as getScript does; contents replace the
	 * file unless append is "true".
	 */
	public void saveScript(HttpRequest request) {
		String dir = request.getParameter("dir");
		String fileName = request.getParameter("file");
		if (fileName.indexOf(".") == -1) {
			fileName = fileName + ".sah";
		}
		String contents = request.getParameter("contents");
		// Overwriting is the default; only append exactly equal to "true" switches to appending.
		boolean overWrite = !"true".equals(request.getParameter("append"));
        String filePath = Utils.concatPaths(dir, fileName);
		File file = new File(filePath);
		
		String[] scriptRoots = Configuration.getScriptRoots();
		// When appending to an existing file that ends without a line break, a separator is
		// written first, so "a" plus "b" becomes "a", newline, "b" rather than "ab".
		if (file.exists() && !overWrite) {

			String fileContent = Utils.restrictedReadFileAsString(scriptRoots,file);
			if (!(fileContent.endsWith(System.getProperty("line.separator")) || fileContent.endsWith("\n")))
				Utils.restrictedWriteFile(scriptRoots, System.getProperty("line.separator") + contents, filePath, overWrite);
			else
				Utils.restrictedWriteFile(scriptRoots, contents, filePath, overWrite);
		} else {
			Utils.restrictedWriteFile(scriptRoots,contents, filePath, overWrite);
		}
	}

	/**
	 * Returns action keywords when type is "action" and all keywords otherwise.
	 */
	public HttpResponse getKeyWords(HttpRequest request) {
		ArrayList<String> keyWords = null;
		if ("action".equals(request.getParameter("type"))) {
			keyWords = SahiScript.getActionKeyWords();
		} else {
			keyWords = SahiScript.getKeyWords();
		}
		// Starting with ";" and ending every word with ";" gives ";_click;_setValue;", so each
		// keyword sits between two separators, first and last included.
		StringBuilder sb = new StringBuilder(";");
		for (Iterator<String> iterator = keyWords.iterator(); iterator.hasNext();) {
			String keyWord = iterator.next();
			sb.append(keyWord);
			sb.append(";");
		}
		return new NoCacheHttpResponse(sb.toString());
	}

	/**
	 * Loads the translator script, puts the posted Java text where its "<java_string>" marker is,
	 * and runs it with RhinoJS; the script's output is returned as the steps.
	 */
	public HttpResponse translateJavaToSahi(HttpRequest request) {
		String js = new String(Utils.readCachedFile(Configuration.getAbsolutePath("htdocs/spr/translator.js")));
		String javaS = request.getParameter("java");
		// The text is placed as is, with no quoting, so it becomes part of the script source.
		js = js.replace("<java_string>", javaS);
		// The Java text runs as script, in a scope without access to Java
		String steps = new RhinoJS().execute(js, true);
		try {
			return new NoCacheHttpResponse(steps);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Serves the generated root CA certificate as a download in the requested format.
	 */
	public HttpResponse getRootCert(HttpRequest request) {
		String type = request.getParameter("type");
		// Only "crt", "der" or "pem" are accepted; anything else, or no type at all, falls back to
		// "crt", so the file name is always one of three known names.
		if (type == null || (!type.equals("crt") && !type.equals("der") && !type.equals("pem"))) {
			type = "crt";
		}
		// Makes sure the certificate generation files exist before the file response points at
		// new_ca.<type>.
		SSLHelper.checkAndCreateCertGenFiles();
		NoCacheHttpResponse response = new NoCacheHttpResponse(new HttpFileResponse(Configuration.getAbsoluteUserPath("certgen/X509CA/ca/new_ca." + type)));
		response.setHeader("Content-Disposition", "attachment; filename=new_ca." + type);
		response.resetRawHeaders();
		return response;
	}

	/**
	 * Turns AR on or off and sets the AR file path, first on the target session and then on every
	 * participating session.
	 */
	public void setIsARFromController(HttpRequest request){
		Session session = getSessionForApplicationType2(request);
		// participatingModes holds "appType:key" entries joined by "__SAHIDELIMITER__"; each key
		// is resolved through ModeManager.
		String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
		
		boolean isAR = request.getParameter("isAR").equals("true");
		session.setARFromController(isAR);
		setAROnParticipatingSessions(isAR, participatingModes);
		
		String arFilePath = request.getParameter("arfilepath");
		session.setARFilePathFromController(arFilePath);
		setARFilePathOnParticipatingSessions(arFilePath, participatingModes);
	
	}
	
	/**
	 * Sets the AR file path on the target session and copies it to the participants; a blank path
	 * is not copied to them.
	 */
	public void setARFilePathFromController(HttpRequest request){
		Session session = getSessionForApplicationType2(request);
		String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
		
		String arFilePath = request.getParameter("arfilepath");
		String arCSVFileVersion = request.getParameter("arCSVFileVersion");
		session.setARFilePathFromController(arFilePath);
		setARFilePathOnParticipatingSessions(arFilePath, participatingModes);
	
	}

	/**
	 * Passing null as the path means only the CSV version is copied to the participants, and they
	 * are still flagged as AR-refreshed.
	 */
	public void setARFileVersionFromController(HttpRequest request){
		Session session = getSessionForApplicationType2(request);
		String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
		String arCSVFileVersion = request.getParameter("arCSVFileVersion");
		session.setArCSVFileVersionFromController(arCSVFileVersion);
		setARFilePathOnParticipatingSessions(null, arCSVFileVersion, participatingModes);
	}
	
	/**
	 * Sets the AR flag on each participating session and flags it as refreshed.
	 */
	private void setAROnParticipatingSessions(boolean isAR, String[] participatingModes){
		
		for(int i = 0; i < participatingModes.length; i++){
			
			// Each entry must contain a colon; without one, index 1 does not exist and the loop
			// throws before reaching later entries.
			String[] appType_key = participatingModes[i].split(":");
			Session participant = ModeManager.getInstance().getSession(appType_key[0], appType_key[1]);
			participant.setARFromController(isAR);
			participant.setARRefreshed(true);
		}
		
	}
	
	/**
	 * Path-only form of the method below, with no CSV version.
	 */
	private void setARFilePathOnParticipatingSessions(String arFilePath,String[] participatingModes){
		setARFilePathOnParticipatingSessions(arFilePath, null, participatingModes);
	}
	
	/**
	 * Flags every participant as AR-refreshed, but copies the path and version only when they are
	 * not blank, so a null argument leaves that participant value unchanged.
	 */
	private void setARFilePathOnParticipatingSessions(String arFilePath,String arCSVFileVersion, String[] participatingModes){
		
		for(int i = 0; i < participatingModes.length; i++){
			
			String[] appType_key = participatingModes[i].split(":");
			Session participant = ModeManager.getInstance().getSession(appType_key[0], appType_key[1]);
			participant.setARRefreshed(true);
			if(!Utils.isBlankOrNull(arFilePath)) {
				participant.setARFilePathFromController(arFilePath);
			}
			if(!Utils.isBlankOrNull(arCSVFileVersion)) {
				participant.setArCSVFileVersionFromController(arCSVFileVersion);
			}
		}
		
	}
	
	/**
	 * Stores the file path and scripts root on the target session and copies the file path, but
	 * not the scripts root, to each participant.
	 */
	public void setFilePathFromController(HttpRequest request){
		Session session = getSessionForApplicationType2(request);
		String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
		
		String filePath = request.getParameter("filePath");
		session.setFilePathFromController(filePath);

		String scriptsRootDir = request.getParameter("scriptsRootDir");
		session.setScriptsRootDirFromController(scriptsRootDir);

		setFilePathOnParticipatingSessions(filePath, participatingModes);
	
	}
	
	/**
	 * A blank path leaves every participant's stored path unchanged.
	 */
	private void setFilePathOnParticipatingSessions(String filePath,String[] participatingModes){
		
		for(int i = 0; i < participatingModes.length; i++){
			
			String[] appType_key = participatingModes[i].split(":");
			Session participant = ModeManager.getInstance().getSession(appType_key[0], appType_key[1]);
			if(!Utils.isBlankOrNull(filePath)) {
				participant.setFilePathFromController(filePath);
			}
		}
		
	}

	/**
	 * Delivers a controller message to the session chosen by applicationType2/modeSessionKey2,
	 * filling in eval-string placeholders first.
	 */
	public void setMessageFromController(HttpRequest request) {
	    Session session = getSessionForApplicationType2(request);
        String msg = request.getParameter("msg");
        String context = request.getParameter("context");
		ApplicationType applicationType = ApplicationType.getApplicationType(request.getParameter("applicationType2"));
		// Messages with the "$__sahiEvalString__" placeholder carry the step to evaluate in the
		// separate evalString parameter.
		if (msg.contains("$__sahiEvalString__")) {
			String evalString = request.getParameter("evalString");
			// For application types that are not browser-like, only eval strings containing
			// identifyAndDisplay, or containing _CallUpDown on WINDOWS, go through; any other
			// message is dropped here without being stored.
			if(!applicationType.isBrowserLike() && 
			    !(evalString.indexOf("identifyAndDisplay") != -1 ||
			      (applicationType.equals(ApplicationType.WINDOWS) && evalString.indexOf("_CallUpDown") != -1))) return;
			
			// This copy is taken before the AR expansion below, so without addSahi the message
			// gets the unexpanded step, while the JSON form further down always uses the expanded
			// one.
			String evalStringToReplace = evalString;
			
			// With AR on, accessor-repository keys in the step are expanded to their accessors.
			if(session.isAR()){
				evalString = modifyIfEvalString(evalString, session);
			}
			
			if ("true".equals(request.getParameter("addSahi"))) {
				evalStringToReplace = SahiScript.modifyFunctionNamesInJSON(evalString);
			}
			// The placeholder is replaced together with its surrounding quotes by the quoted step,
			// so the message stays valid JSON.
			msg = msg.replace("\"$__sahiEvalString__\"", Utils.quote(evalStringToReplace));
			if (msg.contains("$__sahiEvalStringJSON__")) {
				try {
					// The context has its "_sahi." prefix removed before conversion; a conversion
					// failure is logged and leaves the JSON placeholder in the message.
					String evalStringToReplaceJSON = SahiScript.convertStepToJSON(evalString, context.replace("_sahi.", ""));
					msg = msg.replace("\"$__sahiEvalStringJSON__\"", evalStringToReplaceJSON);
				} catch (Exception e) {
				    logger.warning(Utils.getStackTraceString(e));
				}
			}
		} else if ("true".equals(request.getParameter("addSahi"))) {
			msg = SahiScript.modifyFunctionNamesInJSON(msg);
		}
		if (applicationType.equals("WINDOWS") || applicationType.equals("SAP") || applicationType.equals("ANDROID") ||
		        applicationType.equals("JAVA_APPLET") 
		        || applicationType.equals("JAVA") 
		        || applicationType.equals("IOS")) {
			msg = addJsonAccessor(msg, context);
		}
        // The message and context are stored on the session under the parsed application type.
        session.setMessageFromController(applicationType, msg, context);
	}

	/**
	 * For assert and setAnchor commands, rebuilds the JSON message with a jsonAccessor field
	 * first, followed by every original key; any other command comes back unchanged.
	 */
	private String addJsonAccessor(String msg, String context) {
		NativeObject obj = (NativeObject) parseJSON(msg);
		if (obj.get("command") == null) {
			return msg;
		}
		String command = obj.get("command").toString();
		String accessor = "";
		// The window name is the context without a leading "_sahi.", which is the form
		// convertStepToJSON receives.
		String win = context;
		if (win.startsWith("_sahi.")) {
			win = win.replaceFirst("_sahi.", "");
		}
		// assert takes the accessor from the "accessor" field, setAnchor from the "value" field; a
		// missing field leaves the accessor empty and the message unchanged.
		if (command.equals("assert")) {
			if (obj.get("accessor") != null) {
				accessor = obj.get("accessor").toString();
			}
		} else if (command.equals("setAnchor")) {
			if (obj.get("value") != null) {
				accessor = obj.get("value").toString();
			}
		}
		if (!accessor.isEmpty()) {
			String jsonAccessor = SahiScript.convertStepToJSON(accessor, win);
			// Each original value is turned back into text with toString and passed through
			// Utils.quoted, so numbers and booleans come out as strings in the rebuilt message.
			msg = "{" + Utils.quoted("jsonAccessor") + ":" + Utils.quoted(jsonAccessor) + ",";
			Set<Object> keys = obj.keySet();
			for (Iterator<Object> iterator = keys.iterator(); iterator.hasNext();) {
				Object key = iterator.next();
				String k = key.toString();
				String v = obj.get(k) != null ? obj.get(k).toString() : null;
				msg += Utils.quoted(k) + ":" + Utils.quoted(v) + ",";
			}
			// Drops the comma left after the last pair before closing the object.
			msg = msg.substring(0, msg.length() - 1);
			msg += "}";
		}
		return msg;
	}

	
	/**
	 * Expands accessor-repository keys in the step using the recorder's repository, or a new one
	 * built from the session's AR file; a blank path or a missing file returns the step unchanged.
	 */
	private String modifyIfEvalString(String evalString, Session session) {
		Recorder recorder = session.getRecorder();
		String arFilePath = session.getARFilePath();
		if(!Utils.isBlankOrNull(arFilePath)){

			if(Utils.isBlankOrNull(arFilePath) || new File(arFilePath).exists()){
				AccessorRepository repo = recorder.getAccessorRepository();
				// A repository built here is not stored on the recorder, so it is used only for
				// this one call.
				if (repo == null) repo = new AccessorRepository(arFilePath);
		
				return repo.expandARContents(evalString);
			}
		}
		
		return evalString;
	}
	
	/**
	 * Reloads the accessor repository from the session's AR file and answers "true" or "false", or
	 * a message when the file does not exist.
	 */
	public SimpleHttpResponse refreshAR(HttpRequest request){
		
		boolean result = false;
		String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
		Session session = getSessionForApplicationType2(request);
		// Requires AR to be on and a recorder to exist; otherwise the answer is "false" and no
		// participant is touched.
		if(session.isAR() && session.getRecorder() != null){
			String arFilePath = session.getARFilePath();
			if(!Utils.isBlankOrNull(arFilePath)){
				if(!new File(arFilePath).exists()){
					return new SimpleHttpResponse("AR file not exists.");
				}
				
				AccessorRepository repo = session.getRecorder().getAccessorRepository();
				// A repository created here is stored on the recorder before refreshing, so later
				// lookups use the reloaded contents.
				if (repo == null) repo = new AccessorRepository(arFilePath);
				session.getRecorder().setAccessorRepository(repo);
				repo.refreshARContents(arFilePath, null);
				
				result = true;
			}
		}
		
		// Only a successful refresh flags the participating sessions as refreshed.
		if(result) setIsRefreshedAROnParticipatingSessions(true, participatingModes);
		
		return new SimpleHttpResponse(result?"true":"false");
	}
	
	/**
	 * Sets the given refreshed flag on each "appType:key" participant.
	 */
	private void setIsRefreshedAROnParticipatingSessions(boolean isARRefreshed, String[] participatingModes){
		
		for(int i = 0; i < participatingModes.length; i++){
			
			String[] appType_key = participatingModes[i].split(":");
			Session participant = ModeManager.getInstance().getSession(appType_key[0], appType_key[1]);
			participant.setARRefreshed(isARRefreshed);
		}
		
	}
	

	/**
	 * Receives a message from a session for the controller, records which session last reported
	 * for its application type, and stores the rewritten message with its timestamp.
	 */
	public void setMessageToController(HttpRequest request) {
		String applicationType = request.getParameter("applicationType");

		Session session = request.session();
		// Registration runs before the WINDOWS filter below, so a session whose message is then
		// dropped is still listed as active.
		addSessionToActiveSessions(session, applicationType);
        String ts = request.getParameter("ts");
        // With Windows recording and identification disabled, only messages mentioning
        // showOpenWindowsList are kept; blank or other messages return before the timestamp is
        // set.
        if(applicationType.equalsIgnoreCase("WINDOWS") && !Configuration.isEnableRecordingAndIdentificationForWindows()) {
        	String reqMessage = request.getParameter("msg");
        	if(Utils.isBlankOrNull(reqMessage) || !reqMessage.contains("showOpenWindowsList")) return;
        }
		// A missing ts counts as 0, which never beats another session in
		// getLatestFromParticipatingSessions; a non-numeric ts makes parseLong throw.
		if (Utils.isBlankOrNull(ts)) {
			ts = "0";
		}
		session.setMessageToControllerTimeStamp(Long.parseLong(ts));

		String msg = request.getParameter("msg");
		// Placeholder commands are replaced here, before storing, so the controller receives the
		// finished accessor, step or assertion text.
		msg = modifyMessage(msg, applicationType, session);
		session.setMessageToController(msg);
	}

	/**
	 * Puts the session under its application type as the newest entry of activeSessions.
	 */
	public static void addSessionToActiveSessions(Session session, String applicationType) {
		synchronized (activeSessions) {
			// The remove is needed because putting an existing key into a LinkedHashMap keeps its
			// old position; removing first moves the type to the end, the order that
			// getAllParticipatingSessions reverses.
			if(activeSessions.get(applicationType) != null) activeSessions.remove(applicationType);
			activeSessions.put(applicationType, session);
		}
	}

	/**
	 * Parses the message and passes it to the matching placeholder handler; a message with no
	 * command, or any other command, is returned unchanged.
	 */
	public static String modifyMessage(String msg, String applicationType, Session session) {
		NativeObject obj = (NativeObject) parseJSON(msg);
		if (obj.get("command") == null) {
			return msg;
		}
		String command = obj.get("command").toString();
		if (command == null) return msg;
		// Both show-accessor and show-steps placeholders go to the same handler, which fills in
		// the accessor, step and popup prefix.
		if (command.equals("$__FORMATSCRIPT_AND_SHOWACCESSOR__") || command.equals("$__FORMATSCRIPT_AND_SHOWSTEPS__")) {
		    msg = processShowAccessorOrShowStepCommand(msg, applicationType, session);
		} else if (command.equals("$__GETASSERTIONS_AND_SHOWSTEPS__")) {
		    msg = processAssertCommand(msg, applicationType, session);
		}
		return msg;
	}

	/**
	 * Formats the recorded script object in the configured controller language and puts the
	 * accessor, AR key, step and popup prefix into the message's placeholders.
	 */
	private static String processShowAccessorOrShowStepCommand(String msg, String applicationType,
			Session session) {
		NativeObject obj = (NativeObject) parseJSON(msg);
		Recorder recorder = session.getRecorder();

		String controllerMode = net.sf.torlevia.config.Configuration.getControllerMode();
		
		NativeObject jsonNO = (NativeObject) obj.get("scriptObject");
		ScriptObject scriptObject = new ScriptObject(jsonNO);
		String arFilePath = session.getARFilePath();
		
		String accessor = "";
		String step = "";
		String prefix = scriptObject.getPrefix();
		String arkey = "";
		ArrayList<String> accessorList = null;
		String objType = scriptObject.getType();

		if (controllerMode.equalsIgnoreCase("java")) {
			JavaFormat javaFormat = new JavaFormat(scriptObject, ApplicationType.getApplicationType(applicationType));
			accessor = javaFormat.getAccessorString();
			// Sets back the type read before the JavaFormat was built, so format sees the original
			// type.
			scriptObject.setType(objType);
			step = javaFormat.format(scriptObject);
		} else if (controllerMode.equalsIgnoreCase("ruby")) {
			 // Ruby mode fills only the accessor; the step and AR key stay empty strings.
			 accessor = new RubyFormat(scriptObject, ApplicationType.getApplicationType(applicationType)).format();
		} else {
			SahiFormat sahiFormat = new SahiFormat(scriptObject);
			accessor = sahiFormat.getAccessorString();
			accessorList = sahiFormat.getAccessors();
			step = sahiFormat.format();
			// An AR key is looked up only in the default format, with AR on and an existing AR
			// file; it is the repository key of the first accessor, or "" when there is none or
			// the lookup returns null.
			if (session.isAR() && !Utils.isBlankOrNull(arFilePath)) {
				if (new File(arFilePath).exists()) {
					AccessorRepository repo = recorder.getAccessorRepository();
					if (repo == null) {
						String version = session.getArCSVFileVersion();
						repo = new AccessorRepository(arFilePath, version);
					}
					arkey = accessorList.size() > 0 ? repo.getKey(accessorList.get(0)) : "";
					if (arkey == null) arkey = "";	
				}
			}
		}
		
		// Quoted placeholders are replaced together with their quotes by quoted values; the AR key
		// placeholder is replaced with the bare key, and the command placeholder becomes
		// "showAccessor" or "showSteps".
		msg = msg
				.replace("\"$__SAHI_REPLACE_ACCESSOR__\"", Utils.quoted(accessor != null ? accessor : ""))
				.replace("$__FORMATSCRIPT_AND_SHOWACCESSOR__", "showAccessor")
				.replace("$__SAHI_REPLACE_ARKEY__",arkey)
				.replace("$__FORMATSCRIPT_AND_SHOWSTEPS__", "showSteps")
				.replace("\"$__SAHI_REPLACE_STEP__\"", Utils.quoted(step))
				.replace("\"$__SAHI_REPLACE_POPUP__\"", Utils.quoted(prefix));

		return msg;
	}
	
    /**
     * Builds assertion text for the accessor, value and type in the script object and puts it into
     * the message, renaming the command to showSteps.
     */
    private static String processAssertCommand(String msg, String applicationType, Session session) {
        String controllerMode = Configuration.getControllerMode();
        String arFilePath = session.getARFilePath();
        Recorder recorder = session.getRecorder();
        NativeObject obj = (NativeObject) parseJSON(msg);
        NativeObject jsonNO = (NativeObject) obj.get("scriptObject");
        String assertions = "";
        String accessor = jsonNO.get("accessor").toString();
        String value = jsonNO.get("value").toString();
        String type = jsonNO.get("type").toString();
        // Java mode uses JavaFormat; Ruby mode builds no assertions, leaving an empty quoted
        // string in the message.
        if(controllerMode.equalsIgnoreCase("java")) {
	        JavaFormat javaFormat = new JavaFormat();
	        assertions = javaFormat.getAssertions(accessor, value, type);
        } else if(!controllerMode.equalsIgnoreCase("ruby")) {
	        SahiFormat sahiFormat = new SahiFormat();
	        String arkey = null;
			if (session.isAR() && !Utils.isBlankOrNull(arFilePath)) {
				if (new File(arFilePath).exists()) {
					AccessorRepository repo = recorder.getAccessorRepository();
					if (repo == null) {
						repo = new AccessorRepository(arFilePath);
					}
					arkey = repo.getKey(accessor);
				}
			}
	        // With AR on and a matching repository key, the assertions use the key instead of the
	        // raw accessor, so "_link(0)" can become its repository name.
	        assertions = sahiFormat.getAssertions(arkey != null ? arkey : accessor, value, type);
        }
        msg = msg.replace("$__GETASSERTIONS_AND_SHOWSTEPS__", "showSteps").replace("\"$__SAHI_REPLACE_ASSERTIONS__\"",
                Utils.quoted(assertions));
        return msg;
    }
    
	/**
	 * Looks up the session from applicationType and modeSessionKey; the "2" variant below reads
	 * applicationType2 and modeSessionKey2.
	 */
	public Session getSessionForApplicationType(HttpRequest request) {
		return getSessionForApplicationType(request, "");
	}
	public Session getSessionForApplicationType2(HttpRequest request) {
		return getSessionForApplicationType(request, "2");
	}

	private Session getSessionForApplicationType(HttpRequest request, String suffix) {
		String applicationType = request.getParameter("applicationType" + suffix);
		
		// A blank application type falls back to the request's own session without asking
		// ModeManager.
		if(Utils.isBlankOrNull(applicationType)) return request.session();
		
		String modeSessionKey = request.getParameter("modeSessionKey" + suffix);
		return ModeManager.getInstance().getSession(applicationType, modeSessionKey);
	}

    /**
     * Returns the participating session with the newest message-to-controller timestamp, starting
     * from the applicationType2 session with a baseline of 0.
     */
    public Session getLatestFromParticipatingSessions(HttpRequest request) {
        String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
        Session session = getSessionForApplicationType2(request);
        long timeStamp = 0L;
        for (int i = 0; i < participatingModes.length; i++) {
            String[] appType_key = participatingModes[i].split(":");
            Session s = getSession(appType_key[0], appType_key[1]);
            long ts = s.getMessageToControllerTimeStamp();
            // Only a strictly greater timestamp wins, so on a tie the earlier entry stays; for
            // timestamps 5, 9, 9 the second entry is chosen, and if every timestamp is 0 the
            // applicationType2 session is kept.
            if (ts > timeStamp) {
                timeStamp = ts;
                session = s;
            }
        }
        return session;
    }

    
    /**
     * Runs the same selection as getLatestFromParticipatingSessions but reports each candidate's
     * id, formatted timestamp and last message as HTML lines.
     */
    public HttpResponse getLatestFromParticipatingSessionsDebug(HttpRequest request) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM HH:mm:ss:S");
        String[] participatingModes = request.getParameter("participatingModes").split("__SAHIDELIMITER__");
        StringBuilder sb = new StringBuilder();
        Session session = getSessionForApplicationType2(request);
        sb.append("Before participatingModes - SessionId = " + session.id() + ", timestamp = " + simpleDateFormat.format(session.getMessageToControllerTimeStamp()) + ", lastMessage = " + session.getLastMessageToController() + "<br/><br/>" );
        
        
        
        long timeStamp = 0L;
        for (int i = 0; i < participatingModes.length; i++) {
            String[] appType_key = participatingModes[i].split(":");
            Session s = getSession(appType_key[0], appType_key[1]);

            sb.append(appType_key[0] + " - SessionId = " + s.id() + ", timestamp = " + simpleDateFormat.format(s.getMessageToControllerTimeStamp()) + ", lastMessage = " + s.getLastMessageToController() + "<br/><br/>" );
            long ts = s.getMessageToControllerTimeStamp();
            if (ts > timeStamp) {
                timeStamp = ts;
                session = s;
            }
        }
        sb.append("Latest - SessionId = " + session.id() + ", timestamp = " + simpleDateFormat.format(session.getMessageToControllerTimeStamp())+ ", lastMessage = " + session.getLastMessageToController() + "<br/><br/>" );
        return new SimpleHttpResponse(sb.toString());
    }
    
    
    /**
     * Participant lookups here pass true as ModeManager's third argument, unlike the two-argument
     * calls used elsewhere.
     */
    public Session getSession(String applicationType, String modeSessionKey) {
        return ModeManager.getInstance().getSession(applicationType, modeSessionKey, true);
    }
	

	/**
	 * Polled by the controller: returns the newest participating session's message, with playback
	 * logs, recorded steps, recording and step-in-progress flags and, for TFC, its TFC message
	 * merged in.
	 */
	public HttpResponse getMessageToController(HttpRequest request) {
		Session session = request.session();
		// Polling marks the request's own session as manual.
		session.setManual(true);
		String controllerId = request.getParameter("controllerid");
		
		Session latestSession = getLatestFromParticipatingSessions(request);
		
		// The controller id is passed to the chosen session, which picks the message it returns.
		String message = latestSession.getMessageToController(controllerId);
		
		// Logs and recorded steps come from the request's own session, not from the chosen
		// participant.
		String logs = getPlaybackLogs(session);
		if(!Utils.isBlankOrNull(logs)){
			String logsPart = "\"logs\":" + Utils.quote(logs);
			// Merging works on text: a null or "{}" message becomes a new object, and one ending
			// in "}" has the part inserted before the brace, so {"a":1} plus logs "x" becomes
			// {"a":1, "logs":"x"}.
			if(message == null || "{}".equals(message)){
				message = "{" + logsPart + "}";
			}else if(message.endsWith("}")) {
				message = message.substring(0, message.length() - 1) + ", " +  logsPart + "}";
			}
		}

		String recordedSteps = getRecoredSteps(session);

		if(!Utils.isBlankOrNull(recordedSteps)){
			String recsPart = "\"recordedSteps\":" + Utils.quote(recordedSteps);
			if(message == null || "{}".equals(message)){
				message = "{" + recsPart + "}";
			}else if(message.endsWith("}")) {
				message = message.substring(0, message.length() - 1) + ", " +  recsPart + "}";
			}
		}

		// The state flags are always added, so even with no message the reply is at least
		// {"isRecording":..., "isStepInProgress":...}.
		String state = "\"isRecording\":" + session.isRecording();
		message = addToJSON(message, state);

		boolean inProgress = false;
		ScriptRunner scriptRunner = session.getScriptRunner();
		if(scriptRunner != null){
			inProgress = scriptRunner.isStepExecutionInProgress();
		}
		state = "\"isStepInProgress\":" + inProgress;
		message = addToJSON(message, state);

		// The TFC message is read from the chosen participant and added only when the tfc
		// parameter is "true" and the message is not blank.
		boolean isTfc = "true".equals(request.getParameter("tfc"));
		if(isTfc){
			String tfcMessage = latestSession.getMessageToTFC();
			if(!Utils.isBlankOrNull(tfcMessage)){
				String tfcMessagePart = "\"tfcMessage\":" + Utils.quote(tfcMessage);
				message = addToJSON(message, tfcMessagePart);
			}
		}

		logger.fine("getMessageToController > " + message);
		return new SimpleHttpResponse("" + message);
	}

    /**
     * Appends a JSON name/value fragment to an object held as text; a message that is neither
     * null, "{}", nor ending in "}" is returned without the part.
     */
    private String addToJSON(String message, String part) {
		if(message == null || "{}".equals(message)){
			message = "{" + part + "}";
		}else if(message.endsWith("}")) {
			message = message.substring(0, message.length() - 1) + ", " +  part + "}";
		}return message;
	}

    /**
     * Gives the runner's last steps with results, or "" when the session has no runner.
     */
    private String getPlaybackLogs(Session session) {
        ScriptRunner scriptRunner = session.getScriptRunner();
        if (scriptRunner != null) {
            return scriptRunner.getLastStepsWithResult();
        }
        return "";
    }

	/**
	 * Returns the update page, fetching it at most once per run unless dev mode is on, in which
	 * case it is fetched on every call.
	 */
	public HttpResponse showUpdate(HttpRequest request) {
        if (updateHTML == null || net.sf.torlevia.config.Configuration.isDevMode()) {
            // Check for version update only if configured to check for it
            if(net.sf.torlevia.config.Configuration.showVersionUpdateAvailable()) {
                try {
                    byte[] bytes = Utils.readURLThrowException("https://updates.example/static/builds/pro/download_installer.htm");
                    updateHTML = new String(bytes);
                    // A page missing either of the two expected phrases counts as invalid and is
                    // cached as "", as is a failed fetch, so no retry happens outside dev mode.
                    if (!updateHTML.contains("Sahi Pro") || !updateHTML.contains("Download"))
                        updateHTML = "";
                } catch (Exception e) {
                    updateHTML = "";
                }
            }
        }        		
		return new SimpleHttpResponse((updateHTML != null) ? updateHTML : "");
	}

	/**
	 * Serves the controller page, the TFC template when tfc is "true" and the redirecter
	 * otherwise, with commonDomain, protocol and, in TFC mode, isTFC passed as properties.
	 */
	public HttpResponse execute(HttpRequest request) {
        boolean isTFC = "true".equals(request.getParameter("tfc"));
        String controllerUrl = isTFC?"spr/controller_tfc.htm":"spr/controller_redirecter.htm";
        Properties props = new Properties();
        // The protocol follows the common-domain SSL setting: "https:" when enabled, "http:"
        // otherwise.
        String protocol = net.sf.torlevia.config.Configuration.isCommonDomainSSLEnabled()?"https:":"http:";
        props.setProperty("commonDomain", Configuration.getCommonDomain());
        props.setProperty("protocol", protocol);
        Session session = request.session();
        if(session.isTFCModeEnabled())
            props.setProperty("isTFC", "true");
        HttpFileResponse response = new HttpFileResponse(Configuration.getHtdocsRoot()+controllerUrl, props, true, true);
		return response;
	}

    /**
     * Gives the recorder's last recorded steps, or "" when the session has no recorder.
     */
    private String getRecoredSteps(Session session) {
        Recorder recorder = session.getRecorder();
        if (recorder != null) {
            return recorder.getLastRecordedSteps();
        }
        return "";
    }

	public HttpResponse showActiveSessions(HttpRequest request) {
		return new HttpFileResponse(Configuration.getHtdocsRoot() + "/spr/launchControllerInSession.htm");
	}

	/**
	 * Builds a JSON object mapping each known session id to its windows JSON.
	 */
	public HttpResponse getSessions(HttpRequest request) {
		ConcurrentMap<String,Session> activeSessions = Session.getSessions();
		StringBuilder data = new StringBuilder();
        Session s;
		data.append("{");
		for (Iterator<Session> iterator = activeSessions.values().iterator(); iterator.hasNext();) {
			s = iterator.next();

			String windowsData = s.getWindowsToJSON(1000L);
			data.append("\"" + s.id() + "\":" + windowsData);
			// A comma is written only when another session follows, so the object never has a
			// trailing comma; with no sessions the result is "{}".
			if (iterator.hasNext()) {
				data.append(",");
			}
		}
		data.append("}");
		return new SimpleHttpResponse(data.toString());
	}
	
	/**
	 * Renders activeSessions as an HTML table; with none registered, a plain notice is returned
	 * instead.
	 */
	public HttpResponse getAllParticipatingSessions(HttpRequest request) {
		
		if(activeSessions.size() == 0) return new SimpleHttpResponse("No participating sessions yet...");
		
		StringBuilder sb = new StringBuilder();
		try{
			sb.append("<style>body{font-family: verdana;} table#sessionTable{border-collapse: collapse;font-size: .8em;} table#sessionTable thead td{background-color:#F5F5DC} table#sessionTable td{border: 1px solid gray; padding: 5px;}</style>");
			sb.append("<table id='sessionTable'><thead><tr><td>Mode</td><td>Session Id</td><td>Timestamp</td><td>Message</td></tr></thead><tbody>");
	        ArrayList<String> keys;
	        // Keys are copied under the map's lock so the loop can run without holding it.
	        synchronized (activeSessions) {
	        	keys = new ArrayList<String>(activeSessions.keySet());
	        }
	        // Walking the keys backwards lists the most recently reporting application type first.
	        for(int i = keys.size()-1; i >= 0; i--) {
	        		Session s = activeSessions.get(keys.get(i));
	        		long ts = s.getMessageToControllerTimeStamp();
	        		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM HH:mm:ss:S");
	        		// The last message has ">" and "<" replaced with entities so its markup is
	        		// shown as text in the table.
	        		sb.append("<tr><td>" + keys.get(i) + "</td><td>" + s.id() + "</td><td style='white-space: nowrap;'>" + simpleDateFormat.format(ts) + "</td><td>" + (s.getLastMessageToController() != null ? s.getLastMessageToController().replace(">", "&gt;").replace("<", "&lt;") : "") + "</td></tr>");
	        }
	        sb.append("</tbody></table>");
		}catch(Exception e){
	        // Any failure while building the table returns the exception message and stack trace
	        // as the body.
	        return new SimpleHttpResponse(""+ e.getMessage() + " " + Utils.getStackTraceString(e, true));

		}
        return new SimpleHttpResponse(sb.toString());
	}
	
	
	/**
	 * Parses JSON text into Rhino objects; on a parse error the input is printed and logged, and
	 * null is returned.
	 */
	private static Object parseJSON(String json) {
		Context cx = Context.enter();
		// Turning off primitive wrapping makes Java strings and numbers come back as JavaScript
		// primitives rather than wrapped Java objects.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		// Level -1 runs Rhino in interpreted mode, with no class generation.
		cx.setOptimizationLevel(-1);
		ScriptableObject scope = cx.initStandardObjects();
		JsonParser jp = new JsonParser(cx, scope);
		try {
			return jp.parseValue(json);
		} catch (JsonParser.ParseException e) {
		    System.out.println(json);
            logger.warning(Utils.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * Runs the Windows tasklist with an image-name filter and answers "true" or "false", encoded,
	 * depending on whether the process appears.
	 */
	public HttpResponse isSahiWinExeStart (HttpRequest request) {

		String findProcess = "SahiWin.exe";
		String filenameFilter = "/nh /fi \"Imagename eq " + findProcess + "\"";
		// The path is built from the windir environment variable, so this only works on Windows;
		// elsewhere exec fails and the answer is "false".
		String tasksCmd = System.getenv("windir") + "/system32/tasklist.exe "+ filenameFilter;

		try {
			Process p = Runtime.getRuntime().exec(tasksCmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ArrayList<String> process = new ArrayList<String>();
			String line = null;

			while((line = input.readLine()) != null){
				process.add(line);
			}
			input.close();
			// More than one output line counts as a match; a single line, or no output, counts as
			// not found.
			Boolean processFound = process.size() >1;
			return new NoCacheHttpResponse(Utils.encode(processFound.toString()));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return new NoCacheHttpResponse(Utils.encode("false"));
			
		}
	}

	/**
	 * Same tasklist check, using the image name from the SAP executable setting.
	 */
	public HttpResponse isSahiSAPExeStart (HttpRequest request) {

		String findProcess = net.sf.torlevia.config.Configuration.getSAPExe();
		String filenameFilter = "/nh /fi \"Imagename eq " + findProcess + "\"";
		String tasksCmd = System.getenv("windir") + "/system32/tasklist.exe "+ filenameFilter;

		try {
			Process p = Runtime.getRuntime().exec(tasksCmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ArrayList<String> process = new ArrayList<String>();
			String line = null;

			while((line = input.readLine()) != null){
				process.add(line);
			}
			input.close();
			Boolean processFound = process.size() >1;
			return new NoCacheHttpResponse(Utils.encode(processFound.toString()));
		} catch (Exception e) {
		    logger.warning(Utils.getStackTraceString(e));
			return new NoCacheHttpResponse(Utils.encode("false"));
			
		}
	}

	 /**
	  * Scans apis.sah in the user-data scripts folder and returns the names of functions whose
	  * lines contain "function _", joined with ";".
	  */
	 public HttpResponse getApisListForController(HttpRequest request) {

		 String FILENAME = Utils.concatPaths(net.sf.torlevia.config.Configuration.getUserDataDir(), "scripts/apis.sah");
		 BufferedReader br = null;
		 FileReader fr = null;

		 StringBuilder sb = new StringBuilder("");

		 try {

			 fr = new FileReader(FILENAME);
			 br = new BufferedReader(fr);
			 String sCurrentLine;
			 while ((sCurrentLine = br.readLine()) != null) {
				if(sCurrentLine.indexOf("function _") != -1){
				 // Starts 9 characters after "function", at the underscore, and drops the line's
				 // last two characters; a missing file or read error is logged and gives whatever
				 // was collected.
				 sb.append(sCurrentLine.substring(sCurrentLine.indexOf("function _") + 9, sCurrentLine.length() -2));
				 sb.append(";");
				}
			 }

		 } catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		 } finally {
			 try {
				 if (br != null)	br.close();
				 if (fr != null)	fr.close();
			 } catch (Exception ex) {
				 logger.warning(Utils.getStackTraceString(ex));
			 }
		 }
	        return new SimpleHttpResponse(sb.toString());
    }

	 /**
	  * Returns client time minus server time in milliseconds; a client ts of 1000 against a server
	  * time of 400 gives 600, a positive value meaning the client clock is ahead.
	  */
	 public HttpResponse getTimeDeltaBetweenClientAndServer(HttpRequest request) {
		 // A missing or non-numeric ts makes parseLong throw.
		 long clientTime = Long.parseLong(request.getParameter("ts"));
			long serverTime = System.currentTimeMillis();
			
			long delta = clientTime - serverTime;
			
			return new SimpleHttpResponse(Long.toString(delta));
	 }
	 
	 /**
	  * The Android and iOS viewer handlers only store the msg parameter on the applicationType2
	  * session, in the matching direction.
	  */
	 public void setMessageToAndroidViewer(HttpRequest request) {
		  Session session = getSessionForApplicationType2(request);
		  String msg = request.getParameter("msg");
		  session.setMessageToAndroidViewer(msg);
	 }
	 
	 public void setMessageFromAndroidViewer(HttpRequest request) {
		    Session session = getSessionForApplicationType2(request);
		    String msg = request.getParameter("msg");
		    session.setMessageFromAndroidViewer(msg);
	 }
	 
	 public void setMessageToIOSViewer(HttpRequest request) {
		  Session session = getSessionForApplicationType2(request);
		  String msg = request.getParameter("msg");
		  session.setMessageToIOSViewer(msg);
	 }
	 
	 public void setMessageFromIOSViewer(HttpRequest request) {
		    Session session = getSessionForApplicationType2(request);
		    String msg = request.getParameter("msg");
		    session.setMessageFromIOSViewer(msg);
	 }

	 /*
	  * Reports which automation modes are available, either locally or
	  * combined over the given comma separated list of nodes.
	  */
	 public static HttpResponse getAvailableModes(HttpRequest request) {
		 // A null nodes parameter asks for this machine's own settings; otherwise the answer
		 // combines what the listed nodes report.
		 String nodes = request.getParameter("nodes");
		 Map<String, String> availableModes = new HashMap<String, String>();
		 boolean browserAutomationEnabled = false;
		 boolean desktopAutomationEnabled = false;
		 boolean mobileAutomationEnabled = false;
		 boolean iOSAutomationEnabled = false;
		 boolean windowsAutomationEnabled = false;
		 boolean SAPAutomationEnabled = false;
		 boolean javaAutomationEnabled = false;
		 
		 if(nodes == null) {
	    	     browserAutomationEnabled = net.sf.torlevia.config.Configuration.isBrowserAutomationEnabled();
		     desktopAutomationEnabled = net.sf.torlevia.config.Configuration.isDesktopAutomationEnabled();
		     mobileAutomationEnabled = net.sf.torlevia.config.Configuration.isMobileAutomationEnabled();
		     iOSAutomationEnabled = net.sf.torlevia.config.Configuration.isIOSAutomationAvailable();
		     // Windows and Java modes need desktop automation enabled and their executable or
		     // agent present.
		     windowsAutomationEnabled = desktopAutomationEnabled && net.sf.torlevia.config.Configuration.isSahiWinExeExist();
		     javaAutomationEnabled = desktopAutomationEnabled && net.sf.torlevia.config.Configuration.isJavaSahiAgentExist();
	             SAPAutomationEnabled = net.sf.torlevia.config.Configuration.isSAPAutomationEnabled();
		 } else {
		      // Blank entries are skipped, so "a:9999,,b:9999" queries two nodes.
		      String[] selectedNodes = nodes.split(",");
		      for(int i=0;i<selectedNodes.length;i++) {
		    	    if(!Utils.isBlankOrNull(selectedNodes[i])) {
		                try {
			            // Each node is asked for its own list through the same endpoint, and a
			            // mode is enabled if any node reports "true" for it; an unreachable node
			            // is skipped.
			            Map<String, String> availableModesForNode = Utils.stringToMap(Utils.readURLAsString("http://" + selectedNodes[i] + "/_s_/dyn/ControllerUI_getAvailableModes", false));
			            if (availableModes != null) {
			                if("true".equals(availableModesForNode.get("Browser"))) browserAutomationEnabled = true;
			                if("true".equals(availableModesForNode.get("Desktop"))) desktopAutomationEnabled = true;
			                if("true".equals(availableModesForNode.get("Windows"))) windowsAutomationEnabled = true;
			                if("true".equals(availableModesForNode.get("Java"))) javaAutomationEnabled = true;
			                if("true".equals(availableModesForNode.get("Mobile"))) mobileAutomationEnabled = true;
			                if("true".equals(availableModesForNode.get("iOS"))) iOSAutomationEnabled = true;
	    			        if("true".equals(availableModesForNode.get("SAP"))) SAPAutomationEnabled = true;
	                        }
		                } catch (Exception e) { /* Ignore unreachable node*/ }
		    	    }
		      }
	         }
		      
	         // Every mode key is always present, as "true" or "false", in the returned text.
	         availableModes.put("Browser", String.valueOf(browserAutomationEnabled));
		 availableModes.put("Desktop", String.valueOf(desktopAutomationEnabled));
		 availableModes.put("Windows", String.valueOf(windowsAutomationEnabled));
		 availableModes.put("Java", String.valueOf(javaAutomationEnabled));
		 availableModes.put("Mobile", String.valueOf(mobileAutomationEnabled));
		 availableModes.put("iOS", String.valueOf(iOSAutomationEnabled));
		 availableModes.put("SAP", String.valueOf(SAPAutomationEnabled));
				 
		 return new AccessControlAllowAllResponse(new SimpleHttpResponse(Utils.mapToString(availableModes)));
	 }

	 /**
	  * Registers a device announced by the Android application; a blank deviceId is ignored.
	  */
	 public void addToConnectedAndroidDevicesByApp(HttpRequest request) {
	        String deviceId = request.getParameter("deviceId");
	        String deviceName = request.getParameter("deviceName");
	        if(Utils.isBlankOrNull(deviceId)) return;    
	        AndroidDeviceInfo deviceInfo = new AndroidDeviceInfo(deviceId, deviceName);
	        AndroidDevicesLoader.addConnectedDeviceByAndroidApplication(deviceInfo);
	 }
	 
	 /**
	  * Removes the device with that id from those registered by the Android application; a blank
	  * id is ignored.
	  */
	 public void removeFromConnectedDevicesByApp(HttpRequest request) {
	    String deviceId = request.getParameter("deviceId");
            if(Utils.isBlankOrNull(deviceId)) return;    
	    AndroidDevicesLoader.removeConnectedDeviceByAndroidApplication(deviceId);
	 }
	 
	 /**
	  * Reads type and refresh from the request; refresh counts only when exactly "true".
	  */
	 public HttpResponse getDeviceList(HttpRequest request) {
		  String type = request.getParameter("type");
		  boolean refreshDevices = "true".equals(request.getParameter("refresh"));
		  return getDeviceList(type, refreshDevices);
	}
	 
	 /**
	  * Builds the device list as JSON: an array for "android", an object keyed by group for "ios",
	  * and an empty body for any other type.
	  */
	 public HttpResponse getDeviceList(String type, boolean refreshDevices) {
		      StringBuilder json = new StringBuilder();
		      if ("android".equals(type)) {
		          List<AndroidDeviceInfo> devicesList = AndroidDevicesLoader.getAllDevices(refreshDevices);
		          // With mobile automation on, each device's connected flag is set from the list
		          // returned by AndroidManager's getConnectedDevices, called through reflection;
		          // any failure is ignored and the flags stay as loaded.
		          if(net.sf.torlevia.config.Configuration.isMobileAutomationEnabled()) {
		            try{
		              Class<?> clazz = Class.forName("in.co.torlevia.distributed.AndroidManager");
		              List<String> devicesConnectedToAndroidManager = (List<String>) Utils.invokeMethod(clazz, "getConnectedDevices");
		              for (AndroidDeviceInfo deviceInfo : devicesList) {
		                  if (devicesConnectedToAndroidManager.contains(deviceInfo.getDeviceId())) {
		                    deviceInfo.setConnected(true);
		                  } else {
		                    deviceInfo.setConnected(false);
		                  }
		              }
		            }catch(Exception e){ }
		          }
		          json.append("[");
	
		          // Devices are joined with ", ", so three devices give "[d1, d2, d3]".
		          for (int i = 0; i < devicesList.size(); i++) {
		              if(i > 0) {
		                  json.append(", ");
		              }
		              json.append(devicesList.get(i).toJSON());
		          }
		          json.append("]");
		      }else if ("ios".equals(type)) {
		        try {
		          // Each map key becomes a JSON property whose value is the array of that group's
		          // devices.
		          Map<String, List<IOSDeviceProps>> simulatorsAndDevices = IOSDevicesLoader.getConnectedSessionsAndDevicesAndSimulators(refreshDevices);
		
		          json.append("{");
		          boolean mapStart = true;
		          for (Map.Entry<String, List<IOSDeviceProps>> entry : simulatorsAndDevices.entrySet()) {
		            if (mapStart) {
		              mapStart = false;
		            } else {
		              json.append(",");
		            }
		  
		            json.append(Utils.quote(entry.getKey())).append(":");
		  
		            json.append("[");
		            List<IOSDeviceProps> deviceList = entry.getValue();
		            boolean listStart = true;
		            for (IOSDeviceProps deviceProp : deviceList) {
		              if (listStart) {
		                listStart = false;
		              } else {
		                json.append(",");
		              }
		              json.append(deviceProp.toJSON());
		            }
		            json.append("]");
		          }
		          json.append("}");
		        } catch (Exception e) {
		            logger.warning(Utils.getStackTraceString(e));
		        }
	          } 
		     // Wrapped in AccessControlAllowAllResponse like the other device and mode lists.
		     return new AccessControlAllowAllResponse(new NoCacheHttpResponse(""+ json.toString()));
	}
	 
	/**
	 * Same source as the iOS branch of getDeviceList, but every group's devices go into one flat
	 * JSON array and the group keys are left out.
	 */
	public HttpResponse getIOSDeviceArrayList(String type, boolean refreshDevices) {
	      StringBuilder json = new StringBuilder();
	      if ("ios".equals(type)) {
	        try {
	          Map<String, List<IOSDeviceProps>> simulatorsAndDevices = IOSDevicesLoader.getConnectedSessionsAndDevicesAndSimulators(refreshDevices);
	
	          json.append("[");
	          boolean mapStart = true;
	          for (Map.Entry<String, List<IOSDeviceProps>> entry : simulatorsAndDevices.entrySet()) {
	            if (mapStart) {
	              mapStart = false;
	            } else {
	              json.append(",");
	            }

	            List<IOSDeviceProps> deviceList = entry.getValue();
	            boolean listStart = true;
	            for (IOSDeviceProps deviceProp : deviceList) {
	              if (listStart) {
	                listStart = false;
	              } else {
	                json.append(",");
	              }
	              json.append(deviceProp.toJSON());
	            }
	          }
	          json.append("]");
	        } catch (Exception e) {
	        	logger.warning(Utils.getStackTraceString(e));
	        }
	      } 
	     return new AccessControlAllowAllResponse(new NoCacheHttpResponse(""+ json.toString()));
	}

	 /**
	  * Registers a device announced by the iOS application, with the name, version and id from the
	  * request; a blank deviceId is ignored.
	  */
	 public void addToConnectedIOSDevicesByApp(HttpRequest request) {
	        String deviceId = request.getParameter("deviceId");
	        String deviceName = request.getParameter("deviceName");
	        String version = request.getParameter("version");
	        if(Utils.isBlankOrNull(deviceId)) return;    
	        IOSDeviceProps deviceInfo = new IOSDeviceProps(deviceName,version,deviceId,false,true,true);
	        IOSDevicesLoader.addConnectedDeviceByIOSApplication(deviceInfo);
	 }
	 
	 /**
	  * Removes the device with that id from those registered by the iOS application; a blank id is
	  * ignored.
	  */
	 public void removeFromConnectedIOSDevicesByApp(HttpRequest request) {
	    String deviceId = request.getParameter("deviceId");
       if(Utils.isBlankOrNull(deviceId)) return;    
	    	IOSDevicesLoader.removeConnectedDeviceByIOSApplication(deviceId);
	 }

	 /**
	  * Same JSON object as the iOS branch of getDeviceList, read directly from the refresh
	  * parameter; a loader failure is logged and gives an empty or partial body.
	  */
	 public HttpResponse xgetConnectedSessionsAndDevicesAndSimulatorsJSON(HttpRequest request) {
	      boolean refresh = "true".equals(request.getParameter("refresh"));
	      StringBuffer sb = new StringBuffer();
	      try{
	        Map<String, List<IOSDeviceProps>> simulatorsAndDevices = IOSDevicesLoader.getConnectedSessionsAndDevicesAndSimulators(refresh);
	        sb.append("{");
	        boolean mapStart = true;
	        for (Map.Entry<String, List<IOSDeviceProps>> entry : simulatorsAndDevices.entrySet()) {
	          if (mapStart) {
	            mapStart = false;
	          } else {
	        	  sb.append(",");
	          }
	  
	          sb.append(Utils.quote(entry.getKey())).append(":");
	  
	          sb.append("[");
	          List<IOSDeviceProps> deviceList = entry.getValue();
	          boolean listStart = true;
	          for (IOSDeviceProps deviceProp : deviceList) {
	            if (listStart) {
	              listStart = false;
	            } else {
	    	    	 sb.append(",");
	            }
	            sb.append(deviceProp.toJSON());
	          }
	          sb.append("]");
	        }
	        sb.append("}");
	      }catch(Exception e){
	    	  logger.warning(Utils.getStackTraceString(e));
	      }
	      return new AccessControlAllowAllResponse(new NoCacheHttpResponse(""+ sb.toString()));
	}

	/**
	 * Appends recorded function contents to the library file named by the session's
	 * interactive-recording variable, then parses that file's metadata again.
	 */
	public void saveFunction(HttpRequest request) throws IOException {
		Session session = request.session();
		String contents = request.getParameter("contents");
		String filePath = session.getVariable("__scenarioInteractiveRecordingFileName__");
		// The file is created first so the read below finds an existing, possibly empty, file.
		Utils.createNewFile(filePath);
		String libContents = Utils.readFileAsString(filePath);
		// A non-empty library that ends without a line break gets a separator, so the new function
		// starts on its own line.
		if(!"".equals(libContents) && !(libContents.endsWith(System.getProperty("line.separator")) || libContents.endsWith("\n")))
			libContents += System.getProperty("line.separator");
		
		// With AR on and a path set, the AR file is included at the top of the library, written
		// relative to the library and with OS-independent separators.
		if(session.isAR()){
			String arFilePath = session.getARFilePath();
			if(!Utils.isBlankOrNull(arFilePath)){
				String relativeArPath = Utils.makePathOSIndependent(Utils.getRelativePath(arFilePath, filePath));
				String include = "_include(\""+relativeArPath+"\");";
				
				String version = "Value";
				// A ".csv" AR file is included through _includeAR with the fixed version "Value";
				// any other AR file uses _include.
				if(arFilePath.indexOf(".csv") != -1) {
					include =  "_includeAR(\""+ relativeArPath + "\", \"" + version + "\");";
				}
				// The include line is added only if the exact text is not already in the library,
				// so saving again does not repeat it.
				if(!libContents.contains(include)){
					libContents = include + System.getProperty("line.separator") + libContents;
				}
				
				// The recorder rewrites the step for the accessor repository before it is
				// appended.
				contents = session.getRecorder().recordARAndGetARModifiedStep(contents);
			}
		}

		libContents += contents;
		// The rebuilt library is written back in full.
		Utils.writeFile(libContents, filePath, true);
		
		Metadata.parse(filePath);
	}

	/**
	 * Updates a test case's function row in a scenario sheet, renaming oldFnName to newFnName with
	 * new arguments and adding a load of the recording library.
	 */
	public void updateScenario(HttpRequest request) {
		String libPath = request.session().getVariable("__scenarioInteractiveRecordingFileName__");
		String path = request.getParameter("scenarioPath");
		String newFnName = request.getParameter("newFnName");
		String oldFnName = request.getParameter("oldFnName");
		String[] args = null;
		// args arrive joined by "__SAHIDELIMITER__"; when blank, null is passed on as the argument
		// list.
		if(!Utils.isBlankOrNull(request.getParameter("args"))){
			args = request.getParameter("args").split("__SAHIDELIMITER__");
		}
		// The row to update belongs to the test case named under "testcases" in the session's
		// suite info.
		String currentTestcaseName = request.session().getSuiteInfo().get("testcases");


		String relativeLibPath = Utils.makePathOSIndependent(Utils.getRelativePath(libPath, path));
		String[] scriptRoots = net.sf.torlevia.config.Configuration.getScriptRoots();

		// ".s.csv" scenarios are read through the script roots and rewritten as CSV; ".xls" and
		// ".xlsx" go through ExcelPOI; any other extension is left unchanged.
		if (path.endsWith(".s.csv")) {
			String[][]data = ScriptHelper.addLoadSahiToScenarioData(ScriptHelper.restrictedReadCSVAs2Darray(scriptRoots,path), relativeLibPath);
			CSV.write2DArrayToCSV(ScriptHelper.updateFunctionRow(data, currentTestcaseName, oldFnName, newFnName, args),path);
		} 
		else if(path.endsWith(".xls") || path.endsWith(".xlsx")){
			ExcelPOI excelPOI = new ExcelPOI(path);
			try {
				String[][]data = ScriptHelper.addLoadSahiToScenarioData(excelPOI.getData(), relativeLibPath);
				excelPOI.setData(ScriptHelper.updateFunctionRow(data, currentTestcaseName, oldFnName, newFnName, args));
			} catch (Exception e) {
			    logger.warning(Utils.getStackTraceString(e));
			}
		}
		// Metadata is parsed again for the scenario in all cases, including when the sheet was not
		// changed.
		Metadata.parse(path);
	}

	/**
	 * Extracts name/value pairs from the input text as a JSON 2D array; extra pairs are included
	 * only when extraPairsRequired is "true".
	 */
	public HttpResponse getKeyValuePairs(HttpRequest request) {
		String input = request.getParameter("input");
		boolean addExtraNameValuePairs = "true".equals(request.getParameter("extraPairsRequired"));
		String data = null;
		try {
			EditorFunctionExtractor extractor = new EditorFunctionExtractor(input);
			String[][] pairs = extractor.getAllNameValuePairs(addExtraNameValuePairs);
			data = Utils.toJSON(pairs);
		} catch (Exception e) {
			logger.info("Unable to extract key-value pair from the given input: " + input);
			// Any extraction failure gives the literal "SAHI_ERROR" as the body rather than an
			// error status.
			data = "SAHI_ERROR";
		} 
		return new SimpleHttpResponse(data);
	}
	
	public HttpResponse isInteractiveRun(HttpRequest request) {
	    return new SimpleHttpResponse("" +  request.session().isInteractiveRun());
	}
        
	/**
	 * Finds whole-word matches of the regex in the input and returns each match with its start and
	 * end offsets and the escaped input as JSON.
	 */
	public HttpResponse replaceMatchedWordsInFnBody(HttpRequest request) {
		String regex = request.getParameter("regex");
		String input = request.getParameter("input");
		String replace = request.getParameter("replace");
		String occurrence = request.getParameter("occurrence");
		if (occurrence == null || occurrence.trim().length() == 0) {
			occurrence = null;
		}
		int replaceIdx = -1;
		try {
			replaceIdx = Integer.parseInt(occurrence);
		} catch (NumberFormatException e) {
			replaceIdx = -1;
		}
		// Blank input gives an empty body, and a blank regex returns the input unchanged without
		// searching.
		if (input == null || input.trim().length() == 0)
			return new SimpleHttpResponse("");
		if (regex == null || regex.trim().length() == 0) {
			return new SimpleHttpResponse(input);
		}
		if (replace == null) {
			replace = "";
		}
		
        // The lookarounds reject a match that touches a letter, mark or digit on either side, so
        // "id" matches once in "id, uid" at 0 to 2; UNICODE_CHARACTER_CLASS applies Unicode rules
        // to the regex's own classes too.
        Pattern pattern = Pattern.compile("(?<![\\p{L}\\p{M}\\p{N}])" + regex + "(?![\\p{L}\\p{M}\\p{N}])", Pattern.UNICODE_CHARACTER_CLASS);
        Matcher matcher = pattern.matcher(input);
        List<Map<String, Object>> results = new ArrayList<>();
        
        while (matcher.find()) {
     	   Map<String, Object> resultMap = new HashMap<>();
     	   // Quotes, backslashes, newlines and tabs are escaped in the match so it can sit inside
     	   // a JSON string.
     	   resultMap.put("match", Utils.escapeDoubleQuotesAndBackSlashes(matcher.group()).replace("\n", "\\n").replace("\t", "\\t"));
     	   resultMap.put("start", matcher.start());
     	   resultMap.put("end", matcher.end());
     	   // The full escaped input is repeated in every result entry.
     	   resultMap.put("input", Utils.escapeDoubleQuotesAndBackSlashes(input).replace("\n", "\\n").replace("\t", "\\t"));
     	   results.add(resultMap);
        }
		return new SimpleHttpResponse(Utils.toJSON(results.toArray()));
	}

	/**
	 * Calls the Android viewer's getInstalledPackagesInDevice through reflection; with mobile
	 * automation off, or if the call fails, the result is null.
	 */
	public HttpResponse getInstalledPackagesInAndroidDevice(HttpRequest request) {
		HttpResponse response = null;

		if(net.sf.torlevia.config.Configuration.isMobileAutomationEnabled()) {
			try{
				Class<?> clazz = Class.forName("net.sf.torlevia.command.AndroidViewerUI");
				response = (HttpResponse) Utils.invokeMethod(clazz, "getInstalledPackagesInDevice", new Class[]{HttpRequest.class},new Object[]{request});
			}catch(Exception e){ e.printStackTrace(); }
		}
		return response;
	}
	
	/**
	 * Calls the iOS viewer's getAppsHistory through reflection; with mobile automation off, or if
	 * the call fails, the result is null.
	 */
	public HttpResponse getAppsHistoryFromIOSDevice(HttpRequest request) {
		HttpResponse response = null;

		if(net.sf.torlevia.config.Configuration.isMobileAutomationEnabled()) {
			try{
				Class<?> clazz = Class.forName("net.sf.torlevia.command.IOSViewerUI");
				response = (HttpResponse) Utils.invokeMethod(clazz, "getAppsHistory", new Class[]{HttpRequest.class},new Object[]{request});
			}catch(Exception e){ e.printStackTrace(); }
		}
		return response;
	}

	/**
	 * Stores the TFC message on the applicationType2 session, where getMessageToController picks
	 * it up for TFC polls.
	 */
	public void setMessageToTFC(HttpRequest request) {
		Session session = getSessionForApplicationType2(request);
		String msg = request.getParameter("msg");
		session.setMessageToTFC(msg);
	}

}
