/*
 * Exposes configuration settings to HTTP clients. Most handlers read one value from the static
 * net.sf.torlevia.config.Configuration and send it as a text body in a SimpleHttpResponse:
 * booleans and numbers become text through string concatenation, and arrays and lists become JSON
 * through Utils.toJSON. Setter handlers take a named request parameter and pass it on unchanged,
 * often with no response body. A few handlers combine several inputs. login checks credentials
 * against the reports database and marks the request's session. isAdminLoginRequired weighs client
 * locality, a feature flag and session state. reinitialize picks one of three reset paths.
 */
package net.sf.torlevia.command;

import in.co.torlevia.command.VersionUpdater;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.BrowserType;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.AccessControlAllowAllResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;

/**
 * Has no fields, so every handler, static or instance, works only through its request, the
 * request's session and the shared static configuration.
 */
public class Configuration {
    
    /**
     * Concatenating with "" turns the boolean into the text "true" or "false", which is the whole
     * response body.
     */
    public HttpResponse isEditorMetadataEnabled(HttpRequest request) {
        String isOn = "" + net.sf.torlevia.config.Configuration.isEditorMetadataEnabled();
        return new SimpleHttpResponse(isOn);
    }

    /**
     * Returns whether script playback from a URL is enabled.
     * @param request HttpRequest object that contains request parameters and some other objects
     * @return "true" or "false"
     */
    public HttpResponse isScriptPlaybackFromURLEnabled(HttpRequest request) {
        String isOn = "" + net.sf.torlevia.config.Configuration.isScriptPlaybackFromURLEnabled();
        return new SimpleHttpResponse(isOn);
    }

