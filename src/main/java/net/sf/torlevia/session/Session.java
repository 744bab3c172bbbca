/*
 * Holds the state of one browser session and keeps every live session in a static registry keyed
 * by session id, which getInstance fills lazily and a background timer prunes every five seconds
 * once a session has been idle past its timeout. Almost all state sits in a
 * SessionCommonAttributes holder that can be handed to another Session by reference, so several
 * ids can share recorder, variables, messages and flags while each keeps its own window list and
 * mobile stop flag. Polling clients read a JSON snapshot from getInfoJSON, and building it
 * consumes one-shot messages queued by setMessageFromController and setMessageFromServer. Many
 * getters for pending messages and flags clear the value as they return it, so call order decides
 * which poller receives it.
 */
package net.sf.torlevia.session;

import in.co.torlevia.command.HARViewer;
import in.co.torlevia.distributed.ScriptInfo;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.mode.ModeManager;
import in.co.torlevia.mode.SAPMode;
import in.co.torlevia.mode.WindowsMode;
import in.co.torlevia.util.BrowserDimensionsCalibrator;
import in.co.torlevia.util.FrameDimensionsCalibrator;

import inco.sahi.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import net.sf.torlevia.ApacheHttpURLConnection;
import net.sf.torlevia.command.MockResponder;
import net.sf.torlevia.command.StepWiseRecorder;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.RequestCredentials;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.playback.StepMatcher;
import net.sf.torlevia.record.DocumentRecorder;
import net.sf.torlevia.record.Recorder;
import net.sf.torlevia.report.Report;
import net.sf.torlevia.response.SubstitutionRule;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.test.BrowserLauncher;
import net.sf.torlevia.test.SuiteVariables;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.BrowserType;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.FixedQueue;
import net.sf.torlevia.util.RegExpMap;
import net.sf.torlevia.util.SchedulerAutoShutdown;
import net.sf.torlevia.util.TimerList;
import net.sf.torlevia.util.Utils;

/**
 * A Session denotes a browser within Sahi.
 *
 * This class encapsulates all state maintained for a browser.
 */
public class Session {
    /**
     * Registry key for this object; it is never shared, unlike commonAttributes, and getParent
     * derives the parent id from it.
     */
    private String sessionId = null;
    /**
     * Reassigned by copyCommonAttributesTo and clone, so every accessor below reads whichever
     * holder this object currently points to; hasCommonAttributesAs compares these references by
     * identity.
     */
    private SessionCommonAttributes commonAttributes = new SessionCommonAttributes();
    /**
     * Kept outside the shared holder, so the device-stopped flag stays per Session even after
     * attributes are shared.
     */
    private SessionMobileAttributes mobileAttributes = new SessionMobileAttributes();
    private static final Logger logger = Logger.getLogger(Session.class.getName());
    /**
     * Live sessions by id; getInstance adds, removeInstance and the idle sweep remove, and
     * getExistingInstance only reads.
     */
    private static ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    /**
     * Maps a thread name or number to a session id; in this class entries are only added, through
     * addToSessionsMap.
     */
    private static ConcurrentMap<String, String> sessionIds = new ConcurrentHashMap<String, String>();
    /**
     * Per-object window tracker, not part of the shared holder, so sessions that share attributes
     * still track their windows separately.
     */
    private BrowserWindows windows = new BrowserWindows();

    /**
     * Idle limit for playback in milliseconds, 1.5 times the configured maximum page load time;
     * for example, a 60000 ms limit gives 90000 ms. setTimeBetweenSteps recomputes it on this
     * object only.
     */
    double playbackInactiveTimeout = Configuration.getMaxPageLoadTime() * 1.5;
    /**
     * 3,600,000 ms, used by getInactiveTimeout when the session is marked manual and no configured
     * override is set.
     */
    double manualInactiveTimeout = 60*60*1000;// 60 mins - in milli seconds

    /**
     * Together with participatingModeSessionKey this names a registration in ModeManager;
     * removeInstance unregisters it only when both values are non-null.
     */
    private String participatingModeType;
    private String participatingModeSessionKey;

    static {
        // Created once when the class loads and fires removeInactiveSessions with no initial delay
        // and then every 5000 ms; it is also handed to TimerList.
        Timer stepTimer = new java.util.Timer();
        stepTimer.schedule(
                new TimerTask() {
                    public void run() {
                        removeInactiveSessions();
                    }
                }, 0, 5000);
        TimerList.add(stepTimer);
    }

    /**
     * Shared-state holder; the Session accessors read and write its fields directly, and the
     * fields marked share across sessions are the ones that matter when a holder is passed between
     * sessions.
     */
    private class SessionCommonAttributes {
	    /**
	     * Random per holder, so all sessions sharing one holder report the same common id.
	     */
	    private String id = Utils.getUUID();
        /**
         * Used as a set, with each key mapped to itself; isAjaxRedirect removes a key on its first
         * hit, so each recorded redirect is reported once.
         */
        private final Hashtable<String, String> ajaxRedirects = new Hashtable<String, String>();// share across sessions
        private Status status;
        private boolean isWindowOpen = false;
        private Recorder recorder;
        private StepWiseRecorder stepWiseRecorder;
        private BrowserDimensionsCalibrator browserDimensionsCalibrator;
        private FrameDimensionsCalibrator frameDimensionsCalibrator;
        private SahiScript script;
		private String browserVersion = null;
        private Map<String, String> variables;
        /**
         * Alerts, confirms and prompts hold raw strings that getAlerts, getConfirm and getPrompt
         * join into array text without adding quotes.
         */
        private ArrayList<String> alerts;
        private ArrayList<String> confirms;
        private ArrayList<String> prompts;
        /**
         * Ids of controllers that have already been given the current messageToController in TFC
         * mode; setMessageToController resets it.
         */
        private Set<String> controllerIds;
        private ArrayList<JsPopupLog> jsPopupLogList = new ArrayList<JsPopupLog>();
        private MockResponder mockResponder = new MockResponder();
        private Report report;
        /**
         * Last activity time in milliseconds, refreshed by touch on every getInstance call and
         * compared with getInactiveTimeout by the idle sweep.
         */
        private long timestamp = System.currentTimeMillis();
        private ScriptRunner scriptRunner;
        /**
         * Credentials keyed by trimmed realm; credentialsCtr is kept beside it and drives
         * isRequestCredentialsAvailable.
         */
        private RegExpMap<RequestCredentials> requestCredentials = new RegExpMap<RequestCredentials>();
        private BrowserLauncher launcher;
        private String devToolsEndPoint;
        private TestLauncher testLauncher;
        private boolean isPlaying;
        private boolean wasPlaying;
        private boolean isRecording;
        private boolean isReadyForDriver;
        private boolean isManual;
        private boolean isHarLoggingEnabled;
        private boolean allowResponseBodyInHarLog;
        /**
         * Minus one means unset for both HAR step bounds; getHarLogs falls back to step zero and
         * to the current step counter.
         */
        private int stepIdToStartHar = -1;
        private int stepIdToStopHar = -1;
        private boolean isAccessorIgnoreCase = Configuration.isAccessorIgnoreCase();
        private boolean isSkipScreenShot = false;
        private boolean isSkipAssertSnapShot = false;
        /**
         * Created with a capacity argument of 150; getMultipleErrorMessage returns its toString
         * form.
         */
        private FixedQueue multipleErrorMessage = new FixedQueue(150);
        private Map<String, Object> objectVariables = new HashMap<String, Object>();
        private boolean is204;// share across sessions
        private LinkedHashMap<String, String> httpHeadersToSet;
        private LinkedHashMap<String, String> httpHeadersToAdd;
        private ArrayList<String> httpHeadersToRemove;
        private SuiteInfo suiteInfo; // share across sessions
        private String errorMessage;// share across sessions
        private String browserType;
        private boolean isUserAgentSaved;
        private boolean sendHTMLResponseAfterFileDownload = false; // share across sessions
        private LinkedHashMap<String, String> headersToSendInHTMLResponseAfterFileDownload;
        private String injectHeaders = "";
        private String xhrReadyStatesToWaitFor;
        private ScriptInfo scriptInfo;// share across sessions
        private ApplicationType controllerMessageApplicationType;
        private ApplicationType serverMessageApplicationType;
        private String messageFromController;
        private String messageFromServer;
        private String messageToController;

        private long messageToControllerTimeStamp = 0;
        private boolean sendMessageToAndroidViewer;
        private String messageToAndroidViewer;
        private String messageFromAndroidViewer;
        private boolean sendMessageToIOSViewer;
        private String messageToIOSViewer;
        private String messageFromIOSViewer;
        private String messageToTFC;
        private String commandContext;
        private String commandContextServer;
        private boolean isSingleStep;
        private boolean isScreenCapture;
        private boolean isPlaybackDoc = false;
        private String playbackDocFilepath;
        private boolean overwriteDoc = false;
        private boolean isPlaybackDocRunning = false;
        private String playbackDocRefFileContent;
        private String screenCaptureDir = null;
        private boolean noLogsTakePageScreenShots = false;
        private boolean documentMode;
    	private String userAgent = "";
    	private String arFilePath;
    	private String filePath;
    	private String arCSVFileVersion;
    	private boolean isAR;
    	private boolean isARRefreshed;
    	private boolean byPassWaitMechanism = false;
    	private ArrayList<String> fetchUrlsToIgnore = new ArrayList<String>();
    	private ArrayList<String> XHRUrlsToIgnore = new ArrayList<String>();
    	private boolean byPassAllUrls = false;
    	private SSLContext sslContext = null; // share across sessions
		private boolean logsWritten = false;
		private int timeBetweenSteps = Configuration.getTimeBetweenSteps();
		/**
		 * Minus one stands for no thread id assigned.
		 */
		private int singleSessionThreadId = -1;
		private boolean debug = false;
		private boolean isControllerOpen = false;
		private boolean isTFCControllerOpen = false;

		private boolean isUserLoggedIn = false;
		private boolean isAdminLoggedIn = false;
		public long pingDelayAfterStep;
		/**
		 * Absolute epoch milliseconds set by setNextPingTime and sent to clients in every JSON
		 * snapshot.
		 */
		public long nextPingTime;

		private int waitTimeForXHR = Configuration.getWaitTimeForXHR();
		private int waitTimeForFlexLoad = Configuration.getWaitTimeForFlexLoad();
		private int waitTimeForWindowLoad = Configuration.getWaitTimeForWindowLoad();
		private String lastMessageToController;
		private ArrayList<BrowserLauncher> bLaunchers = new ArrayList<BrowserLauncher>();
		/**
		 * Counts add calls minus successful remove calls; it is reset only by
		 * removeAllRequestCredentials.
		 */
		private int credentialsCtr = 0;
		/**
		 * When true, getInfoJSON returns the bare text KILL instead of a JSON object.
		 */
		private boolean KILL = false;
		private ArrayList<SubstitutionRule> substitutionRules = new ArrayList<SubstitutionRule>();
		private SessionAndroidAttributes androidAttributes = new SessionAndroidAttributes();
		private SessionIOSAttributes iOSAttributes = new SessionIOSAttributes();
		/**
		 * Per-URL ready states; setXHRReadyStatesToWaitFor puts into this map, and
		 * getXHRReadyStatesToWaitForURL serializes it.
		 */
		private Map<Object, Object> xhrReadyStatesWaitForUrls = Configuration.getXHRReadyStatesToWaitForURL();
		private boolean isInteractiveRun;

		private String screenshotIOSViewer;
		private String snapshotFileIOSViewer;
		private String visibilityInfoIOSViewer;
		private String applicationStatusIOSViewer;
		private String arKeyIndexIOSViewer;
		private boolean isIframeCrossDomainIdentificationEnabled = Configuration.isIframeCrossDomainIdentificationEnabled();
		/**
		 * Cache used by isHeadless; it is only ever set to true, so a headless result stays for
		 * the life of the holder.
		 */
		private boolean isHeadless = false;
		private String scriptsRootDir;
		public boolean isTFCModeEnabled = false;
    }

