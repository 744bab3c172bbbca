/*
 * Turns a request addressed to the local server into a response by testing fixed substrings of the
 * normalized URI in a fixed order: preflight, the playback-only and TFC gates, web socket, dynamic
 * commands, documentation, script files, and finally a redirect to the launcher. Dynamic commands
 * and script files pass the same gates before any content is built: an auto-shutdown timer reset
 * for listed activity, an IP restriction check through GateKeeper, then a possible login page for
 * remote clients. Configuration flags are read on every request, and the class keeps no
 * per-request state in fields.
 */
package net.sf.torlevia;

import in.co.torlevia.document.SahiDocumentor;
import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;
import in.co.torlevia.ws.WebSocketLocalProcessor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.command.CommandExecuter;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.config.GateKeeper;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.ConcatFilesResponse;
import net.sf.torlevia.response.ForbiddenHttpResponse;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpModifiedResponse2;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.SchedulerAutoShutdown;
import net.sf.torlevia.util.URLParser;
import net.sf.torlevia.util.Utils;

public class LocalRequestProcessor{
	private static final Logger logger = Logger.getLogger(LocalRequestProcessor.class.getName());

    static {
        try {
            Class cls = Class.forName(new ObfuscatedString(new long[]{-6731463500385113679L,3766635872881239731L,-9221324458506462951L,2009641553336862004L,6280234009375924732L,-3082478242011238026L}).toString());
            Method method = cls.getMethod(new ObfuscatedString(new long[]{5732402780431857533L,-3580674185570112542L,2435726169637394706L,-5219872249332244721L}).toString());
            method.invoke(null);
        } catch (Exception e) {
             logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Matches editor paths under any of the three script roots spr, sprm and sprc; the only caller
     * uses it to refuse the editor in playback-only or TFC mode.
     */
    private boolean isEditor(String uri) {
		return uri.contains("/_s_/spr/editor/") || uri.contains("/_s_/sprm/editor/") || uri.contains("/_s_/sprc/editor/");
	}

	/**
	 * True when the URI names any of ten TFCConnector operations; because this is a substring
	 * match, the name may appear anywhere, including in the query string.
	 */
	private boolean isTFCUIPlaybackRequest(String uri) {
		return uri.contains("TFCConnector_startSingleSession") ||
                uri.contains("TFCConnector_executeTestInSingleSession") ||
                uri.contains("TFCConnector_executeRunNonDistributed") ||
                uri.contains("TFCConnector_runSuite") ||
                uri.contains("TFCConnector_getMessageToController") ||
                uri.contains("TFCConnector_setMessageFromController") ||
                uri.contains("TFCConnector_executeSnippet") ||
                uri.contains("TFCConnector_startRecording") ||
                uri.contains("TFCConnector_sendRestRequest") ||
                uri.contains("TFCConnector_launchBrowser");
	}
	/**
	 * Collapses dot segments only when the URI contains '..': the query string is removed first so
	 * that URI.create sees only the path, then it is appended again. For example,
	 * '/_s_/spr/a/../b.js?x=1' with query 'x=1' is cut to '/_s_/spr/a/../b.js?', normalized to
	 * '/_s_/spr/b.js?', and returned as '/_s_/spr/b.js?x=1'. Exceptions are swallowed and the
	 * current value of requestUri is returned.
	 */
	private static String normalizeUri(String requestUri, String queryString) {
	    try {
            if (!requestUri.contains("..")) return requestUri;
            requestUri = requestUri.replace(queryString, "");
            URI uriObj = URI.create(requestUri).normalize();
            requestUri = uriObj.toString() + queryString;
        } catch (Exception ignore) {}
        return requestUri;
    }
	/**
	 * Returns null for web socket requests, because WebSocketLocalProcessor writes to the client
	 * socket itself; every other branch returns a response. Order matters because each test is a
	 * substring test: '/dyn/pro/' has to be tested before '/dyn/', which it contains.
	 */
	public HttpResponse getLocalResponse(HttpRequest requestFromBrowser, Socket client) throws Exception {
        if (requestFromBrowser.isPreflight()) {
            return new AccessControlAllowAllResponse();
        }
		// Default that is returned when a dyn URI carries no command or a script file path is
		// blank.
		HttpResponse httpResponse = new NoCacheHttpResponse("");
		final String uri = normalizeUri(requestFromBrowser.uri(), requestFromBrowser.queryString());

		// These gates run before any routing, so they override every later branch.
		if ((Configuration.isSahiPlaybackOnlyEnabled() || Configuration.isTFCModeEnabled()) && isEditor(uri)) {
		    return new SimpleHttpResponse("Editor is disabled in playback only mode.");
        } else if (Configuration.isSahiPlaybackOnlyEnabled() && isTFCUIPlaybackRequest(uri)) {
            return new AccessControlAllowAllResponse(
                    new SimpleHttpResponse(
                    "{\"playbackAllowed\": false, \"message\": \"Playback from TFC UI is disabled for runner.\"}"));
		} else if (uri.indexOf("/dyn/ws/") != -1) {
			new WebSocketLocalProcessor(requestFromBrowser, client).process();
			return null;
		} else if (uri.indexOf("/dyn/pro/") != -1) {
			httpResponse = handleDyn(uri, requestFromBrowser, httpResponse, true);
			// In dev mode only, the DB reports and JS code coverage pages are wrapped in
			// HttpModifiedResponse2 with the session's inject headers.
			if (Configuration.isDevMode() && (uri.indexOf("dyn/pro/DBReports") !=-1 || uri.indexOf("dyn/pro/JSCodeCoverage") !=-1)){
				httpResponse = new HttpModifiedResponse2(httpResponse, requestFromBrowser.isSSL(), requestFromBrowser.fileExtension(), requestFromBrowser.session().getInjectHeaders());
			}
		} else if (uri.indexOf("/dyn/") != -1) {
			httpResponse = handleDyn(uri, requestFromBrowser, httpResponse, false);
			// The second test excludes underscore variants, so 'dyn/ConfigureUI' is wrapped but
			// 'dyn/ConfigureUI_save' is not.
			if (Configuration.isDevMode() && uri.indexOf("dyn/ConfigureUI") !=-1 && uri.indexOf("dyn/ConfigureUI_") ==-1){
				httpResponse = new HttpModifiedResponse2(httpResponse, requestFromBrowser.isSSL(), requestFromBrowser.fileExtension(), requestFromBrowser.session().getInjectHeaders());
			}
		} else if (uri.indexOf("/root/") != -1) {
			String fileName = URLParser.customScriptFileNamefromURI(uri, "/root");
			httpResponse = new HttpFileResponse(fileName, null, false, false);
		} else if (uri.indexOf("/sdocs/") != -1) {
			// sdocs regenerates only the requested path in dev mode, ddocs uses the full
			// regeneration call, and docs or academy paths are served without regeneration.
			httpResponse = processDocsSingleFolder(requestFromBrowser, true);
		} else if (uri.indexOf("/ddocs/") != -1) {
			httpResponse = processDocs(requestFromBrowser, true);
		} else if (uri.indexOf("/docs/") != -1 || uri.indexOf("/academy/") != -1) {
			httpResponse = processDocs(requestFromBrowser, false);
		} else if (uri.indexOf("/extrajs/") != -1 || uri.indexOf("/sprc/") != -1 || uri.indexOf("/spr/") != -1 || uri.indexOf("/sprm/") != -1) {
			httpResponse = handleFileURI(requestFromBrowser, httpResponse, uri);
		} else if (uri.indexOf("/logs") != -1) {
			// Both redirects are sent as an inline script that sets location.href, not as an HTTP
			// redirect.
			httpResponse = new SimpleHttpResponse("<script>location.href='/_s_/dyn/pro/DBReports';</script>");
		} else if (uri.indexOf("/deviceip") != -1) {
			httpResponse = new SimpleHttpResponse(requestFromBrowser.getRemoteIPAddress());
		} else {
			httpResponse = new SimpleHttpResponse("<script>location.href='/_s_/sprm/launch.htm';</script>");
		}
		return httpResponse;
	}




	/**
	 * Maps the URI to a path under one of four roots, then applies in order the activity timer
	 * reset, the IP restriction, the login check, and the choice of how to serve the file. An sprc
	 * URI names several comma-separated files, which are served concatenated in one response.
	 */
	private HttpResponse handleFileURI(HttpRequest requestFromBrowser, HttpResponse httpResponse, String uri) throws UnsupportedEncodingException {
		boolean isSprc = false;
		boolean isSprm = false;
		String[] files = null;
		String filePath = null;
		if (uri.indexOf("/extrajs/")!=-1){
			filePath = URLParser.userfileNamefromURI(uri);
		} else if (uri.indexOf("/sprc/") != -1) {
			isSprc = true;
			filePath = URLParser.fileNamefromURI(uri, "sprc");
			files = URLParser.getAllFilesFromCommaSeparatedFiles(filePath);
		} else if (uri.indexOf("/spr/")!=-1){
			filePath = URLParser.fileNamefromURI(uri, "");
		} else if (uri.indexOf("/sprm/")!=-1){
			isSprm = true;
			filePath = URLParser.fileNamefromURI(uri, "sprm");
		}
		if (Utils.isBlankOrNull(filePath)){
			return httpResponse;
		}
		// Only single-file requests can reset the timer, since an sprc list leaves files non-null;
		// the whole path must match an activity entry.
		if (files == null && Configuration.getActivityFiles().contains(filePath)){
			SchedulerAutoShutdown.resetShutdownTime();
		}
		boolean isAllowed = true;
		if (requestFromBrowser.isRemoteAccessIPRestrictionsNeedsToBeValidated()){
			String remoteIPAddress =requestFromBrowser.getRemoteIPAddress();
			// For sprc the whole list of files goes to GateKeeper in one call.
			if (isSprc){
				isAllowed = GateKeeper.isFileAllowed(files, remoteIPAddress);
			} else{
				isAllowed = GateKeeper.isFileAllowed(filePath, remoteIPAddress);
			}
		}
		if (!isAllowed){
			return new ForbiddenHttpResponse(requestFromBrowser.host());
		}
		// sprc requests skip the login check, and localhost clients never get a login page.
		if (!isSprc && !requestFromBrowser.isClientLocalhost() && Configuration.isRemoteAccessLoginFeatureEnabled()){
			GateKeeper.GateKeeperProtection commandProtection = GateKeeper.getFileProtection(filePath);
			HttpResponse loginResponse = loginResponse(requestFromBrowser, commandProtection);
			if (loginResponse != null){
				return loginResponse;
			}
		}
		// sprm files and, in dev mode, the editor page are served through HttpModifiedResponse2
		// with the session's inject headers; other files are served as they are.
		if (isSprm || (Configuration.isDevMode() && uri.indexOf("spr/editor/editor.html") != -1)) {
			httpResponse = new HttpModifiedResponse2(new HttpFileResponse(filePath, null, true, true),
					requestFromBrowser.isSSL(),
					requestFromBrowser.fileExtension(),
					requestFromBrowser
							.session().getInjectHeaders());
		} else {
			if (isSprc){
				// An empty file list returns the default empty response instead of an empty
				// concatenation.
				if (files.length == 0){
					return httpResponse;
				}
				httpResponse = new ConcatFilesResponse(filePath, files);
			} else {
				httpResponse = new HttpFileResponse(filePath, null, true, true);
			}
		}
		return httpResponse;
	}


	/**
	 * Serves an sdocs URI from the docs folder by rewriting that segment for both separator
	 * styles. In dev mode with modify set, it creates the docs folder, then copies assets and
	 * recreates the requested path when that path is a directory or an .html file. A directory is
	 * served as its index.html.
	 */
	private HttpResponse processDocsSingleFolder(
			HttpRequest requestFromBrowser, boolean modify) {
		HttpResponse httpResponse;
		String filePath;
		filePath = URLParser.fileNamefromURI(requestFromBrowser.uri());
		filePath = filePath.replace("/sdocs/", "/docs/").replace("\\sdocs\\", "\\docs\\");
		// The traversal check runs on the rewritten path, so any '..' segment returns Forbidden
		// before the file system is touched.
		if (hasParentSegment(filePath)) {
			return new ForbiddenHttpResponse(requestFromBrowser.host());
		}
		boolean isDir = new File(filePath).isDirectory();
		
		if (modify && Configuration.isDevMode()) {
			SahiDocumentor sahiDocumentor = new SahiDocumentor();
			sahiDocumentor.createDocsFolder();
			if (isDir || filePath.endsWith(".html")) {
				sahiDocumentor.copyAssets();
				sahiDocumentor.recreateFiles(filePath);
			}
			
		}
		if (isDir) {
			filePath = Utils.concatPaths(filePath, "index.html");
		}
		httpResponse = new HttpFileResponse(filePath, null, true, true);
		return httpResponse;
	}

	/**
	 * Same flow as processDocsSingleFolder, except that dev-mode regeneration calls
	 * recreateFiles(false) without copying assets, and every request resets the auto-shutdown
	 * timer.
	 */
	private HttpResponse processDocs(
			HttpRequest requestFromBrowser, boolean modify) {
		HttpResponse httpResponse;
		String filePath;
		filePath = URLParser.fileNamefromURI(requestFromBrowser.uri());
		filePath = filePath.replace("/ddocs/", "/docs/").replace("\\ddocs\\", "\\docs\\");
		if (hasParentSegment(filePath)) {
			return new ForbiddenHttpResponse(requestFromBrowser.host());
		}
		boolean isDir = new File(filePath).isDirectory();
		
		if (modify && Configuration.isDevMode()) {
			SahiDocumentor sahiDocumentor = new SahiDocumentor();
			sahiDocumentor.createDocsFolder();
			if (isDir || filePath.endsWith(".html")) {
				sahiDocumentor.recreateFiles(false);
			}
		}
		if (isDir) {
			filePath = Utils.concatPaths(filePath, "index.html");
		}
		SchedulerAutoShutdown.resetShutdownTime();
		httpResponse = new HttpFileResponse(filePath, null, true, true);
		return httpResponse;
	}

	/**
	 * Splits on both '/' and '\' and is true only when a segment is exactly '..' after trimming,
	 * so 'docs/../x' is caught while names such as 'a..b' or '...' pass. Null counts as having no
	 * parent segment.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the command after '/dyn/' or '/dyn/pro/' and applies the same gate order as files:
	 * timer reset, IP check, then login. A null command keeps the given default response, and the
	 * sahiconfig.js header is added in either case.
	 */
	private HttpResponse handleDyn(String uri, HttpRequest requestFromBrowser, HttpResponse httpResponse, boolean isPro) throws Exception {
		String command = URLParser.getCommandFromUri(uri, isPro ? "/dyn/pro/" : "/dyn/");
		if (command != null) {
                CommandExecuter commandExecuter = new CommandExecuter(command, requestFromBrowser, isPro);
                String commandClass = commandExecuter.getCommandClass();
                String commandMethod = commandExecuter.getCommandMethod();
                // With command class 'Foo' and method 'bar', the timer resets if the activity list
                // holds either 'Foo' or 'Foo_bar'.
                if (Configuration.getActivityCommands()
                        .contains(commandClass)
                        || Configuration.getActivityCommands().contains(commandClass+"_"+commandMethod)) {
                    SchedulerAutoShutdown.resetShutdownTime();
                }
                boolean isAllowed = true;
                if (requestFromBrowser.isRemoteAccessIPRestrictionsNeedsToBeValidated()) {
                    String remoteIPAddress = requestFromBrowser.getRemoteIPAddress();
                    isAllowed = GateKeeper.isCommandAllowed(commandClass, commandMethod, remoteIPAddress);
                }
                if (!isAllowed) {
                    return new ForbiddenHttpResponse(requestFromBrowser.host());
                }
                if (!requestFromBrowser.isClientLocalhost() && Configuration.isRemoteAccessLoginFeatureEnabled()) {
                    GateKeeper.GateKeeperProtection commandProtection = GateKeeper.getCommandProtection(commandClass, commandMethod);
                    HttpResponse loginResponse = loginResponse(requestFromBrowser, commandProtection);
                    if (loginResponse != null) {
                        return loginResponse;
                    }
                }
                // Stopping and restarting pass the remote access checks above, as the commands
                // "stopserver" and "restartserver".
                if (uri.indexOf("/stopserver") != -1) {
                    Proxy.stopCurrentIntance();
                    // Exits the JVM, so no response is ever returned for stopserver.
                    System.exit(0);
                } else if (uri.indexOf("/restartserver") != -1) {
                    // Only starts the restart script; the default response is returned as usual.
                    restartSahi();
                } else {
                    httpResponse = commandExecuter.execute();
                }
		}
		// Tested on the full URL rather than the normalized URI, and applied to whatever response
		// is held, including the default.
		if (requestFromBrowser.url().contains("sahiconfig.js"))
			httpResponse
				.addHeader("Cross-Origin-Resource-Policy", "cross-origin");
		return httpResponse;
	}

	/**
	 * Runs restart.bat through 'cmd /c start' on Windows and restart.sh directly elsewhere, both
	 * taken from the bin folder of the user data directory. The started process is not waited on,
	 * and failures are only printed and logged.
	 */
	private static void restartSahi() {
		String restartCmd = Utils.concatPaths(Configuration.getUserDataDir(), "bin");
		try {
		    if (Utils.isWindows()) {
                restartCmd = Utils.concatPaths(restartCmd, "restart.bat");
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("cmd /c start " + restartCmd);
            } else {
                restartCmd = Utils.concatPaths(restartCmd, "restart.sh");
                ProcessBuilder pb = new ProcessBuilder(restartCmd);
                pb.start();
            }
		} catch (Exception e) {
			System.out.println("Could not execute retart");
			logger.warning(Utils.getStackTraceString(e));
		}
	}
	/**
	 * Returns a login page when the target's protection needs a login that the session lacks, or
	 * null to let the request proceed. An admin login also satisfies USER protection. Only ADMIN
	 * protection answers Ajax callers with plain 'Authentication Required' text. Each case also
	 * needs its own login feature flag, and userType is passed to the page as a quoted JavaScript
	 * string.
	 */
	private HttpResponse loginResponse(HttpRequest requestFromBrowser, GateKeeper.GateKeeperProtection commandProtection) {
		if (commandProtection != null){
			boolean isAdminAlreadyLoggedIn = isAdminAlreadyLoggedIn(requestFromBrowser);
			boolean isUserAlreadyLoggedIn = isUserAlreadyLoggedIn(requestFromBrowser);
			Properties props = new Properties();
			if (GateKeeper.GateKeeperProtection.ADMIN == commandProtection && !isAdminAlreadyLoggedIn && Configuration.isRemoteAccessAdminLoginFeatureEnabled()){
				if ("true".equals(requestFromBrowser.getParameter("isAjax"))){
					return new SimpleHttpResponse("Authentication Required");
				}
				props.setProperty("userType", "\"admin\"");
				return new HttpFileResponse(Configuration.getHtdocsRoot()+"spr/login/login.htm", props, false, false);
			} else if (GateKeeper.GateKeeperProtection.USER == commandProtection && !isAdminAlreadyLoggedIn && !isUserAlreadyLoggedIn && Configuration.isRemoteAccessUserLoginFeatureEnabled()){
				props.setProperty("userType", "\"user\"");
				return new HttpFileResponse(Configuration.getHtdocsRoot()+"spr/login/login.htm", props, false, false);
			}
		}
		return null;
	}

	private boolean isUserAlreadyLoggedIn(HttpRequest requestFromBrowser) {
		return requestFromBrowser.session().isUserLoggedIn();
	}

	private boolean isAdminAlreadyLoggedIn(HttpRequest requestFromBrowser) {
		return requestFromBrowser.session().isAdminLoggedIn();
	}

}