    public HttpResponse getDBType(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getDBType());
    }
    /**
     * The port number is sent as decimal text, so a port of 9999 gives the body "9999".
     */
    public HttpResponse getPort(HttpRequest request) { return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getPort()); }

    public HttpResponse getARFileExtension(HttpRequest request) { return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getARFileExtension()); }

    /**
     * Passes the "mode" parameter unchanged, which is null when it is absent, and builds no
     * response body.
     */
    public void setControllerMode(HttpRequest request) {
        net.sf.torlevia.config.Configuration.setControllerMode(request.getParameter("mode"));
    }

    public HttpResponse getControllerMode(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getControllerMode());
    }
    
    public HttpResponse xhrReadyStateOneWaitTime(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.xhrReadyStateOneWaitTime());
    }

    /**
     * This toggle and the one below take no parameters, so the request is ignored.
     */
    public void enableKeepAlive(HttpRequest request) {
        net.sf.torlevia.config.Configuration.enableKeepAlive();
    }

    public void disableKeepAlive(HttpRequest request) {
        net.sf.torlevia.config.Configuration.disableKeepAlive();
    }

    /**
     * The "flag" text is passed raw; the configuration decides how to read it.
     */
    public void setObjectRepositoryEnable( HttpRequest request ){
    	net.sf.torlevia.config.Configuration.setObjectRepositoryEnable(request.getParameter("flag"));
    }
    
    /**
     * The "filePath" parameter is forwarded as given, and no response body is built.
     */
    public void setObjectRepositoryFile( HttpRequest request ){
    	net.sf.torlevia.config.Configuration.setObjectRepositoryFile(request.getParameter("filePath"));
    }

    public HttpResponse getCSVWordSeparator(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getCSVWordSeparator());
    }

    public HttpResponse getAccessorsMSWindowsMetadata(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAccessorsMSWindowsMetadata());
    }

    public HttpResponse getAccessorsSAPMetadata(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAccessorsSAPMetadata());
    }

    public HttpResponse getAccessorsAppletMetadata(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAccessorsAppletMetadata());
    }

    public HttpResponse getCustomHTMLMetadata(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getCustomHTMLMetadata());
    }

    /**
     * Forwards the "metadata" parameter and responds with whatever the configuration's update call
     * returns.
     */
    public HttpResponse updateCustomHTMLMetadata(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.updateCustomHTMLMetadata(request.getParameter("metadata")));
    }

    public HttpResponse getDialogAutoClickData(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getDialogAutoClickData());
    }

    /**
     * Both ignore-element handlers share one configuration lookup keyed by platform text: "java"
     * here and "android" in the next.
     */
    public HttpResponse getIgnoreElementsJava(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getIgnoreElements("java"));
    }
    
    public HttpResponse getIgnoreElementsAndroid(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getIgnoreElements("android"));
    }


    public HttpResponse getAccessorsAndroidMetadata(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAccessorsAndroidMetadata());
    }

    public HttpResponse getUserExtensionAndroid(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getUserExtensionAndroid());
    }

    public HttpResponse isPrintOnMouseOverApplet(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.isPrintOnMouseOverApplet());
    }

    public HttpResponse getAccessorsIOSMetadata(HttpRequest request) {return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAccessorsIOSMetadata());}
    
    public HttpResponse getCSVWordSeparatorAndScriptExtensions(HttpRequest request) {
    	// The receiver must split the values in this order: script extensions first, scenario
    	// extensions second and the word separator last.
    	String scriptExtensions = net.sf.torlevia.config.Configuration.getScriptExtensionsStr();
    	String scenarioExtensions = net.sf.torlevia.config.Configuration.getScenarioExtensionsStr();
    	String csvWordSeparator = net.sf.torlevia.config.Configuration.getCSVWordSeparator();
    	// The three values are sent combined, separated by __SAHIDELIMITER__
        return new SimpleHttpResponse(scriptExtensions + "__SAHIDELIMITER__" + scenarioExtensions + "__SAHIDELIMITER__" + csvWordSeparator);
    }

    public HttpResponse getUserDataDir(HttpRequest request) {
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getUserDataDir());
    }

    public HttpResponse getLogsRoot(HttpRequest request) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getLogsRoot());
    }
    
    public HttpResponse isSahiPlaybackOnlyEnabled(HttpRequest request) {
    	boolean isSahiPlaybackOnlyEnabled = net.sf.torlevia.config.Configuration.isSahiPlaybackOnlyEnabled();
        return new SimpleHttpResponse("" + isSahiPlaybackOnlyEnabled);
    }

    /**
     * Takes the process name of every browser type that BrowserTypesLoader reports as available,
     * in the iteration order of the map's values, and keeps duplicates. Two available types give a
     * JSON list of two names.
     */
    public static HttpResponse getBrowserProcessList(HttpRequest request) {
        Collection<BrowserType> browserTypes = BrowserTypesLoader.getAvailableBrowserTypes().values();
        ArrayList<String> browserProcessList = new ArrayList<>();
        for (BrowserType browserType : browserTypes) {
            browserProcessList.add(browserType.processName());
        }
        // The JSON body is wrapped first in NoCacheHttpResponse and then in
        // AccessControlAllowAllResponse. It is one of only two handlers here that add the
        // allow-all wrapper.
        return new AccessControlAllowAllResponse(new NoCacheHttpResponse(Utils.toJSON(browserProcessList)));
    }


    public static HttpResponse isRaltaFenPlus(HttpRequest request) {
        boolean enabled = net.sf.torlevia.config.Configuration.isRaltaFenPlus();
        return new SimpleHttpResponse("" + enabled);
    }

    public static HttpResponse isRecentFileOptionEnable(HttpRequest request) {
        boolean hasRecentfileOption = net.sf.torlevia.config.Configuration.isRecentFileOptionEnable();
        return new SimpleHttpResponse("" + hasRecentfileOption);
    }

    /**
     * Concatenation with "" means a null directory is sent as the text "null" rather than raising
     * an exception.
     */
    public static HttpResponse getImagesDir(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getImagesDir());
    }

    public static HttpResponse isSahiWindowsStart(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isSahiWindowsStart());
    }

    public static HttpResponse isSahiSAPStart(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isSahiSAPStart());
    }

    public static HttpResponse isSahiWinExeExist(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isSahiWinExeExist());
    }

    public static HttpResponse isSahiSAPExeExist(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isSahiSAPExeExist());
    }

    public static void enableOrDisableShowingPositionForWindows(HttpRequest request) {
        // "true".equals(...) is null-safe and case-sensitive. Only the exact text "true" enables;
        // an absent parameter or "TRUE" both pass false.
        net.sf.torlevia.config.Configuration.enableOrDisableShowingPositionForWindowsController("true".equals(request.getParameter("enable")));
    }

    public static void setIsEnableRecordingAndIdentificationForWindows(HttpRequest request) {
        // The same exact-match rule applies: any value other than "true", including null,
        // disables.
        net.sf.torlevia.config.Configuration.setIsEnableRecordingAndIdentificationForWindows("true".equals(request.getParameter("enable")));
    }

    public static HttpResponse isTFCModeEnabled(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isTFCModeEnabled());
    }

    public static HttpResponse isDesktopAutomationEnabled(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isDesktopAutomationEnabled());
    }

    public static HttpResponse isSAPAutomationEnabled(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isSAPAutomationEnabled());
    }

    public static HttpResponse isAIAssistEnabled(HttpRequest request) {
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isAIAssistEnabled());
    }

    public static HttpResponse getSahiWindowsRecordingThreadTimeout(HttpRequest request){
        // The timeout number goes out as plain decimal text.
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getSahiWindowsRecordingThreadTimeOut());
    }

    /**
     * The "key" parameter and the configured salt are passed to Utils.encrypt. The result is sent
     * as text, so a null result would appear as "null".
     */
    public static HttpResponse encrypt(HttpRequest request){
        String key = request.getParameter("key");
        String salt = net.sf.torlevia.config.Configuration.getSaltForPasswordEncryption();
        return new SimpleHttpResponse("" + Utils.encrypt(key, salt));
    }

    /**
     * Mirrors encrypt: the same salt source, with Utils.decrypt applied to the "key" parameter.
     */
    public static HttpResponse decrypt(HttpRequest request){
        String key = request.getParameter("key");
        String salt = net.sf.torlevia.config.Configuration.getSaltForPasswordEncryption();
        return new SimpleHttpResponse("" + Utils.decrypt(key, salt));
    }

    /**
     * Forwards the raw "processNames" parameter and always answers with an empty body, whatever
     * the setter did.
     */
    public static HttpResponse setProcessNamesForRecordingAndIdentificationForWindows(HttpRequest request){
        net.sf.torlevia.config.Configuration.setProcessNamesForRecordingAndIdentificationForWindows(request.getParameter("processNames"));
        return new SimpleHttpResponse("");
    }

    public static HttpResponse isEnableRecordingAndIdentificationForWindows(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isEnableRecordingAndIdentificationForWindows());
    }

    public static HttpResponse isAccessorIgnoreCase(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isAccessorIgnoreCase());
    }

    public static HttpResponse getSahiWindowsTransactionTimeout(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getSahiWindowsTransactionTimeOut());
    }

    public static HttpResponse isBrowserAutomationEnabled(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isBrowserAutomationEnabled());
    }

    public static HttpResponse isMobileAutomationEnabled(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isMobileAutomationEnabled());
    }

    public static HttpResponse isIOSAutomationAvailable(HttpRequest request){
        // Unlike the other boolean handlers, this one adds the allow-all wrapper around its "true"
        // or "false" body.
        return new AccessControlAllowAllResponse(new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isIOSAutomationAvailable()));
    }

    public static HttpResponse isWindowsElementSearchByRecursion(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isWindowsElementSearchByRecursion());
    }

    public static HttpResponse ignoreHiddenWindowsElements(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.ignoreHiddenWindowsElements());
    }

    public static HttpResponse ignoreDisabledWindowsElements(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.ignoreDisabledWindowsElements());
    }

    public static HttpResponse windowDepthLimit(HttpRequest request){
        // The depth limit and the breadth limit below are both sent as their decimal text.
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.windowDepthLimit());
    }

    public static HttpResponse windowBreadthLimit(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.windowBreadthLimit());
    }

    public static HttpResponse isWindowsIdentificationAllowedOnBrowser(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isWindowsIdentificationAllowedOnBrowser());
    }

    public static HttpResponse getBrowsersAllowedForWindowsIdentification(HttpRequest request){
        // Built by string concatenation, so the body is the value's toString form, not JSON as in
        // getAvailableModes.
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getBrowsersAllowedForWindowsIdentification());
    }

    public static HttpResponse getPassThresholdPercentage(HttpRequest request){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getPassThresholdPercentage());
    }

    public static HttpResponse getEnabledProductTypes(HttpRequest request){
        // The body is also the toString form of the configuration value, not Utils.toJSON output.
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.getEnabledProductTypes());
    }

    public static HttpResponse getCodeCoverageDir(HttpRequest request) {
    	// The comparison ignores case, so "True" or "TRUE" select true. A missing parameter or any
    	// other text, such as "yes", selects false.
    	String isSahiScriptStr = request.getParameter("isSahiScript");
    	boolean isSahiScript = false;
    	if(isSahiScriptStr !=null && isSahiScriptStr.equalsIgnoreCase("true")) {
    		isSahiScript = true;
    	}
    	return new SimpleHttpResponse(""+net.sf.torlevia.config.Configuration.getCodeCoverageDir(isSahiScript));
    }
      
    /**
     * Chooses exactly one of three paths and builds no response body.
     */
    public static void reinitialize (HttpRequest request) {
    	String isSynched = request.getParameter("isSynched");
        // isSynched is checked first and returns early, so it wins when both flags are set. For
        // example, isSynched=TRUE with revertConfig=true calls only resetConfigs(false).
        if(isSynched !=null && isSynched.equalsIgnoreCase("true")) {
        	net.sf.torlevia.config.Configuration.resetConfigs(false);
        	return;
        }      
    	String revertConfig = request.getParameter("revertConfig");
        // Reached only when isSynched is absent or not "true"; a "true" value in any letter case
        // calls resetConfigs(true).
        if(revertConfig != null && revertConfig.equalsIgnoreCase("true")) {
        	net.sf.torlevia.config.Configuration.resetConfigs(true);
        	return ;
        }
        // Runs only when neither flag is "true" in any case, including when both parameters are
        // missing.
        net.sf.torlevia.config.Configuration.reinitialize();
    }
    
    public static HttpResponse getIOSKeyboardButtonsToAutoClick(HttpRequest req){
    	// The button names come back as an array, which is sent as a JSON list.
    	String[] keyboards = net.sf.torlevia.config.Configuration.getIOSKeyboardButtonsToAutoClick();
    	return new SimpleHttpResponse(Utils.toJSON(keyboards));
    }
    
    public static HttpResponse isJavaInstalledAndEnabled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isJavaInstalledAndEnabled());
    }
    
    public static HttpResponse isWindowsInstalledAndEnabled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isWindowsInstalledAndEnabled());
    }
    
    public static HttpResponse isDesktopInstalled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isDesktopInstalled());
    }

    public static HttpResponse isMobileInstalled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isMobileInstalled());
    }

    public static HttpResponse isSAPInstalled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isSAPInstalled());
    }

    public static HttpResponse isAIAssistInstalled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isAIAssistInstalled());
    }

    public static void setSahiMode(HttpRequest req){
        // The four setters are called in this fixed order with raw parameter text. An absent
        // parameter passes null, and each setter decides what that means.
        net.sf.torlevia.config.Configuration.setBrowserAutomationEnabled(req.getParameter("browser"));
        net.sf.torlevia.config.Configuration.setDesktopAutomationEnabled(req.getParameter("desktop"));
        net.sf.torlevia.config.Configuration.setMobileAutomationEnabled(req.getParameter("mobile"));
        net.sf.torlevia.config.Configuration.setSAPAutomationEnabled(req.getParameter("SAP"));
    }

    public static HttpResponse getDesktopAddonVersionAndId(HttpRequest req){
    	// This and the three add-on lookups below serialize their result with Utils.toJSON, while
    	// the timestamp handlers further down pass their value as is.
    	return new SimpleHttpResponse(Utils.toJSON(net.sf.torlevia.config.Configuration.getDesktopAddonVersionAndId()));
    }
    public static HttpResponse getMobileAddonVersionAndId(HttpRequest req){
    	return new SimpleHttpResponse(Utils.toJSON(net.sf.torlevia.config.Configuration.getMobileAddonVersionAndId()));
    }
    public static HttpResponse getSAPAddonVersionAndId(HttpRequest req){
    	return new SimpleHttpResponse(Utils.toJSON(net.sf.torlevia.config.Configuration.getSAPAddonVersionAndId()));
    }
    public static HttpResponse getAIAssistAddonVersionAndId(HttpRequest req){
    	return new SimpleHttpResponse(Utils.toJSON(net.sf.torlevia.config.Configuration.getAIAssistAddonVersionAndId()));
    }
    
    public static HttpResponse getDesktopAddonVersionTimeStamp(HttpRequest req){
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getDesktopAddonVersionTimeStamp());
    }

    public static HttpResponse getMobileAddonVersionTimeStamp(HttpRequest req){
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getMobileAddonVersionTimeStamp());
    }

    public static HttpResponse getSAPAddonVersionTimeStamp(HttpRequest req){
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getSAPAddonVersionTimeStamp());
    }

    public static HttpResponse getAIAssistAddonVersionTimeStamp(HttpRequest req){
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAIAssistAddonVersionTimeStamp());
    }

    public static HttpResponse getAvailableModes(HttpRequest req){
        // The available modes are serialized as JSON, unlike the toString bodies used for the
        // product-type and browser lists.
        return new SimpleHttpResponse(Utils.toJSON(net.sf.torlevia.config.Configuration.getAvailableModes()));
    }
    
    public static HttpResponse isExecuteNativeApisInSahiAgentEnabled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isExecuteNativeApisInSahiAgentEnabled());
    }

    public static HttpResponse isUniqueCustomNameAllowedForWindow(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isUniqueCustomNameAllowedForWindow());
    }

    public static HttpResponse isAutohealEnabled(HttpRequest req) {
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isAutohealEnabled());
    }

    public static HttpResponse getAutohealDisabledApis(HttpRequest req) {
		// The disabled-API value is passed straight through with no conversion.
		return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getAutohealDisabledApis());
    }

    public static HttpResponse getExposedJavaClassesTxtFile(HttpRequest req){
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getExposedJavaClassesTxtFile());
    }

    public static HttpResponse getJavaDirName(HttpRequest req){
    	return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getJavaDirName());
    }

    public static HttpResponse isScenarioParameterKeyValueSeparationEnabled(HttpRequest req){
        // Appending "" after the boolean gives the same "true" or "false" text as prefixing it.
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.isScenarioParameterKeyValueSeparationEnabled() + "");
    }

    public static HttpResponse getScenarioParameterKeyValueSeparator(HttpRequest req){
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getScenarioParameterKeyValueSeparator());
    }

    public static HttpResponse isScenarioExternalDataEnabled(HttpRequest req){
    	return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isScenarioExternalDataEnabled());
    }

    /**
     * Login is required only for remote clients, when the remote access admin login
     * feature is enabled and no admin is logged in yet.
     */
    public static HttpResponse isAdminLoginRequired(HttpRequest req){
    	// The session is read up front; the admin flag checked below is the same one that login
    	// sets on success.
    	Session session = req.session();
    	boolean isLoginRequired = false;
    	boolean isRemoteAccessAdminLoginEnabled = net.sf.torlevia.config.Configuration.isRemoteAccessAdminLoginFeatureEnabled();
    	boolean isAdminLoggedIn = session.isAdminLoggedIn();
    	boolean isLocalhost = req.isClientLocalhost();
    	// All three checks must pass for true. A remote client with the feature on and no admin
    	// logged in gets true; a localhost client always gets false, whatever the other two values
    	// are.
    	if(!isLocalhost){
    		if(isRemoteAccessAdminLoginEnabled){
    			if(!isAdminLoggedIn){
    				isLoginRequired = true;
    			}
    		}
    	}
        return new SimpleHttpResponse("" + isLoginRequired);
    }

    /**
     * Logs this session in when the user and password match a login user of the reports database
     * (made from the reports.admin_user and reports.default_user settings): the admin user as
     * admin, any other as user. Gives true or false.
     */
    public static HttpResponse login(HttpRequest req) throws NoSuchAlgorithmException {
    	// If "user" is absent it is null. The equals comparisons against stored names then never
    	// match, and the handler answers false.
    	String user = req.getParameter("user");
    	// Concatenating with "" hashes a missing password as the four-character text "null". The
    	// hex digest is then compared as text with the stored value.
    	String password = MD5Hash.getMD5Hex("" + req.getParameter("password"));
    	// Each row is read as name at index 0 and password hash at index 1.
    	List<ArrayList<String>> users = ReportDB.getInstance().getAllUsers();
    	// The loop starts at index 1, so row 0 is never compared. An empty list or a one-row list
    	// always yields false.
    	for (int i = 1; i < users.size(); i++) {
    		// The first row whose name and hash both match ends the search; later rows are not
    		// examined.
    		if (users.get(i).get(0).equals(user) && password.equals(users.get(i).get(1))) {
    			// Admin status depends only on the name matching the configured admin user.
    			// Exactly one of the two session flags is set per successful login.
    			if (user.equals(net.sf.torlevia.config.Configuration.getAdminUser())) {
    				req.session().setAdminLoggedIn(true);
    			} else {
    				req.session().setUserLoggedIn(true);
    			}
    			return new SimpleHttpResponse("true");
    		}
    	}
    	return new SimpleHttpResponse("false");
    }

    public HttpResponse isMacOrLinux(HttpRequest req) {
        boolean status = false;
        // True when either platform check holds; Boolean.toString gives "true" or "false".
        if(Utils.isMac() || Utils.isLinux()) {
            status = true;
        }
        return new SimpleHttpResponse(Boolean.toString(status));
    }


    public static HttpResponse generateKerberosTicket(HttpRequest req) {
        String authUser = req.getParameter("authUser");
        String authPassword = req.getParameter("authPassword");
        // The kinit run returns an error message. An empty string means success, and only then are
        // the credentials saved.
        String errorResponseMsg = net.sf.torlevia.config.Configuration.runKinitCommand(authUser, authPassword);
        if (errorResponseMsg.isEmpty()){
            net.sf.torlevia.config.Configuration.saveKerberosCredentials(authUser, authPassword);
        }
        // The body is the error message itself, so an empty body tells the client the ticket was
        // generated.
        return new SimpleHttpResponse("" + errorResponseMsg);
    }
    
    public static HttpResponse isNewVersionAVailable(HttpRequest req) {
    	// The version check, including building the response, is left entirely to VersionUpdater.
    	return VersionUpdater.isNewVersionAVailable(req);
    }

    public static HttpResponse getScenarioDataDriveValidPattern(HttpRequest req) {
        // Unlike its neighbours, this pattern comes from Utils rather than the configuration
        // class.
        return new SimpleHttpResponse("" + Utils.getScenarioDataDriveValidPattern());
    }

    public static HttpResponse getRegexToRemoveInvalidCharactersFromFunctionName(HttpRequest req) {
        return new SimpleHttpResponse(net.sf.torlevia.config.Configuration.getRegexToRemoveInvalidCharactersFromFunctionName());
    }

    public static HttpResponse isIgnoreHeaderCaseForExternalData(HttpRequest req){
        return new SimpleHttpResponse("" + net.sf.torlevia.config.Configuration.isIgnoreHeaderCaseForExternalData());
    }

    public static HttpResponse getPlacedPatternImageXY(HttpRequest req) {
    	// The coordinate pair is an int array, sent as a JSON list.
    	int[] placedPatternImageXY = net.sf.torlevia.config.Configuration.getPlacedPatternImageXY();
        return new SimpleHttpResponse(Utils.toJSON(placedPatternImageXY));
    }
    public static HttpResponse importCertificateAndVerify(HttpRequest req) {
    	// The outcome of the import-and-verify call is sent as "true" or "false".
    	boolean commonKeyStoreUpdated = net.sf.torlevia.config.Configuration.importCertAndVerify();
    	return new SimpleHttpResponse("" + commonKeyStoreUpdated);
    }
    public static HttpResponse getSSLWarningMessage(HttpRequest req) {
    	// The warning messages are sent as a JSON list of strings.
    	String[] sslMessages = net.sf.torlevia.config.Configuration.getSSLWarningMessage();
        return new SimpleHttpResponse(Utils.toJSON(sslMessages));
    }

    public static HttpResponse isCommonDomainSSLEnabled(HttpRequest req) {
    	// The flag is sent as "true" or "false" through string concatenation.
    	boolean isCommonDomainSSLEnabled = net.sf.torlevia.config.Configuration.isCommonDomainSSLEnabled();
    	return new SimpleHttpResponse("" + isCommonDomainSSLEnabled);
    }

}