		/**
		 * Read once from Configuration when the holder is built; it makes getMatchingWindow also
		 * compare the iframe flag and adds the window id to the JSON snapshot.
		 */
		public boolean isIframeCrossDomainIdentificationEnabled() {
			return commonAttributes.isIframeCrossDomainIdentificationEnabled;
		}

		public boolean isInteractiveRun() {
			return commonAttributes.isInteractiveRun;
		}

	public void setInteractiveRun(boolean isInteractiveRun) {
		commonAttributes.isInteractiveRun = isInteractiveRun;
	}

	public boolean isKILL() {
        return commonAttributes.KILL;
    }

    /**
     * Once set, every getInfoJSON call answers KILL until the flag is cleared, and the common JSON
     * also reports it.
     */
    public void setKILL(boolean KILL) {
        commonAttributes.KILL = KILL;
    }

    /**
     * Stored on this object, not in the shared holder, so removeInstance can unregister exactly
     * this session from ModeManager.
     */
    public void setParticipatingModeDetails(String modeType, String modeSessionKey) {
        this.participatingModeType = modeType;
        this.participatingModeSessionKey = modeSessionKey;
    }

    public String participatingModeType() {
        return this.participatingModeType;
    }

    public String participatingModeSessionKey() {
        return this.participatingModeSessionKey;
    }

    public String getSessionCommonId() {
    	return commonAttributes.id;
    }

	/**
	 * Lives outside the shared holder, so each Session keeps its own device-stopped flag.
	 */
	private class SessionMobileAttributes {
		private boolean deviceStopped;
	}

	/**
	 * Android and iOS attribute sets live inside the shared holder, so device ids, variables and
	 * webview-recording flags are shared.
	 */
	private class SessionAndroidAttributes {
		private String deviceId;
		private Map<String, String> variables;
		private boolean recordWebview;
	}

	private class SessionIOSAttributes {
		private String deviceId;
		private Map<String, String> variables;
		private boolean recordWebview;
	}

    /**
     * Makes newSession point at this holder by reference, so any later setter on either session is
     * seen by both; newSession keeps its own windows, mobile flag, timeouts and mode details.
     */
    public void copyCommonAttributesTo(Session newSession) {
    	newSession.commonAttributes = commonAttributes;
    }

	/**
	 * Same sharing as copyCommonAttributesTo but in the other direction: this session adopts obj's
	 * holder and drops its own.
	 */
	public void clone(Session obj) {
		commonAttributes = obj.commonAttributes;
	}

    /**
     * An active period of zero turns off the activity filter, and iframes are left out.
     */
    public List<StepMatcher> getWindows() { return getWindows(0); }

	public String getUserAgent() {
    	return commonAttributes.userAgent;
    }

    public void setUserAgent(String userAgent) {
    	commonAttributes.userAgent = userAgent;
    }

    @SuppressWarnings("unchecked")
    public String getWindowsToJSON(long activePeriod) {
        return getWindowsToJSON(activePeriod, false);
    }

    @SuppressWarnings("unchecked")
    public String getWindowsToJSON(long activePeriod, boolean includeIframes) {
    	// The raw cast turns the List into the ArrayList that StepMatcher.toJSON takes;
    	// BrowserWindows.getWindows always builds an ArrayList, so the cast holds.
    	return StepMatcher.toJSON((ArrayList)getWindows(activePeriod, includeIframes));
    }

    public StepMatcher getWindow(String derivedName, String windowName, String windowTitle, String windowURL, String domain, String wasOpened, String appName, long pingerId,
                                 String windowNameUUID, String isIFrame, String parentSahiWinId, String parentWindowName, String parentWindowTitle, String parentWindowURL, String parentWindowNameUUID) {
        return windows.getWindow(derivedName, windowName, windowTitle, windowURL, domain, wasOpened, appName, pingerId, windowNameUUID, isIFrame, parentSahiWinId, parentWindowName, parentWindowTitle, parentWindowURL, parentWindowNameUUID);
    }

    public StepMatcher getMatchingPopupWindow(String windowName, String domain, String isIFrame, boolean isIgnoreCase, long popupIndex, String windowNameUUID) {
		return windows.getMatchingPopupWindow(windowName, domain, isIFrame, isIgnoreCase, popupIndex, windowNameUUID);
	}

    public long getPopupWindowIndex(String windowName, String domain, String isIFrame, boolean isIgnoreCase, String windowNameUUID) {
		return windows.getPopupWindowIndex(windowName, domain, isIFrame, isIgnoreCase, windowNameUUID);
	}

    public boolean isPopupWindowPresent(String popupWindowName, String domain, boolean isIgnoreCase) {
		return windows.isPopupWindowPresent(popupWindowName, domain, isIgnoreCase);
	}

    public Report getReport() {
        return commonAttributes.report;
    }

    public void setReport(Report report) {
        commonAttributes.report = report;
    }

    /**
     * Removing an unknown id does nothing; a removed session is also unregistered from ModeManager
     * when its mode type and key were both set.
     */
    public static void removeInstance(String sessionId) {
    	Session session = sessions.remove(sessionId);
        if(session != null && session.participatingModeType() != null && session.participatingModeSessionKey() != null)
            ModeManager.getInstance().removeSession(session.participatingModeType(), session.participatingModeSessionKey());
    }

    public static Session getInstance(String sessionId) {
        return getInstance(sessionId, false);
    }

    /**
     * Check-then-putIfAbsent: racing callers may each build a Session, but putIfAbsent keeps only
     * the first. The shutdown timer is reset only when the id was not yet present and the caller
     * did not ask to skip it. Every lookup calls touch, so fetching a session counts as activity
     * and postpones its expiry.
     */
    public static Session getInstance(String sessionId, boolean shouldIgnoreForShutdownTimer) {
        if (!sessions.containsKey(sessionId)){
            if (!shouldIgnoreForShutdownTimer) {
                SchedulerAutoShutdown.resetShutdownTime();
            }
            sessions.putIfAbsent(sessionId, new Session(sessionId));
        }

        Session session = sessions.get(sessionId);
        session.touch();
        return session;
    }

    /**
     * A null thread key is skipped because ConcurrentHashMap rejects null keys; a later call for
     * the same thread replaces the earlier id.
     */
    public static void addToSessionsMap(String threadNo, String sessionId){
        if(threadNo != null) sessionIds.put(threadNo, sessionId);
    }

    public static String getSessionIdByThreadName(String threadNo){
        return sessionIds.get(threadNo);
    }

    /**
     * Returns null for unknown ids and neither creates the session nor calls touch, so it does not
     * extend the session's life.
     */
    public static synchronized Session getExistingInstance(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Fills the collections and the two mobile variable maps that have no field initializer, and
     * starts in Status.INITIAL; other holder fields are set by their own initializers.
     */
    public Session(String sessionId) {
        this.sessionId = sessionId;
        commonAttributes.variables = new HashMap<String, String>();
        commonAttributes.alerts = new ArrayList<String>();
        commonAttributes.confirms = new ArrayList<String>();
        commonAttributes.prompts = new ArrayList<String>();
        commonAttributes.controllerIds = new HashSet<String>();
        resetJsPopupLog();
        commonAttributes.status = Status.INITIAL;
	    commonAttributes.androidAttributes.variables = new HashMap<String, String>();
		commonAttributes.iOSAttributes.variables = new HashMap<String, String>();
    }

	public String getBrowserVersion() { return commonAttributes.browserVersion; }
	public void setBrowserVersion(String browserVersion) { commonAttributes.browserVersion = browserVersion; }
    public String id() {
        return sessionId;
    }

    public void setIsWindowOpen(boolean isWindowOpen) {
        commonAttributes.isWindowOpen = isWindowOpen;
    }

    public boolean isWindowOpen() {
        return commonAttributes.isWindowOpen;
    }

    public void setDocumentMode(boolean isDocumentMode) {
    	commonAttributes.documentMode = isDocumentMode;
    }

    public boolean isDocumentMode() {
    	return commonAttributes.documentMode;
    }

    public Recorder getRecorder() {
       return getRecorder(false);
    }

    /**
     * Created lazily, and its type is chosen from isDocumentMode at creation time; switching
     * document mode later keeps the existing recorder unless forceCreate is true, which always
     * builds a fresh one and drops the old one.
     */
    public Recorder getRecorder(boolean forceCreate) {
        if (forceCreate || commonAttributes.recorder == null) {
            if (isDocumentMode()) {
                commonAttributes.recorder = new DocumentRecorder(this);
            } else {
                commonAttributes.recorder = new Recorder(this);
            }
        }
        return commonAttributes.recorder;
    }

    /**
     * Lazily created on first use and then reused; setRecorder can replace it.
     */
    public StepWiseRecorder getStepWiseRecorder() {
        if (commonAttributes.stepWiseRecorder == null) {
            commonAttributes.stepWiseRecorder = new StepWiseRecorder();
        }
        return commonAttributes.stepWiseRecorder;
    }

    /**
     * Built once from the iOS device id when type is an iOS type and the Android device id
     * otherwise; later calls return the cached instance whatever type they pass.
     */
    public BrowserDimensionsCalibrator getBrowserDimensionsCalibrator(String type) {
        if(commonAttributes.browserDimensionsCalibrator == null) {
            commonAttributes.browserDimensionsCalibrator = BrowserDimensionsCalibrator.getInstance(ImageUtils.isIOSType(type)? iOSDeviceId() : androidDeviceId());
        }
        return commonAttributes.browserDimensionsCalibrator;
    }

    /**
     * Same caching as the browser calibrator: the first call's type decides which device id is
     * used.
     */
    public FrameDimensionsCalibrator getFrameDimensionsCalibrator(String type) {
        if(commonAttributes.frameDimensionsCalibrator == null) {
            commonAttributes.frameDimensionsCalibrator = new FrameDimensionsCalibrator(ImageUtils.isIOSType(type)? iOSDeviceId() : androidDeviceId());
        }
        return commonAttributes.frameDimensionsCalibrator;
    }

    public String getVariable(String name) {
        return commonAttributes.variables.get(name);
    }

    /**
     * Joins stored entries with commas inside brackets, so entries must already be valid JSON
     * values; for example, stored "a" and "b" in quotes give ["a","b"], and an empty list gives
     * []. The lastIndexOf cut drops only the trailing comma.
     */
    public String getAlerts(){
    	ArrayList<String> allAlerts = commonAttributes.alerts;
    	String jsonAlert = "[";

        if (allAlerts != null && !allAlerts.isEmpty()) {
            for (String alert : allAlerts) {
				jsonAlert += alert + ",";
			}
            jsonAlert = jsonAlert.substring(0, jsonAlert.lastIndexOf(","));
        }
        jsonAlert += "]";
        return jsonAlert;
    }
    /**
     * Appends, so repeated calls keep every alert until resetAlert.
     */
    public void setAlerts(String alert){
    	commonAttributes.alerts.add(alert);
    }
    /**
     * Swaps in a new list instead of clearing the old one, so a list obtained earlier is left
     * unchanged.
     */
    public void resetAlert(){
        commonAttributes.alerts = new ArrayList<String>();
    }

    public ArrayList<JsPopupLog> getJsPopupLogList() {
        return commonAttributes.jsPopupLogList;
    }

    /**
     * Synchronized together with resetJsPopupLog; getJsPopupLogList hands out the live list
     * without that lock.
     */
    public synchronized void addJsPopupLog(String jsPopupLogType, String jsPopupLogText) {
        JsPopupLog jsPopupLog = new JsPopupLog(jsPopupLogType, jsPopupLogText);
        commonAttributes.jsPopupLogList.add(jsPopupLog);
    }

    public synchronized void resetJsPopupLog() {
        commonAttributes.jsPopupLogList = new ArrayList<JsPopupLog>();
    }

    /**
     * Same comma-join as getAlerts: entries must already be JSON values, and an empty list gives
     * [].
     */
    public String getConfirm(){
    	ArrayList<String> allConfirms = commonAttributes.confirms;
    	String jsonConfirm = "[";

        if (allConfirms != null && !allConfirms.isEmpty()) {
            for (String confirm : allConfirms) {
				jsonConfirm += confirm + ",";
			}
            jsonConfirm = jsonConfirm.substring(0, jsonConfirm.lastIndexOf(","));
        }
        jsonConfirm += "]";
        return jsonConfirm;
    }
    public void setConfirm(String confirm){
    	commonAttributes.confirms.add(confirm);
    }
    public void resetConfirm(){
    	commonAttributes.confirms = new ArrayList<String>();
    }

    /**
     * Same comma-join as getAlerts, applied to the stored prompts.
     */
    public String getPrompt(){
    	ArrayList<String> allPrompt = commonAttributes.prompts;
    	String jsonPrompt = "[";

        if(allPrompt != null && !allPrompt.isEmpty()){
    		for(String prompt: allPrompt) {
				jsonPrompt += prompt + ",";
			}
    		jsonPrompt = jsonPrompt.substring(0, jsonPrompt.lastIndexOf(","));
    	}
        jsonPrompt += "]";
        return jsonPrompt;
    }
    public void setPrompt(String prompt){
    	commonAttributes.prompts.add(prompt);
    }
    public void resetPrompt(){
    	commonAttributes.prompts = new ArrayList<String>();
    }

    /**
     * The pattern is a Java regex that must match the whole key, as String.matches requires; for
     * example, a.* removes abc but not xabc. Both string and object variables are pruned through
     * their iterators, and the script runner is not notified.
     */
    public void removeVariables(String pattern) {
        for (Iterator<String> iterator = commonAttributes.variables.keySet().iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            if (s.matches(pattern))
                iterator.remove();
        }
        for (Iterator<String> objectIterator = commonAttributes.objectVariables.keySet().iterator(); objectIterator.hasNext(); ) {
            String s =  objectIterator.next();
            if (s.matches(pattern))
                objectIterator.remove();
        }
    }

    /**
     * Logs each name=value pair at INFO; any exception thrown while iterating is logged as a
     * warning instead of being thrown.
     */
    public void dumpVariables() {
        try {
			for (Iterator<String> iterator = commonAttributes.variables.keySet().iterator(); iterator
					.hasNext();) {
				String s =  iterator.next();
				logger.info(s + "=" + commonAttributes.variables.get(s));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
    }

    /**
     * Also pushes the value into the script runner when one is attached, so the script sees the
     * same value.
     */
    public void setVariable(String name, String value) {
        commonAttributes.variables.put(name, value);
        if (commonAttributes.scriptRunner != null) {
            commonAttributes.scriptRunner.setVariable(name, value);
        }
    }

    private boolean isControllerIdPresent(String controllerId) {
        return commonAttributes.controllerIds.contains(controllerId);
    }

    private void addControllerId(String controllerId) {
        commonAttributes.controllerIds.add(controllerId);
    }

    private void resetControllerIds() {
        commonAttributes.controllerIds = new HashSet<String>();
    }

    /**
     * Stored as a string variable, so only the exact text true counts; any other value or an
     * absent one reads as false.
     */
    public boolean isExecuteSnippet() {
        return "true".equals(getVariable("sahi_executeSnippet"));
    }

    public void setIsExecuteSnippet(boolean b) {
        setVariable("sahi_executeSnippet", b ? "true" : "false");
    }

    public SahiScript xgetScript() {
        return commonAttributes.script;
    }

    /**
     * Needs a non-null suiteInfo; the suite id selects the shared SuiteVariables.
     */
    public SuiteVariables getSuiteVariables() {
        return SuiteVariables.getSuiteVariables(commonAttributes.suiteInfo.suiteId());
    }

    public MockResponder mockResponder() {
        return commonAttributes.mockResponder;
    }

    public boolean isPlaying() {
        return commonAttributes.isPlaying;
    }

    public boolean wasPlaying() {
        return commonAttributes.wasPlaying;
    }

    /**
     * wasPlaying latches to true on the first start and is not cleared here, so it still reports
     * an earlier playback after stopping.
     */
    public void setIsPlaying(boolean isPlaying) {
        commonAttributes.isPlaying = isPlaying;
        if (isPlaying) commonAttributes.wasPlaying = true;
    }

    public void setByPassWaitMechanism(boolean byPassWait) {
    	commonAttributes.byPassWaitMechanism = byPassWait;
    }

    public boolean byPassWaitMechanism() {
    	return commonAttributes.byPassWaitMechanism;
    }

    /**
     * Replaces the list instead of clearing it; the ignore lists are sent as JSON through
     * Utils.toJSON.
     */
    public void resetFetchUrlsToIgnore() {
		commonAttributes.fetchUrlsToIgnore = new ArrayList<String>();
	}

    public void addFetchUrlToIgnore(String fetchUrl){
    	commonAttributes.fetchUrlsToIgnore.add(fetchUrl);
    }

    public String getFetchUrlsToIgnore(){
    	return Utils.toJSON(commonAttributes.fetchUrlsToIgnore);
    }

    public void resetXHRUrlsToIgnore() {
		commonAttributes.XHRUrlsToIgnore = new ArrayList<String>();
	}

    public String getXHRUrlsToIgnore(){
    	return Utils.toJSON(commonAttributes.XHRUrlsToIgnore);
    }

    public void addXHRUrlToIgnore(String xhrUrl){
    	commonAttributes.XHRUrlsToIgnore.add(xhrUrl);
    }

    public void setByPassAllUrls(boolean byPassAllUrls) {
    	commonAttributes.byPassAllUrls = byPassAllUrls;
    }

    public boolean byPassAllUrls() {
    	return commonAttributes.byPassAllUrls;
    }

    public void setIsAccessorIgnoreCase(boolean isIgnore) {
        commonAttributes.isAccessorIgnoreCase = isIgnore;
    }

    public boolean isAccessorIgnoreCase() {
        return commonAttributes.isAccessorIgnoreCase;
    }

    public void setIsSkipScreenShot(boolean isEnable) {
        commonAttributes.isSkipScreenShot = isEnable;
    }

    public boolean isSkipScreenShot() {
        return commonAttributes.isSkipScreenShot;
    }

    public void setIsSkipAssertSnapShot(boolean isEnable) {
        commonAttributes.isSkipAssertSnapShot = isEnable;
    }

    public boolean isSkipAssertSnapShot() {
        return commonAttributes.isSkipAssertSnapShot;
    }

    public Status getStatus() {
        return commonAttributes.status;
    }

    public void setStatus(Status status) {
        commonAttributes.status = status;
    }

    /**
     * Also recomputes this object's idle timeout as the configured maximum page-load cycles times
     * the new delay times 1.5; for example, 300 cycles and 100 ms give 45000 ms. The delay is
     * shared, but the timeout is per object, so other sessions sharing the holder keep their old
     * timeout.
     */
    public void setTimeBetweenSteps(int timeBetweenSteps) {
        commonAttributes.timeBetweenSteps = timeBetweenSteps;
        playbackInactiveTimeout = (Configuration.getMaxCyclesForPageLoad()*timeBetweenSteps) * 1.5;
    }

    public int getTimeBetweenSteps() {
        return commonAttributes.timeBetweenSteps;
    }

    public boolean logsWritten() { return commonAttributes.logsWritten; }
    public void setLogsWritten(boolean logsWritten) { commonAttributes.logsWritten = logsWritten; }

	public int getSingleSessionThreadId() {
		return commonAttributes.singleSessionThreadId;
	}

	public void setSingleSessionThreadId(int threadId) {
		commonAttributes.singleSessionThreadId = threadId;
	}

    /**
     * Stamps the current time; the idle sweep compares this stamp with getInactiveTimeout.
     */
    public void touch() {
        commonAttributes.timestamp = System.currentTimeMillis();
    }

    public long lastActiveTime() {
        return commonAttributes.timestamp;
    }

    public ScriptRunner getScriptRunner() {
        return commonAttributes.scriptRunner;
    }

    /**
     * Also binds the runner back to this session, so a null runner throws NullPointerException.
     */
    public void setScriptRunner(ScriptRunner scriptRunner) {
        commonAttributes.scriptRunner = scriptRunner;
        scriptRunner.setSession(this);
    }
    
    public String androidDeviceId() {
    	return commonAttributes.androidAttributes.deviceId;
    }

    public void setAndroidDeviceId(String deviceId) { commonAttributes.androidAttributes.deviceId = deviceId; }

	public void setAndroidVariable(String name, String value) { commonAttributes.androidAttributes.variables.put(name, value); }
	public String getAndroidVariable(String name) {
		return  commonAttributes.androidAttributes.variables.get(name);
	}

	public void setIOSVariable(String name, String value) { commonAttributes.iOSAttributes.variables.put(name, value); }
	public String getIOSVariable(String name) {
		return  commonAttributes.iOSAttributes.variables.get(name);
	}

	public boolean isAndroidWebviewRecording() {
    	return commonAttributes.androidAttributes.recordWebview;
    }

    public void setAndroidWebviewRecording(boolean recordWebview) {
    	commonAttributes.androidAttributes.recordWebview = recordWebview;
    }

	public String iOSDeviceId() {
		return commonAttributes.iOSAttributes.deviceId;
	}

	public void setIOSDeviceId(String deviceId) { commonAttributes.iOSAttributes.deviceId = deviceId; }

	public boolean isIOSWebviewRecording() {
		return commonAttributes.iOSAttributes.recordWebview;
	}

	public void setIOSWebviewRecording(boolean recordWebview) {
		commonAttributes.iOSAttributes.recordWebview = recordWebview;
	}
    
    /**
     * Reads the per-object mobile flag, not the shared holder.
     */
    public boolean mobileDeviceStopped() {
    	return mobileAttributes.deviceStopped;
    }

	public void setMobileDeviceStopped(boolean deviceStopped) {
        mobileAttributes.deviceStopped = deviceStopped;
	}
    
    public void setLauncher(BrowserLauncher launcher) {
        commonAttributes.launcher = launcher;
    }
    
    public BrowserLauncher getLauncher()  {
    	return  commonAttributes.launcher;
    }

    public void setDevToolsEndPoint(String devToolsEndPoint) {
        commonAttributes.devToolsEndPoint = devToolsEndPoint;
    }

    public String getDevToolsEndPoint()  {
        return  commonAttributes.devToolsEndPoint;
    }

    public void setTestLauncher(TestLauncher testLauncher) {
        commonAttributes.testLauncher = testLauncher;
    }

    public TestLauncher getTestLauncher()  {
    	return  commonAttributes.testLauncher;
    }

    /**
     * Uses an empty scheme, so getCredentialsForScheme will not pick this entry.
     */
    public void addRequestCredentials(String realm, String username, String password) {
    	addRequestCredentials("", realm, username, password);
    }

    /**
     * Trims the realm before logging and storing it, and logs only the realm and username. The
     * counter goes up on every call, including a repeat for the same realm.
     */
    public void addRequestCredentials(String scheme, String realm, String username, String password) {
    	realm = realm.trim();
    	logger.info("\n----\n" +
                    "Credentials added: "
                    + "realm=" + realm + " username=" + username
                    + "\n----");

    	commonAttributes.requestCredentials.put(realm, new RequestCredentials(scheme, realm, username, password));
        commonAttributes.credentialsCtr++;
    }

	public void removeRequestCredentials(String realm) {
		RequestCredentials requestCredentials = commonAttributes.requestCredentials.get(realm.trim(), false);
		if (requestCredentials == null) return;
        commonAttributes.credentialsCtr--;
		String scheme = requestCredentials.scheme();
		if(scheme != null && !scheme.isEmpty() && scheme.equalsIgnoreCase("NTLM")) {
			String userNameWithDomain = requestCredentials.username();
			int backslashIndex = userNameWithDomain.indexOf("\\");
			String domain = backslashIndex != -1 ?  userNameWithDomain.substring(0, backslashIndex) : "";
			String username = backslashIndex != -1 ? userNameWithDomain.substring(backslashIndex + 1) : userNameWithDomain;
			ApacheHttpURLConnection.removeApacheCommonsClient(id(), domain, username);
		}

	}

	/**
	 * Clears the map and zeroes the counter together, so isRequestCredentialsAvailable turns
	 * false.
	 */
	public void removeAllRequestCredentials() {
		commonAttributes.requestCredentials.clear();
        commonAttributes.credentialsCtr = 0;
	}

    public boolean isRequestCredentialsAvailable() {
        return commonAttributes.credentialsCtr > 0;
    }

    /**
     * Looks up by realm, or by scheme when the realm is null or blank, and trims the key first, so
     * scheme must be non-null when realm is blank. It logs the whole map and the result at INFO
     * and returns null when nothing matches.
     */
    public RequestCredentials getMatchingCredentials(String realm, String scheme) {
        StringBuilder sb = new StringBuilder();
        sb.append("-----------------------\n");
        sb.append(commonAttributes.requestCredentials.toString());
        String key = Utils.isBlankOrNull(realm) ? scheme : realm;
        sb.append("Looking for:>" + key.trim() + "<\n");
        RequestCredentials cred = commonAttributes.requestCredentials.get(key.trim());
        sb.append("Found:" + cred + "\n");
        sb.append("-----------------------\n");
        logger.info(sb.toString());
        if (cred == null) {
            return null;
        } else {
            return cred;
        }
    }

    /**
     * Scans every stored entry, and a match needs a case-insensitive scheme match plus a non-empty
     * username and password. The loop does not stop at a hit, so the last matching entry wins; for
     * example, two NTLM entries return the later one.
     */
    public RequestCredentials getCredentialsForScheme(String scheme) {
        RequestCredentials ntlmCred = null;
        StringBuilder sb = new StringBuilder();
        sb.append("-----------------------\n");
        sb.append(commonAttributes.requestCredentials.toString());
        sb.append("Looking for scheme:>" + scheme.trim() + "<\n");
        List<RequestCredentials> allCreds = commonAttributes.requestCredentials.values();
        for(int i = 0; i < allCreds.size(); i++) {
            RequestCredentials cred = allCreds.get(i);
            String credScheme = cred.scheme();
            if(credScheme != null && !credScheme.isEmpty() && credScheme.equalsIgnoreCase(scheme) && cred.username() != null && !cred.username().isEmpty() && cred.password() != null && !cred.password().isEmpty()) {
                sb.append("Found:" + cred + "\n");
                sb.append("-----------------------\n");
                logger.info(sb.toString());
                ntlmCred = cred;
            }
        }
        sb.append("Did not find credentials for the scheme.");
        sb.append("-----------------------\n");
        logger.fine(sb.toString());
        return ntlmCred;
    }

    public boolean isRecording() {
        return commonAttributes.isRecording;
    }

    public void setIsRecording(boolean isRecording) {
        commonAttributes.isRecording = isRecording;
    }

    public void setIsReadyForDriver(boolean isReadyForDriver) { commonAttributes.isReadyForDriver = isReadyForDriver; }

    public boolean isReadyForDriver() { return commonAttributes.isReadyForDriver; }

    /**
     * Pause is stored as a string variable, and only the exact value 1 means paused.
     */
    public boolean isPaused() {
        return "1".equals(getVariable("sahi_paused"));
    }

    public void setIsPaused(boolean b) {
        setVariable("sahi_paused", (b ? "1" : "0"));
    }

    /**
     * Returns only the common attributes, with no messages, step info or window data, and reads no
     * KILL short-circuit.
     */
    public String getInfoJSONForLib() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        getCommonSessionAttributesJSON(sb);
        sb.append("}");

        return sb.toString();
    }

    public String getInfoJSON(ApplicationType applicationType, StepMatcher stepMatcher) {
    	return getInfoJSON(applicationType, stepMatcher, true, false);
    }

    /**
     * Builds the polling response: the common attributes, then pending messages and step info that
     * depend on the application type, then type-specific extras. Reading messages here consumes
     * them.
     */
    public String getInfoJSON(ApplicationType applicationType, StepMatcher stepMatcher, boolean msgFromC, boolean msgFromS) {
        if(isKILL()) {
            return "KILL";
        }
    	StringBuilder sb = new StringBuilder();
    	// Starts as the text null, so the step-info check below passes whenever no server message
    	// was read.
    	String serverMessage = "null";
        sb.append("{");
        getCommonSessionAttributesJSON(sb);
	    // Java precedence makes this either a browser-like type with a step matcher or any
	    // non-browser type.
	    if (applicationType.isBrowserLike() && stepMatcher != null || !applicationType.isBrowserLike()) {
		    if(applicationType.isAndroidWebView() || applicationType.isIOSWebView()) {
			    sb.append(",");
			    sb.append("\"appName\":\"" + stepMatcher.getAppName() + "\"");
		    }
		    // getMessageFromController clears the message it returns, so only one poll receives a
		    // given controller message.
		    if(msgFromC) {
			    sb.append(",");
			    sb.append("\"msgFromC\":" + getMessageFromController(applicationType, stepMatcher));
		    }
		    if(msgFromS) {
			    // When a real server message is delivered, serverMessage is no longer the text
			    // null, and step info is held back for this response.
			    serverMessage = getMessageFromServer(applicationType, stepMatcher);
			    sb.append(",");
			    sb.append("\"msgFromS\":" + serverMessage);
		    }
		    // Step info is sent only while playing with a runner attached and no server message
		    // delivered. It is then sent when not paused, when paused in single-step mode, when
		    // executing a snippet, or when paused but the step at the runner's counter is not yet
		    // done.
		    if (isPlaying() && (commonAttributes.scriptRunner != null) && serverMessage.equals("null")) {
			    boolean isLastStepDone = getScriptRunner().doneStep(""+getScriptRunner().getCounter());
			    if (!isPaused() || (isPaused() && isSingleStep()) || isExecuteSnippet() || (isPaused() && !isLastStepDone)) {
				    sb.append(",");
					sb.append("\"stepInfo\":" + commonAttributes.scriptRunner.getStepJSON(applicationType, stepMatcher, this));
				}
		    }

	    }
		// The JS delta is sent once and then cleared, so the next poll does not resend it.
		if (applicationType.isBrowserLike() && commonAttributes.scriptRunner != null) {
			String browserJSDelta = commonAttributes.scriptRunner.getBrowserJSDelta();
		    if (browserJSDelta != null) {
				sb.append(",\"browserJSDelta\":" + Utils.quote(browserJSDelta));
				commonAttributes.scriptRunner.setBrowserJSDelta(null);
            }
		}
		// Windows clients also get the current Windows mode session keys and two settings from
		// Configuration.
		if(applicationType.isWindows()) {
            sb.append(",\"modeSessionKeys\":" + getModeSessionKeysForWindowsJSON());
			sb.append(",\"showCursorPosition\":" + Configuration.isShowingPositionEnabledForWindowsController());
			sb.append(",\"processNamesForRecordingAndIdentification\":" + Utils.quoted(Configuration.getProcessNamesForRecordingAndIdentificationForWindows()));
        }
        if(applicationType.isSAP()) {
            sb.append(",\"modeSessionKeys\":" + getModeSessionKeysForSAPJSON());
        }
		// The window id is sent only when cross-domain iframe identification is on.
		if (isIframeCrossDomainIdentificationEnabled() && applicationType.isBrowserLike() && stepMatcher != null) {
				sb.append(",\"sahiWinId\":\"" + stepMatcher.getSahiWinId() + "\"");
		}
		if(applicationType.isBrowserLike() && stepMatcher != null) {
            sb.append(",\"wasOpened\":" + stepMatcher.getWasOpened());
			// popupIndex is minus one when popup indexing is off in Configuration or when this
			// window is not found among matching popups.
			sb.append(",\"popupIndex\":" + getPopupWindowIndex(stepMatcher.getDerivedName(), stepMatcher.getDomain(), stepMatcher.getIsIFrame(), isAccessorIgnoreCase(), stepMatcher.getWindowNameUUID()));
        }
        // TFC fields are added only when TFC mode is on, so clients should treat their absence as
        // off.
        if (commonAttributes.isTFCModeEnabled) {
        	sb.append(",\"isTFCModeEnabled\":true");
        	sb.append(",\"isTFCControllerOpen\":"+isTFCControllerOpen());
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Assumes ModeManager has a WINDOWS mode registered as a WindowsMode; otherwise the cast
     * fails.
     */
    private List<String> getModeSessionKeysForWindows() {
        WindowsMode windowsMode = (WindowsMode)ModeManager.getInstance().getMode("WINDOWS");
        return windowsMode.getModeSessionKeys();
    }

    private String getModeSessionKeysForWindowsJSON() {
        List<String> modeSessionKeys = getModeSessionKeysForWindows();
        String jsonResponse = Utils.xtoJSON(modeSessionKeys);
        return jsonResponse;
    }

    /**
     * Assumes ModeManager has an SAP mode registered as an SAPMode.
     */
    private List<String> getModeSessionKeysForSAP() {
        SAPMode sapMode = (SAPMode)ModeManager.getInstance().getMode("SAP");
        return sapMode.getModeSessionKeys();
    }

    private String getModeSessionKeysForSAPJSON() {
        List<String> modeSessionKeys = getModeSessionKeysForSAP();
        String jsonResponse = Utils.xtoJSON(modeSessionKeys);
        return jsonResponse;
    }

    /**
     * Returns an empty string unless a runner with a script file path and a ScriptInfo are both
     * present. Backslashes become forward slashes, so C:\a\b.sah becomes C:/a/b.sah, which also
     * keeps the value from needing escapes in the JSON string.
     */
    public String getScriptPath() {
        if (commonAttributes.scriptRunner == null || commonAttributes.scriptRunner.getScriptFilePath() == null || commonAttributes.scriptInfo == null) {
            return "";
        }
 		return commonAttributes.scriptInfo.getScriptPath().replace("\\","/");
    }

    /**
     * Empty when no suite or suite path is set; backslashes are converted as in getScriptPath.
     */
    public String getSuitePath() {
        if (commonAttributes.suiteInfo == null || commonAttributes.suiteInfo.suitePath() == null) {
            return "";
        }
 		return commonAttributes.suiteInfo.suitePath().replace("\\","/");
    }
    

	public void setisControllerOpen(boolean isControllerOpen) {
		commonAttributes.isControllerOpen = isControllerOpen;
	}

	public boolean isControllerOpen() {
		return commonAttributes.isControllerOpen;
	}

	public void setisTFCControllerOpen(boolean isTFCControllerOpen) {
		commonAttributes.isTFCControllerOpen = isTFCControllerOpen;
	}

	public boolean isTFCControllerOpen() {
		return commonAttributes.isTFCControllerOpen;
	}

	/**
	 * Reads the debug flag of the parent session, found by stripping this id, not this session's
	 * own flag; it is false when the parent is not registered.
	 */
	private boolean isDebugMode() {
		Session s = getParent();
		if(s != null) {
			return s.isDebug();
		}
		return  false;
	}

	/**
	 * Writes fields with no surrounding braces and no leading comma, so callers wrap it and put
	 * commas before what they append. String values go in without escaping. Calling isARRefreshed
	 * here clears that flag, so each snapshot reports a refresh once.
	 */
	private void getCommonSessionAttributesJSON(StringBuilder sb) {
		sb.append("\"isDebugMode\":" + isDebugMode());
		sb.append(",");
		sb.append("\"isControllerOpen\":" + isControllerOpen());
		sb.append(",");
		sb.append("\"isScreenCapture\":" + isScreenCapture());
		sb.append(",");
		sb.append("\"snapShotImageFormat\":\""+ Configuration.getTakeSnapshotImageFormat() + "\"");
		sb.append(",");
		sb.append("\"arFilePath\":\""+getARFilePath()+"\"");
		sb.append(",");
		sb.append("\"filePath\":\""+ getFilePath() + "\"");
		sb.append(",");
		sb.append("\"arCSVFileVersion\":\""+ getArCSVFileVersion() + "\"");
		sb.append(",");
		sb.append("\"isAR\":" + isAR());
		sb.append(",");
		sb.append("\"isARRefreshed\":" + isARRefreshed());
		sb.append(",");
		sb.append("\"isRecording\":" + isRecording());
		sb.append(",");
		sb.append("\"isPlaying\":" + isPlaying());
		sb.append(",");
		sb.append("\"isExecuteSnippet\":" + isExecuteSnippet());
		sb.append(",");
		sb.append("\"isPaused\":" + isPaused());
		sb.append(",");
		sb.append("\"scriptPath\":\"" + getScriptPath() + "\"");
		sb.append(",");
		sb.append("\"byPassWaitMechanism\":" + byPassWaitMechanism());
		sb.append(",");
		sb.append("\"isAccessorIgnoreCase\":" + isAccessorIgnoreCase());
		sb.append(",");
		sb.append("\"isSkipScreenShot\":" + isSkipScreenShot());
		sb.append(",");
		sb.append("\"strictVisibilityCheck\":\"" + isStrictVisibilityParametersCheck() + "\"");
		sb.append(",");
		sb.append("\"isSkipAssertSnapShot\":" + isSkipAssertSnapShot());
		sb.append(",");
		sb.append("\"nextPingTime\":" + commonAttributes.nextPingTime);
		sb.append(",");
		sb.append("\"waitTimeForWindow\":" + getWaitTimeForWindowLoad());
		sb.append(",");
		sb.append("\"waitTimeForFlex\":" + getWaitTimeForFlexLoad());
		sb.append(",");
		sb.append("\"waitTimeForXHR\":" + getWaitTimeForXHR());
		sb.append(",");
		sb.append("\"sessionId\":\"" + sessionId + "\"");
		sb.append(",");
		sb.append("\"KILL\":" + isKILL());
		sb.append(",");
		sb.append("\"isInteractiveRun\":" + isInteractiveRun());
	}

	public int getWaitTimeForXHR() {
		return commonAttributes.waitTimeForXHR;
	}

	public int getWaitTimeForFlexLoad() {
		return commonAttributes.waitTimeForFlexLoad;
	}

	public int getWaitTimeForWindowLoad() {
		return commonAttributes.waitTimeForWindowLoad;
	}

	/**
	 * A null argument keeps the current value; a non-numeric one throws NumberFormatException, and
	 * values parsed before it stay set.
	 */
	public void setWaitTimes(String waitTimeForWindowLoad, String waitTimeForXHR, String waitTimeForFlexLoad) {
		commonAttributes.waitTimeForWindowLoad = waitTimeForWindowLoad != null ? Integer.parseInt(waitTimeForWindowLoad) : commonAttributes.waitTimeForWindowLoad;
		commonAttributes.waitTimeForXHR = waitTimeForXHR != null ? Integer.parseInt(waitTimeForXHR) : commonAttributes.waitTimeForXHR;
		commonAttributes.waitTimeForFlexLoad = waitTimeForFlexLoad != null ? Integer.parseInt(waitTimeForFlexLoad) : commonAttributes.waitTimeForFlexLoad;
	}

	/**
	 * Without the variable, returns the configured boolean as one value such as true. With it,
	 * strips one pair of surrounding double quotes, splits on commas and returns three booleans,
	 * with missing positions read as false; for example, true,false gives true,false,false.
	 */
	public String isStrictVisibilityParametersCheck() {
		String finalVal = Configuration.isStrictVisibilityCheckEnabled() + "";
		String variable = getVariable("strictVisibilityCheck");
		if (!Utils.isBlankOrNull(variable)) {
			String unquoted;
			if(variable.charAt(0) == '"' && variable.charAt(variable.length()-1) == '"') {
				unquoted = variable.substring(1, variable.length()-1);
			} else {
				unquoted = variable;
			}
			String[] parameter = unquoted.split(",");
			finalVal = ("true".equals(parameter[0])) + "," + ((parameter.length > 1) && ("true".equals(parameter[1]))) + ","
					+ ((parameter.length > 2) && ("true".equals(parameter[2])));
		}
		return finalVal ;
    }

	/**
	 * Only the exact string true turns the check on; blank, null or other values give false.
	 */
	public boolean isZIndexCheck() {
		boolean finalVal = false;
		String variable = getVariable("checkZIndex");
		if (!Utils.isBlankOrNull(variable)) {
			finalVal = ("true".equals(variable));
		}
		return finalVal ;
}
	public boolean isScreenCapture() {
		return commonAttributes.isScreenCapture;
	}

	public String getPlaybackDocFilepath() {
		return commonAttributes.playbackDocFilepath;
	}

	public void setPlaybackDocFilepath(String playbackDocFilepath) {
		commonAttributes.playbackDocFilepath = playbackDocFilepath;
	}

	public boolean isPlaybackDoc() {
		return commonAttributes.isPlaybackDoc;
	}

	public void setPlaybackDoc(boolean isPlaybackDoc) {
		commonAttributes.isPlaybackDoc = isPlaybackDoc;
	}

	public boolean isOverwriteDoc() {
		return commonAttributes.overwriteDoc;
	}

	public void setOverwriteDoc(boolean overwriteDoc) {
		commonAttributes.overwriteDoc = overwriteDoc;
	}

	public boolean isPlaybackDocRunning() {
		return commonAttributes.isPlaybackDocRunning;
	}

	public void setPlaybackDocRunning(boolean isPlaybackDocRunning) {
		commonAttributes.isPlaybackDocRunning = isPlaybackDocRunning;
	}

	public String getPlaybackDocRefFileContent() {
		return commonAttributes.playbackDocRefFileContent;
	}

	public void setPlaybackDocRefFileContent(String playbackDocRefFileContent) {
		commonAttributes.playbackDocRefFileContent = playbackDocRefFileContent;
	}

	public String getScreenCaptureDir() {
		return commonAttributes.screenCaptureDir;
	}

	public boolean getNoLogsTakePageScreenShots() {
		return commonAttributes.noLogsTakePageScreenShots;
	}

	/**
	 * Sets the three capture settings together; isScreenCapture is reported in every JSON
	 * snapshot.
	 */
	public void setScreenCaptureWithFilePath(boolean isScreenCapture, String screenCaptureDir, boolean noLogsTakePageScreenShots) {
		commonAttributes.isScreenCapture = isScreenCapture;
		commonAttributes.screenCaptureDir = screenCaptureDir;
		commonAttributes.noLogsTakePageScreenShots = noLogsTakePageScreenShots;
	}

	public void setIsTFCModeEnabled(boolean isTFCMode) {
		commonAttributes.isTFCModeEnabled = isTFCMode;

	}
	public boolean isTFCModeEnabled() {
		return commonAttributes.isTFCModeEnabled;
	}

	public boolean isSingleStep() {
		return commonAttributes.isSingleStep;
	}

	public void setSingleStep(boolean isSingleStep) {
		commonAttributes.isSingleStep = isSingleStep;
	}

	/**
	 * Returns the text null, meaning JSON null, when nothing is pending or the application type
	 * differs from the stored one. For browser-like types the step matcher must also match the
	 * stored command context, so a message is kept for the right window and left pending for
	 * others. Delivery clears it.
	 */
	private String getMessageFromController(ApplicationType applicationType, StepMatcher stepMatcher) {
		String msg = "null";
		if (commonAttributes.messageFromController == null) {
			return msg;
		}
		if (applicationType.equals(commonAttributes.controllerMessageApplicationType)) {
			if (!applicationType.isBrowserLike()) {
				msg = commonAttributes.messageFromController;
				commonAttributes.messageFromController = null;
			} else {
				if (stepMatcher.isMatch(commonAttributes.commandContext, isAccessorIgnoreCase(), this)) {
					msg = commonAttributes.messageFromController;
					commonAttributes.messageFromController = null;
				}
			}
		}
		return msg;
	}

    /**
     * Mirrors getMessageFromController for server messages, using the server command context and
     * application type.
     */
    private String getMessageFromServer(ApplicationType applicationType, StepMatcher stepMatcher) {
        String msg = "null";
        if (commonAttributes.messageFromServer == null) {
            return msg;
        }
        if (applicationType.equals(commonAttributes.serverMessageApplicationType)) {
            if (!applicationType.isBrowserLike()) {
                msg = commonAttributes.messageFromServer;
                commonAttributes.messageFromServer = null;
            } else {
                if (stepMatcher.isMatch(commonAttributes.commandContextServer, isAccessorIgnoreCase(), this)) {
                    msg = commonAttributes.messageFromServer;
                    commonAttributes.messageFromServer = null;
                }
            }
        }
        return msg;
    }

	/**
	 * Without TFC mode the message is cleared on first read. In TFC mode it stays, and each
	 * controller id gets it once: A reads it, A again gets null, and B still gets it, until
	 * setMessageToController resets the id set.
	 */
	public String getMessageToController(String controllerId) {
		String msg = commonAttributes.messageToController;
		if (commonAttributes.isTFCModeEnabled) {
			if(isControllerIdPresent(controllerId)) {
				return null;
			} else {
				addControllerId(controllerId);
			}
		} else {
			commonAttributes.messageToController = null;
		}
		return msg;
	}

	/**
	 * Unlike messageToController this is never cleared on read, so it still holds the most recent
	 * message after delivery.
	 */
	public String getLastMessageToController() {
		return commonAttributes.lastMessageToController;
	}

	public ArrayList<BrowserLauncher> getChildBrowserLaunchers() {
		return commonAttributes.bLaunchers;
	}

	public void resetChildBrowserLaunchers() {
		commonAttributes.bLaunchers = new ArrayList<BrowserLauncher>();
	}

	public void addChildBrowserLauncher(BrowserLauncher bLauncher) {
		commonAttributes.bLaunchers.add(bLauncher);
	}

	public void setMessageToAndroidViewer(String viewerMessage) { commonAttributes.messageToAndroidViewer = viewerMessage; }

	/**
	 * Read-and-clear: a second call returns null until a new viewer message is set.
	 */
	public String getMessageToAndroidViewer() {
		String msg = commonAttributes.messageToAndroidViewer;
		commonAttributes.messageToAndroidViewer = null;
		return msg;
	}

	public void setMessageFromAndroidViewer(String viewerMessage) { commonAttributes.messageFromAndroidViewer = viewerMessage; }

	/**
	 * Read-and-clear, like the other viewer message getters.
	 */
	public String getMessageFromAndroidViewer() {
		String msg = commonAttributes.messageFromAndroidViewer;
		commonAttributes.messageFromAndroidViewer = null;
		return msg;
	}

	public void setMessageToIOSViewer(String viewerMessage) { commonAttributes.messageToIOSViewer = viewerMessage; }

	/**
	 * Read-and-clear; filled by setMessageToController when iOS forwarding is on.
	 */
	public String getMessageToIOSViewer() {
		String msg = commonAttributes.messageToIOSViewer;
		commonAttributes.messageToIOSViewer = null;
		return msg;
	}

	public void setMessageFromIOSViewer(String viewerMessage) { commonAttributes.messageFromIOSViewer = viewerMessage; }

	/**
	 * Read-and-clear, like the other viewer message getters.
	 */
	public String getMessageFromIOSViewer() {
		String msg = commonAttributes.messageFromIOSViewer;
		commonAttributes.messageFromIOSViewer = null;
		return msg;
	}


	public void setARFromController(boolean isAR) {
		commonAttributes.isAR = isAR;
	}
	
	public boolean isAR() {
		return commonAttributes.isAR;
	}
	
	/**
	 * Read-and-clear, so the snapshot builder and any other caller compete for the one true value.
	 */
	public boolean isARRefreshed() {
		boolean isARRefreshed = commonAttributes.isARRefreshed;
		commonAttributes.isARRefreshed = false;
		return isARRefreshed;
	}
	
	public void setARRefreshed(boolean isARRefreshed) {
		commonAttributes.isARRefreshed = isARRefreshed;
	}
	
	public void setARFilePathFromController(String arFilePath) {
		commonAttributes.arFilePath = arFilePath;
	}
	
	public String getARFilePath() {
		return commonAttributes.arFilePath;
	}
	
	public void setFilePathFromController(String filePath) {
		commonAttributes.filePath = filePath;
	}
	
	public String getFilePath() {
		return commonAttributes.filePath;
	}

	public void setScriptsRootDirFromController(String scriptsRootDir) {
		commonAttributes.scriptsRootDir = scriptsRootDir;
	}

	public String getScriptsRootDir() {
		return commonAttributes.scriptsRootDir;
	}
	
	public String getArCSVFileVersion() {
		return commonAttributes.arCSVFileVersion;
	}
	
	public void setArCSVFileVersionFromController(String arCSVFileVersion) {
		commonAttributes.arCSVFileVersion = arCSVFileVersion;
	}

	/**
	 * Overwrites any undelivered message along with its context and type, so only the latest
	 * pending message survives.
	 */
	public void setMessageFromController(ApplicationType applicationType, String controllerMessage, String commandContext) {
		commonAttributes.messageFromController = controllerMessage;
		commonAttributes.commandContext = commandContext;
		commonAttributes.controllerMessageApplicationType = applicationType;
	}

	/**
	 * Overwrites any pending server message, as setMessageFromController does.
	 */
	public void setMessageFromServer(ApplicationType applicationType, String serverMessage, String commandContextServer) {
        commonAttributes.messageFromServer = serverMessage;
        commonAttributes.commandContextServer = commandContextServer;
        commonAttributes.serverMessageApplicationType = applicationType;
    }

	public void setSendMessageToAndroidViewer(boolean sendMessageToAndroidViewer) {
		commonAttributes.sendMessageToAndroidViewer = sendMessageToAndroidViewer;
	}

	public void setSendMessageToIOSViewer(boolean sendMessageToIOSViewer) {
		commonAttributes.sendMessageToIOSViewer = sendMessageToIOSViewer;
	}

	public void setIOSViewerScreenshot(String screenshot) {
		commonAttributes.screenshotIOSViewer = screenshot;
	}

	public String getIOSViewerScreenshot() {
		return commonAttributes.screenshotIOSViewer;
	}

	public void setIOSViewerSnapshotFile(String snapshotFile) {
		commonAttributes.snapshotFileIOSViewer = snapshotFile;
	}

	public String getIOSViewerSnapshotFile() {
		return commonAttributes.snapshotFileIOSViewer;
	}

	public void setIOSViewerVisibilityInfo(String visibilityInfo) {
		commonAttributes.visibilityInfoIOSViewer = visibilityInfo;
	}

	public String getIOSViewerVisibilityInfo() {
		return commonAttributes.visibilityInfoIOSViewer;
	}

	public void setIOSViewerApplicationStatus(String applicationStatus) {
		commonAttributes.applicationStatusIOSViewer = applicationStatus;
	}

	public String getIOSViewerApplicationStatus() {
		return commonAttributes.applicationStatusIOSViewer;
	}

	public void setIOSViewerARKeyIndex(String arKeyIndex) {
		commonAttributes.arKeyIndexIOSViewer = arKeyIndex;
	}

	public String getIOSViewerARKeyIndex() {
		return commonAttributes.arKeyIndexIOSViewer;
	}

	/**
	 * Also keeps the text as the last message, stamps the time, copies it to the Android and iOS
	 * viewer queues when forwarding is on, and clears the controller id set so every TFC
	 * controller receives the new message.
	 */
	public void setMessageToController(String controllerMessage) {
		commonAttributes.messageToController = controllerMessage;
		commonAttributes.lastMessageToController = controllerMessage;
		setMessageToControllerTimeStamp(System.currentTimeMillis());
		if (commonAttributes.sendMessageToAndroidViewer) {
			setMessageToAndroidViewer(controllerMessage);
		}
		if (commonAttributes.sendMessageToIOSViewer) {
			setMessageToIOSViewer(controllerMessage);
		}
		resetControllerIds();
	}

	public long getMessageToControllerTimeStamp() { return commonAttributes.messageToControllerTimeStamp; }

	public void setMessageToControllerTimeStamp(long ts) { commonAttributes.messageToControllerTimeStamp = ts; }

	public void setMessageToTFC(String controllerMessage){
		commonAttributes.messageToTFC = controllerMessage;
	}

	/**
	 * Read-and-clear, like the viewer message getters.
	 */
	public String getMessageToTFC(){
		String msg = commonAttributes.messageToTFC;
		commonAttributes.messageToTFC = null;
		return msg;
	}

	/**
	 * A positive configured override wins, then the manual 60-minute limit, then the playback
	 * limit; for example, with no override, a manual session expires after 3,600,000 ms idle.
	 */
	public double getInactiveTimeout() {
		long inactiveTimeoutOverride = Configuration.getInactiveSessionExpiryTimeout();
		if (inactiveTimeoutOverride > 0) return inactiveTimeoutOverride;
		else if (commonAttributes.isManual) {
		    return manualInactiveTimeout;
        }
		return playbackInactiveTimeout;
	}

    /**
     * Runs on the timer thread. Iterating ConcurrentHashMap values allows removal during the loop,
     * and the catch keeps an exception from escaping run, since an uncaught exception would stop
     * the Timer. A garbage collection is requested after every sweep.
     */
    public static void removeInactiveSessions() {
        long timeNow = System.currentTimeMillis();
        try {
            for (Iterator<Session> iterator = sessions.values().iterator(); iterator.hasNext(); ) {
                Session s = iterator.next();
                if (timeNow - s.lastActiveTime() > s.getInactiveTimeout()) {
                    removeInstance(s.id());
                }
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        System.gc();
    }

    /**
     * Object variables share removeVariables with string variables, and keys starting with file:
     * are listed by getAllFileKeys.
     */
    public void setObject(String key, Object value) {
        commonAttributes.objectVariables.put(key, value);
    }

    public Object getObject(String key) {
        return commonAttributes.objectVariables.get(key);
    }

    /**
     * Matches keys that start with file: exactly, case-sensitive, in the map's iteration order.
     */
    public ArrayList<String> getAllFileKeys() {
        ArrayList<String> fileKeys = new ArrayList<String>();
        for (String fileKey : commonAttributes.objectVariables.keySet()) {
            if (fileKey.indexOf("file:") == 0) {
                fileKeys.add(fileKey);
            }
        }
        return fileKeys;
    }
    
    public void addAjaxRedirect(String redirectedTo) {
        if (logger.isLoggable(Level.FINE)) logger.fine("Adding AJAX redirect for: " + redirectedTo);
        commonAttributes.ajaxRedirects.put(redirectedTo, redirectedTo);
    }
    
    /**
     * Consumes the entry on a hit, so the same URL reports true only once per addAjaxRedirect.
     */
    public boolean isAjaxRedirect(String url) {
        boolean isRedirect = commonAttributes.ajaxRedirects.containsKey(url);
        if (logger.isLoggable(Level.FINE)) logger.fine("AJAX redirect for: " + url + ": " + isRedirect);
        if (isRedirect) commonAttributes.ajaxRedirects.remove(url);
        return isRedirect;
    }
    
    /**
     * The flag is shared through the holder, and both the setter and getter log its value at FINE.
     */
    public void set204(boolean is204) {
    	commonAttributes.is204 = is204;
    	if (logger.isLoggable(Level.FINE)) logger.fine("Setting is204 = " + is204);
    }
    
    public boolean is204() {
    	if (logger.isLoggable(Level.FINE)) logger.fine("is204 = " + commonAttributes.is204);
    	return commonAttributes.is204;
    }
    	
	/**
	 * The header collections are created on first use, so their getters return null until a header
	 * of that kind has been set, added or removed.
	 */
	public void setHTTPHeader(String key, String value) {
    	if (commonAttributes.httpHeadersToSet == null) commonAttributes.httpHeadersToSet = new LinkedHashMap<String, String>();
    	commonAttributes.httpHeadersToSet.put(key, value);
    }
	
	public void addHTTPHeader(String key, String value) {
    	if (commonAttributes.httpHeadersToAdd == null) commonAttributes.httpHeadersToAdd = new LinkedHashMap<String, String>();
    	commonAttributes.httpHeadersToAdd.put(key, value);
    }

	public void removeHTTPHeader(String key) {
		if (commonAttributes.httpHeadersToRemove == null) commonAttributes.httpHeadersToRemove = new ArrayList<String>();
		commonAttributes.httpHeadersToRemove.add(key);
	}

	/**
	 * Drops the key from the set and add maps only; an entry queued by removeHTTPHeader stays.
	 */
	public void resetHTTPHeader(String key) {
		if (commonAttributes.httpHeadersToAdd != null)
			commonAttributes.httpHeadersToAdd.remove(key);
		if (commonAttributes.httpHeadersToSet != null)
			commonAttributes.httpHeadersToSet.remove(key);
	}

	public LinkedHashMap<String, String> getHttpHeadersToSet() {
		return commonAttributes.httpHeadersToSet;
	}
	
	public LinkedHashMap<String, String> getHttpHeadersToAdd() {
		return commonAttributes.httpHeadersToAdd;
	}

	public ArrayList<String> getHttpHeadersToRemove() { return commonAttributes.httpHeadersToRemove;
	}

	public ArrayList<SubstitutionRule> getSubstitutionRules() {
    	return commonAttributes.substitutionRules;
	}

    public void setSubstitutionRules(ArrayList<SubstitutionRule> substitutionRules) {
        commonAttributes.substitutionRules = substitutionRules;
    }

    /**
     * The url is compiled as a regex whatever isRegExp says, so a bad pattern throws
     * PatternSyntaxException before anything changes. An existing rule with the same name is
     * removed first, and the new rule goes to the end of the list.
     */
    public void addResponseSubstitutionRule(String name, String url, boolean isRegExp, String find, String replace) {
    	Pattern urlPattern = Pattern.compile(url);
        SubstitutionRule sr = new SubstitutionRule(name, urlPattern, isRegExp,find, replace);
        removeResponseSubstitutionRule(name);
        commonAttributes.substitutionRules.add(sr);
    }

	/**
	 * Removes only the first rule with this name and stops; a name with no rule changes nothing.
	 */
	public void removeResponseSubstitutionRule(String name) {
        for(int i = 0; i < commonAttributes.substitutionRules.size(); i++) {
            SubstitutionRule s = commonAttributes.substitutionRules.get(i);
            if(s.getName().equals(name)) {
                commonAttributes.substitutionRules.remove(i);
                break;
            }
        }
	}

	public SuiteInfo getSuiteInfo() {
		return commonAttributes.suiteInfo;
	}
	
	/**
	 * A null suiteInfo throws; when the suite names a browser type, setBrowserType also refreshes
	 * the injected headers.
	 */
	public void setSuiteInfo(SuiteInfo suiteInfo) {
		commonAttributes.suiteInfo = suiteInfo;
		if (suiteInfo.browserType() != null) setBrowserType(suiteInfo.browserType());
	}

	public String getErrorMessage() {
		return commonAttributes.errorMessage;
    }
	
	public void setErrorMessage(String errorMessage) {
		commonAttributes.errorMessage = errorMessage;
    }

	public String getBrowserType() {
		return commonAttributes.browserType;
    }
	
	/**
	 * An unknown type keeps the previous injectHeaders value, since only a type found by the
	 * loader replaces it.
	 */
	public void setBrowserType(String browserType) {
		commonAttributes.browserType = browserType;
		BrowserType browserTypeObj = BrowserTypesLoader.getBrowserType(browserType);
		if(browserTypeObj != null) {
		    commonAttributes.injectHeaders = browserTypeObj.injectHeaders();
        }
    }
    
    public boolean isUserAgentSaved() {
    	return commonAttributes.isUserAgentSaved;
    }
    
    public void setUserAgentSaved(boolean isUserAgentSaved) {
    	commonAttributes.isUserAgentSaved = isUserAgentSaved;
    }
    
    public boolean isManual() {
    	return commonAttributes.isManual;
    }
    
    public void setManual(boolean isManual) {
    	commonAttributes.isManual = isManual;
    }

    public boolean sendHTMLResponseAfterFileDownload() { return commonAttributes.sendHTMLResponseAfterFileDownload; }
    public LinkedHashMap<String, String> headersToSendInHTMLResponseAfterFileDownload() { return commonAttributes.headersToSendInHTMLResponseAfterFileDownload; }

    /**
     * Flag and headers are set together; headers may be null.
     */
    public void setSendHTMLResponseAfterFileDownload(boolean b, LinkedHashMap<String, String> headers) {
        commonAttributes.sendHTMLResponseAfterFileDownload = b;
        commonAttributes.headersToSendInHTMLResponseAfterFileDownload = headers;
	}

    /**
     * Returns an empty string on success and a message otherwise. The path is resolved through
     * Configuration before the existence check, and the password is decrypted with the configured
     * salt. On success the SSL context is stored in the shared holder.
     */
    public String setClientCertificate(String fileWithPath, String encryptedPassword, String keyStoreType) {
        if (fileWithPath == null || fileWithPath.isEmpty()) return "Unable to set the client certificate as the file path is empty.";
        fileWithPath = Configuration.getAbsoluteUserPath(fileWithPath);
        File file = new File(fileWithPath);
        if (!file.exists()) return "Unable to set the client certificate as the certificate was not found at the path '" + fileWithPath + "'.";
        commonAttributes.sslContext = SSLHelper.getSSLContext(fileWithPath, Utils.decrypt(encryptedPassword, Configuration.getSaltForPasswordEncryption()), keyStoreType);
        return "";
    }

	public SSLContext getSSLContext() {
		return commonAttributes.sslContext;
	}

    public String getInjectHeaders() {
        return commonAttributes.injectHeaders;
    }

    public void setInjectHeaders(String headers) {
        commonAttributes.injectHeaders = headers;
    }

    public String getXHRReadyStatesToWaitForURL(){
        return Utils.toJSON(commonAttributes.xhrReadyStatesWaitForUrls);
    }

    public String getXHRReadyStatesToWaitFor(){
        return commonAttributes.xhrReadyStatesToWaitFor;
    }

    /**
     * A blank or null URL sets the global states; otherwise the states are stored for that URL and
     * the global value is left alone.
     */
    public void setXHRReadyStatesToWaitFor(String states, String forUrl){
        if(Utils.isBlankOrNull(forUrl))
            commonAttributes.xhrReadyStatesToWaitFor = states;
        else
            commonAttributes.xhrReadyStatesWaitForUrls.put(forUrl, states);
    }

    public boolean isHarLoggingEnabled() {
        return commonAttributes.isHarLoggingEnabled;
    }

    public boolean isResponseBodyAllowedInHarLog() {
        return commonAttributes.allowResponseBodyInHarLog;
    }

    /**
     * Uses the runner's previous step counter as a bound: enabling records the start step and
     * clears the stop step, and disabling records the stop step and turns off response bodies.
     * Without a runner only the flag changes.
     */
    public void setIsHarLoggingEnabled(boolean status, boolean addResponseBody) {
    	if (commonAttributes.scriptRunner != null) {
            int currentStepId = commonAttributes.scriptRunner.getPreviousStepCounter();
            if(status) {
                commonAttributes.stepIdToStartHar = currentStepId;
                commonAttributes.stepIdToStopHar = -1;
                commonAttributes.allowResponseBodyInHarLog = addResponseBody;
            } else {
                commonAttributes.stepIdToStopHar = currentStepId;
                commonAttributes.allowResponseBodyInHarLog = false;
            }
		}
    	commonAttributes.isHarLoggingEnabled = status;
    }

    /**
     * Returns [] when HAR logging is off in Configuration and no start step was recorded.
     * Otherwise the start defaults to 0, and the stop is the recorded stop only if it is past the
     * start, else the runner's previous step; for example, start 5 with no stop and previous step
     * 12 reads steps 5 to 12. This branch needs a runner.
     */
    public String getHarLogs() {
    	String harLogs = "";
        if (!Configuration.isHARLoggingOn() && commonAttributes.stepIdToStartHar == -1) {
            harLogs = "[]";
        } else {
            int stepIdToStartHar = commonAttributes.stepIdToStartHar != -1 ? commonAttributes.stepIdToStartHar : 0;
			int stepIdToStopHar = commonAttributes.stepIdToStopHar > stepIdToStartHar ? commonAttributes.stepIdToStopHar
                    : commonAttributes.scriptRunner.getPreviousStepCounter();
            harLogs = HARViewer.getHARLogs(commonAttributes.scriptRunner.getLogFileNameBase(), stepIdToStartHar, stepIdToStopHar);
        }
        return harLogs;
    }

    public void setScriptInfo(ScriptInfo scriptInfo) {
    	commonAttributes.scriptInfo = scriptInfo;
    }

    public ScriptInfo getScriptInfo() {
    	return commonAttributes.scriptInfo;
    }

    public List<StepMatcher> getWindows(long activePeriod) {
        return getWindows(activePeriod, false);
    }

    public List<StepMatcher> getWindows(long activePeriod, boolean includeIframes) {
        return windows.getWindows(activePeriod, includeIframes);
    }

    /**
     * Type and text of one JavaScript popup event; instances are created by addJsPopupLog.
     */
    public class JsPopupLog{
        private  String jsPopupLogType;
        private  String jsPopupLogText;

        JsPopupLog(String jsPopupLogType, String jsPopupLogText){
            setJsPopupLogType(jsPopupLogType);
            setJsPopupLogText(jsPopupLogText);
        }

        public String getJsPopupLogType() {
            return jsPopupLogType;
        }

        public void setJsPopupLogType(String jsPopupLogType) {
            this.jsPopupLogType = jsPopupLogType;
        }

        public String getJsPopupLogText() {
            return jsPopupLogText;
        }

        public void setJsPopupLogText(String jsPopupLogText) {
            this.jsPopupLogText = jsPopupLogText;
        }
    }

    /**
     * Keeps every window seen by this session in arrival order and gives new windows increasing
     * ids from 0; the public methods synchronize on this tracker.
     */
    class BrowserWindows {
        private List<StepMatcher> windows;
        private int windowId;

        BrowserWindows() {
            windows = new ArrayList<StepMatcher>();
            windowId = 0;
        }

        /**
         * Returns null when windowName or wasOpened is null, or when the stored window says this
         * pinger is not the latest for the domain. A known window has its details updated, and
         * parent details only when isIFrame is 1, then a new StepMatcher built from the stored one
         * is returned. An unknown window is stored and returned directly, taking the next id, so
         * the first window gets 0 and the second 1.
         */
        public synchronized StepMatcher getWindow(String derivedName, String windowName, String windowTitle, String windowURL, String domain,
                                                  String wasOpened, String appName, long pingerId, String windowNameUUID, String isIFrame,
                                                  String parentSahiWinId, String parentWindowName, String parentWindowTitle, String parentWindowURL, String parentWindowNameUUID) {
            if (windowName != null && wasOpened != null) {
                StepMatcher sm = getMatchingWindow(derivedName, windowName, windowTitle, windowURL, domain, wasOpened, appName, windowNameUUID, isIFrame);
                if (sm != null) {
                    if (!sm.latestPinger(domain, pingerId)) return null;
                    sm.setDerivedName(derivedName);
                    sm.setWindowName(windowName);
                    sm.setWindowTitle(windowTitle);
                    sm.setWindowURL(windowURL);
                    sm.setDomain(domain);
                    sm.setWindowNameUUID(windowNameUUID);
                    if ("1".equals(isIFrame)) {
                        sm.setParentSahiWinId(parentSahiWinId);
                        sm.setParentWindowName(parentWindowName);
                        sm.setParentWindowTitle(parentWindowTitle);
                        sm.setParentWindowUrl(parentWindowURL);
                        sm.setParentWindowNameUUID(parentWindowNameUUID);
                    }
                    sm.updateLastTime();
                    return new StepMatcher(sm);
                } else {
                    StepMatcher stepMatcher = new StepMatcher(derivedName, windowName, windowTitle, windowURL, domain, wasOpened, appName,
                                                              windowId, windowNameUUID, isIFrame, parentSahiWinId, parentWindowName, parentWindowTitle, parentWindowURL);
                    windows.add(stepMatcher);
                    windowId++;
                    return stepMatcher;
                }
            }
            return null;
        }

        /**
         * Returns the first active window, in arrival order, that has the same UUID, or the same
         * name and app, where the iframe flag must also be equal when cross-domain identification
         * is on. An exception for one candidate, such as a null argument, is logged and the scan
         * goes on.
         */
        private StepMatcher getMatchingWindow(String derivedName, String windowName, String windowTitle, String windowURL, String domain, String wasOpened,
                String appName, String windowNameUUID, String isIFrame) {
            for (int i = 0; i < windows.size(); i++) {
                StepMatcher candidate = null;
                try {
                    candidate = windows.get(i);
                    if (((windowName.equals(candidate.getWindowName()) && sameApp(appName, candidate.getAppName())
                          && (!isIframeCrossDomainIdentificationEnabled() || (isIframeCrossDomainIdentificationEnabled() && isIFrame.equals(candidate.getIsIFrame())))) || windowNameUUID.equals(candidate.getWindowNameUUID())) && candidate.isActive()) {
                        return candidate;
                    }
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                    System.out.println("windowName = " + windowName);
                    System.out.println("sm1 = " + candidate);
                    System.out.println("wasOpened = " + wasOpened);
                }
            }
            return null;
        }

        /**
         * Counts active windows with the same iframe flag, and the same domain unless isIFrame is
         * 0, whose name, title or URL matches through areSame or whose window id equals the given
         * name. It returns the match at position popupIndex only if its UUID also matches; for
         * example, index 1 skips the first match and checks the second.
         */
        public synchronized StepMatcher getMatchingPopupWindow(String popupWindowName, String domain, String isIFrame, boolean isIgnoreCase, long popupIndex, String windowNameUUID) {
            long index = 0;
            for (int i = 0; i < windows.size(); i++) {
                StepMatcher candidate = null;
                try {
                    candidate = windows.get(i);
                    if (isIFrame.equals(candidate.getIsIFrame()) && ("0".equals(isIFrame) || areSame(candidate.getDomain(), domain, isIgnoreCase))) {
                        if ((areSame(candidate.getWindowName(), popupWindowName, isIgnoreCase) || areSame(candidate.getWindowTitle(), popupWindowName, isIgnoreCase) || areSame(candidate.getWindowURL(), popupWindowName, isIgnoreCase) || candidate.getSahiWinId().equals(popupWindowName)) && candidate.isActive()) {
                            if (index == popupIndex && candidate.getWindowNameUUID().equals(windowNameUUID)) return candidate;
                            index++;
                        }
                    }
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                    System.out.println("popupWindowName = " + popupWindowName);
                    System.out.println("sm1 = " + candidate);
                }
            }
            return null;
        }

        /**
         * Gives -1 when popup indexing is off or no match carries the UUID; otherwise the number
         * of earlier matches, using the same filter as getMatchingPopupWindow.
         */
        public synchronized long getPopupWindowIndex(String popupWindowName, String domain, String isIFrame, boolean isIgnoreCase, String windowNameUUID) {
            if (!Configuration.isWindowPopupIndexEnabled()) return -1;
            long index = 0;
            for (int i = 0; i < windows.size(); i++) {
                StepMatcher candidate = null;
                try {
                    candidate = windows.get(i);
                    if (isIFrame.equals(candidate.getIsIFrame()) && ("0".equals(isIFrame) || areSame(candidate.getDomain(), domain, isIgnoreCase))) {
                        if ((areSame(candidate.getWindowName(), popupWindowName, isIgnoreCase) || areSame(candidate.getWindowTitle(), popupWindowName, isIgnoreCase) || areSame(candidate.getWindowURL(), popupWindowName, isIgnoreCase) || candidate.getSahiWinId().equals(popupWindowName)) && candidate.isActive()) {
                            if (candidate.getWindowNameUUID().equals(windowNameUUID)) return index;
                            index++;
                        }
                    }
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                    System.out.println("popupWindowName = " + popupWindowName);
                    System.out.println("sm1 = " + candidate);
                }
            }
            return -1;
        }

        /**
         * With popup indexing on, a trailing [n] is split off as a required count; for example,
         * win[2] looks for name win and needs at least three matches, and a plain name needs one.
         * Domains match when both are empty or areSame agrees. Neither the iframe flag nor
         * activity is checked.
         */
        public synchronized boolean isPopupWindowPresent(String popupWindowName, String domain, boolean isIgnoreCase) {
            long index = 0;
            if (Configuration.isWindowPopupIndexEnabled()) {
                Pattern pattern = Pattern.compile("(.*)\\[([0-9]*)\\]$");
                Matcher matcher  = pattern.matcher(popupWindowName);
                if (matcher.find()) {
                    popupWindowName = matcher.group(1);
                    index = Long.parseLong(matcher.group(2));
                }
            }
            long count = 0;
            for (int i = 0; i < windows.size(); i++) {
                StepMatcher candidate = null;
                try {
                    candidate = windows.get(i);
                    if (("".equals(domain) && "".equals(candidate.getDomain())) || (areSame(candidate.getDomain(), domain, isIgnoreCase))) {
                        if ((areSame(candidate.getWindowName(), popupWindowName, isIgnoreCase) || areSame(candidate.getWindowTitle(), popupWindowName, isIgnoreCase) || areSame(candidate.getWindowURL(), popupWindowName, isIgnoreCase) || candidate.getSahiWinId().equals(popupWindowName))) {
                            count++;
                            if (count > index) return true;
                        }
                    }
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                    System.out.println("popupWindowName = " + popupWindowName);
                    System.out.println("sm1 = " + candidate);
                }
            }
            return false;
        }

        private boolean areSame(String s, String re, boolean isIgnoreCase) {
            return Utils.areSame(s, re, isIgnoreCase);
        }

        /**
         * Null and empty app names count as the same.
         */
        private boolean sameApp(String appName, String otherAppName) {
            appName = (appName == null) ? "" : appName;
            otherAppName = (otherAppName == null) ? "" : otherAppName;
            return appName.equals(otherAppName);
        }

        /**
         * A period of zero or less disables the activity filter; iframes, marked 1, are skipped
         * unless requested. The result is a new list holding the stored matchers.
         */
        public synchronized List<StepMatcher> getWindows(long activePeriod, boolean includeIframes) {
            ArrayList<StepMatcher> activeWindows = new ArrayList<StepMatcher>();
            for (StepMatcher window : windows) {
                if (activePeriod > 0 && !window.isActive(activePeriod)) continue;
                if (!includeIframes && "1".equals(window.getIsIFrame())) continue;
                activeWindows.add(window);
            }
            return activeWindows;
        }

        public synchronized List<StepMatcher> getWindows(long activePeriod) {
            return getWindows(activePeriod, false);
        }
    }

    /**
     * Returns the FixedQueue's text form, and setMultipleErrorMessage appends to it.
     */
    public String getMultipleErrorMessage(){
    	return commonAttributes.multipleErrorMessage.toString();
    }

    public void setMultipleErrorMessage(String err){
    	commonAttributes.multipleErrorMessage.add(err);
    }

    /**
     * Needs a ScriptInfo. There is one persist flag per popup kind, so the last call sets it for
     * every expected confirm.
     */
    public void setExpectConfirm(String text, String value, boolean isPersist){
    	commonAttributes.scriptInfo.setExpectedConfirms(text, value);
    	commonAttributes.scriptInfo.setConfirmPersist(isPersist);
    }

    public void setExpectConfirm(String text, String value){
    	setExpectConfirm(text, value, false);
    }

    /**
     * Passes the kind's persist flag to the map lookup; a null ScriptInfo throws.
     */
    public String getExpectConfirm(String text){
    	RegExpMap<String> map = commonAttributes.scriptInfo.getExpectedConfirms();
    	boolean isPersist = commonAttributes.scriptInfo.getConfirmPersist();
    	return map.get(text, isPersist);
    }
    
    /**
     * Falls back to an empty JSON object when no ScriptInfo is set; getExpectedPrompts does the
     * same.
     */
    public String getExpectedConfirms(){
    	if(commonAttributes.scriptInfo != null)
    		return commonAttributes.scriptInfo.getExpectedConfirms().toJSON();
    	else
    		return "{}";
    }
    
    public String getExpectedPrompts(){
    	if(commonAttributes.scriptInfo != null)
    	    return commonAttributes.scriptInfo.getExpectedPrompts().toJSON();
    	else
        	return "{}";
    }

    public boolean isExpectedConfirm(String text){
    	RegExpMap<String> map = commonAttributes.scriptInfo.getExpectedConfirms();
    	return map.isMatch(text);
    }

    public void setExpectPrompt(String text, String value, boolean isPersist){
    	commonAttributes.scriptInfo.setExpectedPrompts(text, value);
    	commonAttributes.scriptInfo.setPromptPersist(isPersist);
    }

    public String getExpectPrompt(String text){
    	RegExpMap<String> map = commonAttributes.scriptInfo.getExpectedPrompts();
    	boolean isPersist = commonAttributes.scriptInfo.getPromptPersist();
    	return map.get(text, isPersist);
    }
    
    public boolean isExpectedPrompt(String text){
    	RegExpMap<String> map = commonAttributes.scriptInfo.getExpectedPrompts();
    	return map.isMatch(text);
    }
    
    public void setExpectAlert(String text, String value, boolean isPersist){
    	commonAttributes.scriptInfo.setExpectedAlerts(text, value);
    	commonAttributes.scriptInfo.setAlertPersist(isPersist);
    }
    
    /**
     * Records whether the text matches first, then calls get with the alert persist flag and
     * ignores its value, so the answer is the pre-lookup match.
     */
    public boolean isExpectedAlert(String text){
    	RegExpMap<String> map = commonAttributes.scriptInfo.getExpectedAlerts();
    	boolean isExpected =  map.isMatch(text);
    	boolean isPersist = commonAttributes.scriptInfo.getAlertPersist();
    	map.get(text, isPersist);
    	return isExpected;
    }

    public void setExpectPrint(String text, String value, boolean isPersist){
        commonAttributes.scriptInfo.setExpectedPrints(text, value);
        commonAttributes.scriptInfo.setPrintPersist(isPersist);
    }

    /**
     * Same order as isExpectedAlert: the match result is taken before the lookup with the print
     * persist flag.
     */
    public boolean isExpectedPrint(String text){
        RegExpMap<String> map = commonAttributes.scriptInfo.getExpectedPrints();
        boolean isExpected =  map.isMatch(text);
        boolean isPersist = commonAttributes.scriptInfo.getPrintPersist();
        map.get(text, isPersist);
        return isExpected;
    }

    /**
     * Returns the live registry, not a copy, so callers see and can change sessions directly.
     */
    public static ConcurrentMap<String, Session> getSessions() {
        return sessions;
    }

    /**
     * Stops at the first session that has a script runner and reports playing; exceptions from a
     * single session are logged and the scan goes on.
     */
    public static boolean isPlaybackSessionExists() {
        boolean playbackSessionExists = false;
        ConcurrentMap<String, Session> activeSessions = getSessions();
        for(Iterator<Session> iterator = activeSessions.values().iterator(); iterator.hasNext(); ) {
            Session session = iterator.next();
            if(session.getScriptRunner() != null) {
                try {
                    if(session.isPlaying()) {
                        playbackSessionExists = true;
                        break;
                    }
                } catch (Exception e) {
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
        }
        return playbackSessionExists;
    }

	public void setDebug(boolean debug) {
		commonAttributes.debug = debug;
	}
	
	public boolean isDebug() {
    	return commonAttributes.debug;
    }

	public boolean isUserLoggedIn() {
		return commonAttributes.isUserLoggedIn;
	}

	public void setUserLoggedIn(boolean isLoggedIn) {
		commonAttributes.isUserLoggedIn = isLoggedIn;
	}

    public boolean isAdminLoggedIn() {
        return commonAttributes.isAdminLoggedIn;
    }

    public void setAdminLoggedIn(boolean isLoggedIn) {
        commonAttributes.isAdminLoggedIn = isLoggedIn;
    }

    /**
     * Looks up the parent id without creating it, so the result is null when the parent is not
     * registered.
     */
    public Session getParent() {
    	return getExistingInstance(Utils.stripChildSessionId(sessionId));
    }

	public void setPingDelayAfterStep(long t) {
		commonAttributes.pingDelayAfterStep = t;
	}

	/**
	 * Epoch milliseconds now plus the stored delay; for example, a 2000 ms delay schedules the
	 * next ping two seconds ahead.
	 */
	public void setNextPingTime() {
		commonAttributes.nextPingTime = System.currentTimeMillis() + commonAttributes.pingDelayAfterStep;
	}

	public long nextPingTime() {
		return commonAttributes.nextPingTime;
	}

    /**
     * Identity check, true only when both sessions point at the same holder object after
     * copyCommonAttributesTo or clone.
     */
    public boolean hasCommonAttributesAs(Session modeSession) {
		return this.commonAttributes == modeSession.commonAttributes;
    }

    /**
     * Anything that is not a Recorder is cast to StepWiseRecorder, so other types throw
     * ClassCastException, and null, failing instanceof, clears the step-wise recorder.
     */
    public void setRecorder(Object recorder) {
		if(recorder instanceof Recorder) {
			commonAttributes.recorder = (Recorder) recorder;
		} else {
			commonAttributes.stepWiseRecorder = (StepWiseRecorder) recorder;
		}
    }

	/**
	 * The condition amounts to suiteInfo present with a non-null setting; then only the string
	 * true enables it, otherwise Configuration decides.
	 */
	public boolean isJSCodeCoverageEnabled() {
		SuiteInfo suiteInfo = getSuiteInfo();
		if(suiteInfo != null && (suiteInfo == null || (suiteInfo.isJSCodeCoverageEnabled() != null))) {
			return ("true".equals(suiteInfo.isJSCodeCoverageEnabled()));
		} else {
			return Configuration.isJSCodeCoverageEnabled();
		}
	}

    /**
     * A suite value, when present, wins over Configuration, and only the exact string true enables
     * it.
     */
    public boolean isSahiCodeCoverageEnabled() {
		SuiteInfo suiteInfo = getSuiteInfo();
		if(suiteInfo != null && suiteInfo.isSahiCodeCoverageEnabled() != null) {
			return ("true".equals(suiteInfo.isSahiCodeCoverageEnabled()));
		} else {
			return Configuration.isSahiCodeCoverageEnabled();
		}
    }

	/**
	 * Any suite decides by itself, even without an explicit setting; Configuration is used only
	 * when no suite is set.
	 */
	public boolean isAutohealEnabled() {
		SuiteInfo suiteInfo = getSuiteInfo();
		if(suiteInfo != null) {
			return suiteInfo.isAutohealEnabled();
		} else {
			return Configuration.isAutohealEnabled();
		}
	}

	/**
	 * Checks the main launcher, then each child launcher, and caches a true result in the holder
	 * so later calls return at once. A false result is not cached, so later-added headless
	 * launchers are still found.
	 */
	public boolean isHeadless() {
		if(commonAttributes.isHeadless) return true;

		if(getLauncher() != null) {
			BrowserLauncher launcher = getLauncher();
			if (launcher.isHeadless()) {
				commonAttributes.isHeadless = true;
				return true;
			}
		}
		if(getChildBrowserLaunchers() == null) return false;

		for( BrowserLauncher launcher : getChildBrowserLaunchers() ) {
			if(launcher.isHeadless()) {
				commonAttributes.isHeadless = true;
				return true;
			}
		}

		return false;
	}

    /**
     * Only a suite whose setting is the string true gives true; with no suite this is always
     * false.
     */
    public boolean isFCInteractiveRun() {
		SuiteInfo suiteInfo = getSuiteInfo();
		if(suiteInfo != null) {
			return ("true".equals(suiteInfo.isFCInteractiveRun()));
		} else {
			return false;
		}
    }
}
