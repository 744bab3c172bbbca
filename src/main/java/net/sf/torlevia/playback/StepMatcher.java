/*
 * Describes one browser window or iframe by name, title, URL, domain, app name and a generated id,
 * and decides whether a script step targets it. isMatch splits the step into popup name, web
 * context and domain using SahiScript helpers. It may strip a trailing "[n]" popup index, then
 * compares those parts with this window's identifiers and, for iframes, with its parent's
 * identifiers. The matcher also keeps creation and last-update times for isActive, and a
 * per-domain pinger id map for latestPinger. It can be written out as JSON or as delimited
 * name=value text.
 */
package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.util.Utils;

public class StepMatcher {
    private static final Logger logger = Logger.getLogger(StepMatcher.class.getName());
    private String derivedName;
    private String windowName;
    private String windowTitle;
    private String windowURL;
    private String domain;
    /**
     * Only the value "1" is ever tested; a window with "1" can never be chosen as the base window
     * in isMatch.
     */
    private String wasOpened;
    private String appName;
    private long initialTime;
    private long lastTime;
    /**
     * Built as "sahiWinId_" plus the constructor's numeric id, so id 3 gives "sahiWinId_3"; a step
     * may name this value directly as its popup.
     */
    private String sahiWinId;
    private String windowNameUUID;
    /**
     * Only the string "1" counts as an iframe, which lets the constructors keep parent details and
     * lets isMatch compare against them.
     */
    private String isIFrame;

    /**
     * Filled by the constructors only when isIFrame is "1"; otherwise these stay null unless a
     * setter assigns them.
     */
    private String parentSahiWinId;
    private String parentWindowName;
    private String parentWindowTitle;
    private String parentWindowUrl;
    private String parentWindowNameUUID;

    /**
     * Read once at construction, so a later configuration change does not affect matchers that
     * already exist.
     */
    private boolean isIframeCrossDomainIdentificationEnabled = Configuration.isIframeCrossDomainIdentificationEnabled();
    /**
     * Highest pinger id recorded per domain, read and updated only through latestPinger.
     */
    private HashMap<String, Long> domainPingerMap;

    public String getSahiWinId() {
        return sahiWinId;
    }

    public String getParentWindowName() {
        return parentWindowName;
    }

    public String getParentWindowTitle() {
        return parentWindowTitle;
    }

    public String getParentWindowUrl() {
        return parentWindowUrl;
    }

    public void setParentWindowName(String parentWindowName) {
        this.parentWindowName = parentWindowName;
    }

    public void setParentWindowTitle(String parentWindowTitle) {
        this.parentWindowTitle = parentWindowTitle;
    }

    public void setParentWindowUrl(String parentWindowUrl) {
        this.parentWindowUrl = parentWindowUrl;
    }

    public void setParentWindowNameUUID(String parentWindowNameUUID) {
        this.parentWindowNameUUID = parentWindowNameUUID;
    }

    public String getParentWindowNameUUID() {
        return this.parentWindowNameUUID;
    }

    public void setSahiWinId(String sahiWinId) {
        this.sahiWinId = sahiWinId;
    }

    public void setWindowName(String windowName) {
        this.windowName = windowName;
    }

    public void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public void setWindowURL(String windowURL) {
        this.windowURL = windowURL;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void updateLastTime() {
        this.lastTime = System.currentTimeMillis();
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public String getWindowName() {
        return windowName;
    }

    public String getWindowURL() {
        return windowURL;
    }

    public String getWasOpened() {
        return wasOpened;
    }

    public void setWasOpened(String wasOpened) {
        this.wasOpened = wasOpened;
    }

    public String getAppName() {
        // A null app name is reported as an empty string.
        return appName == null ? "" : appName;
    }

    public long getInitialTime() {
        return initialTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public String getDomain() {
        return domain;
    }

    public String getWindowNameUUID() {
        return windowNameUUID;
    }

    public void setWindowNameUUID(String windowNameUUID) {
        this.windowNameUUID = windowNameUUID;
    }

    public String getIsIFrame() {
        return isIFrame;
    }

    public String getParentSahiWinId() {
        return parentSahiWinId;
    }

    public void setParentSahiWinId(String parentSahiWinId) {
        this.parentSahiWinId = parentSahiWinId;
    }

    /**
     * Returns true and records pingerId when the domain has no entry yet or its stored id is not
     * larger, so with "a.com" stored as 5, pinger 4 returns false, 5 returns true, and 7 returns
     * true and stores 7.
     */
    public boolean latestPinger(String domain, long pingerId) {
        boolean latest = false;
        long domainPingerId = -1;
        if (this.domainPingerMap.containsKey(domain))
            domainPingerId = this.domainPingerMap.get(domain);
        if (domainPingerId == -1 || domainPingerId <= pingerId) {
            this.domainPingerMap.put(domain, pingerId);
            latest = true;
        }
        return latest;
    }

    /**
     * Creates StepMatcher.
     *
     * @param derivedName
     * @param windowName
     * @param windowTitle
     * @param windowURL
     * @param domain
     * @param wasOpened
     * @param appName
     * @param id
     * @param windowNameUUID
     * @param isIFrame
     */
    public StepMatcher(String derivedName, String windowName, String windowTitle, String windowURL, String domain, String wasOpened, String appName, int id, String windowNameUUID, String isIFrame) {
        // Passes empty parent details, which the full constructor keeps only when isIFrame is "1".
        this(derivedName, windowName, windowTitle, windowURL, domain, wasOpened, appName, id, windowNameUUID, isIFrame, "", "", "", "");
    }

    /**
     * Creates StepMatcher.
     *
     * @param derivedName
     * @param windowName
     * @param windowTitle
     * @param windowURL
     * @param domain
     * @param wasOpened
     * @param appName
     * @param id
     * @param windowNameUUID
     * @param isIFrame
     */
    public StepMatcher(String derivedName, String windowName, String windowTitle, String windowURL, String domain, String wasOpened, String appName, int id, String windowNameUUID, String isIFrame, String parentSahiWinId, String parentWindowName, String parentWindowTitle, String parentWindowUrl) {
        this.derivedName = derivedName;
        this.windowName = windowName;
        this.windowTitle = windowTitle;
        this.windowURL = windowURL;
        this.domain = domain;
        this.wasOpened = wasOpened;
        this.appName = appName;
        // Both times start at creation; lastTime later changes only through updateLastTime, and
        // isActive measures from it.
        this.initialTime = System.currentTimeMillis();
        this.lastTime = System.currentTimeMillis();
        this.sahiWinId = "sahiWinId_" + id;
        this.windowNameUUID = windowNameUUID;
        this.isIFrame = isIFrame;
        // Parent details are kept only for iframes, so for ordinary windows the parent fields stay
        // null.
        if ("1".equals(this.isIFrame)) {
            this.parentSahiWinId = parentSahiWinId;
            this.parentWindowName = parentWindowName;
            this.parentWindowTitle = parentWindowTitle;
            this.parentWindowUrl = parentWindowUrl;
        }

        // Each new matcher starts with its own empty pinger map.
        this.domainPingerMap = new HashMap<String, Long>();

    }

    /**
     * Copy Constructor
     *
     * @param sm
     */
    public StepMatcher(StepMatcher sm) {
        this.derivedName = sm.derivedName;
        this.windowName = sm.windowName;
        this.windowTitle = sm.windowTitle;
        this.windowURL = sm.windowURL;
        this.domain = sm.domain;
        this.wasOpened = sm.wasOpened;
        this.appName = sm.appName;
        this.initialTime = sm.initialTime;
        this.lastTime = sm.lastTime;
        this.sahiWinId = sm.sahiWinId;
        this.windowNameUUID = sm.windowNameUUID;
        this.isIFrame = sm.isIFrame;
        // The map is copied so that pinger updates on the copy do not change the source matcher.
        this.domainPingerMap = new HashMap<String, Long>(sm.domainPingerMap);

        if ("1".equals(this.isIFrame)) {
            this.parentSahiWinId = sm.parentSahiWinId;
            this.parentWindowName = sm.parentWindowName;
            this.parentWindowTitle = sm.parentWindowTitle;
            this.parentWindowUrl = sm.parentWindowUrl;
        }
    }

    /**
     * Checks if the window name derived from step matches with any identifier of the window.
     * Match is checked with windowTitle, windowName and windowURL
     *
     * @param step
     * @param isIgnoreCase
     * @return boolean
     */
    public boolean isMatch(String step, boolean isIgnoreCase, Session session) {
        // The step supplies three parts: web context, popup name and domain, and each of them is
        // compared against this window below.
        String webcontextFromStep = SahiScript.getWebContextFromStep(step);
        String popupNameFromStep = SahiScript.getPopupNameFromStep(step);
        String domainFromStep = SahiScript.getDomainFromStep(step);
        long popupIndex = 0;

        // With indexing enabled, a popup name such as "win[2]" is split into the name "win" and
        // the index 2, and the index is later handed to the session lookup.
        if (Configuration.isWindowPopupIndexEnabled()) {
            Pattern pattern = Pattern.compile("(.*)\\[([0-9]*)\\]$");
            Matcher matcher = pattern.matcher(popupNameFromStep);
            if (matcher.find()) {
                popupNameFromStep = matcher.group(1);
                popupIndex = Long.parseLong(matcher.group(2));
            }
        }

        try {
            // The base window is chosen only when the step names no popup, this matcher has an
            // empty derived name, the app names agree, and the window was not opened by another
            // one.
            boolean isBaseWindow = "".equals(popupNameFromStep) && "".equals(getDerivedName()) && areAppNamesMatching(webcontextFromStep) && !"1".equals(this.wasOpened);
            // A named popup matches on window name, title or URL through areSame, on the exact
            // sahiWinId, or, when cross-domain iframe identification is on and this is an iframe,
            // on any of the parent's identifiers.
            boolean popupInfoMatches = (!"".equals(popupNameFromStep)) && areAppNamesMatching(webcontextFromStep) && (
                    areSame(windowName, popupNameFromStep, isIgnoreCase) || areSame(windowTitle, popupNameFromStep, isIgnoreCase) || areSame(windowURL, popupNameFromStep, isIgnoreCase) || sahiWinId.equals(popupNameFromStep) ||
                            (isIframeCrossDomainIdentificationEnabled && "1".equals(this.isIFrame) &&
                                    (popupNameFromStep.equals(this.parentSahiWinId) ||
                                            areSame(this.parentWindowName, popupNameFromStep, isIgnoreCase) || areSame(this.parentWindowTitle, popupNameFromStep, isIgnoreCase) || areSame(this.parentWindowUrl, popupNameFromStep, isIgnoreCase))));
            boolean protocolMatches = areProtocolsMatching(domainFromStep);
            boolean domainInfoMatches = ("".equals(domainFromStep) && "".equals(this.domain)) || areSame(this.domain, domainFromStep.replace("http://", "").replace("https://", ""), isIgnoreCase);
            if (!"".equals(popupNameFromStep)) {
                boolean isMatch =  popupInfoMatches && protocolMatches && domainInfoMatches;
                // A popup that matches on its own details is still rejected if the session finds
                // no popup window for that name, domain and index.
                if(Configuration.isWindowPopupIndexEnabled() && isMatch && session != null) {
                    StepMatcher popupWindow = null;
                    popupWindow = session.getMatchingPopupWindow(popupNameFromStep, domainFromStep, this.isIFrame, isIgnoreCase, popupIndex, this.windowNameUUID);
                    if(popupWindow == null){
                        isMatch = false;
                    }
                }
                return isMatch;

            } else {
                return isBaseWindow && protocolMatches && domainInfoMatches;
            }
        } catch (Exception e) {
            // Any failure during matching prints this matcher, logs the stack trace and counts as
            // no match.
            System.out.println(this);
            logger.warning(Utils.getStackTraceString(e));
            return false;
        }

    }

    private boolean areAppNamesMatching(String webcontextFromStep) {
        // A null app name is compared as an empty string.
        String appNameTemp = appName == null ? "" : appName;
        // For sahi android app, webcontextFromStep is blank but app name is com.android.browser
        boolean equals = webcontextFromStep.equals(appNameTemp) || (webcontextFromStep.equals("")
                && appName.equals("com.android.browser"));
        return equals;
    }

    private boolean areProtocolsMatching(String domainFromStep) {
        boolean protocolMatches = false;
        if (!(domainFromStep.startsWith("http://") || domainFromStep.startsWith("https://"))) {
            protocolMatches = true;
        } else if (domainFromStep.startsWith("http://") && this.windowURL.startsWith("http://")) {
            protocolMatches = true;
        } else if (domainFromStep.startsWith("https://") && this.windowURL.startsWith("https://")) {
            protocolMatches = true;
        }
        return protocolMatches;
    }

    boolean areSame(String s, String re, boolean isIgnoreCase) {
        // Delegates the comparison to Utils.areSame, passing the case flag through unchanged.
        return Utils.areSame(s, re, isIgnoreCase);
    }

    @Override
    public String toString() {
        return "derivedName=" + getDerivedName()
                + "; windowName=" + this.windowName
                + "; windowTitle=" + this.windowTitle
                + "; windowURL=" + this.windowURL
                + "; wasOpened=" + this.wasOpened
                + "; sahiWinId=" + getSahiWinId()
                + "; appName=" + this.appName
                + "; windowNameUUID=" + this.windowNameUUID
                + "; isIFrame=" + this.isIFrame;
    }

    public void setDerivedName(String derivedName) {
        this.derivedName = derivedName;
    }

    public String getDerivedName() {
        return derivedName;
    }

    /**
     * Checks if the window has been updated in configured time period
     *
     * @return
     */
    public boolean isActive() {
        // Uses the configured active period; see the overload for how it is measured.
        return this.isActive(Configuration.getWindowActiveTime());

    }

    /**
     * Checks if the window has been updated in given time period
     *
     * @param activePeriod
     * @return
     */
    public boolean isActive(long activePeriod) {
        // Strictly less than the period: with a period of 15000 ms, an update 10000 ms ago is
        // active, and one exactly 15000 ms ago is not.
        return System.currentTimeMillis() - getLastTime() < activePeriod;
    }

    /**
     * Puts commas only between elements, so an empty list gives "[]" and a single element gives
     * "[{...}]".
     */
    public static String toJSON(ArrayList<StepMatcher> stepMatcher) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < stepMatcher.size(); i++) {
            sb.append(stepMatcher.get(i).toJSON());
            if (i != (stepMatcher.size() - 1))
                sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Both times are written as quoted strings, and the app name and parent details are not part
     * of the output.
     */
    public String toJSON() {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"derivedName\":" + Utils.quote(this.derivedName) + ",");
        sb.append("\"windowName\":" + Utils.quote(this.windowName) + ",");
        sb.append("\"windowTitle\":" + Utils.quote(this.windowTitle) + ",");
        sb.append("\"windowURL\":" + Utils.quote(this.windowURL) + ",");
        sb.append("\"wasOpened\":" + Utils.quote(this.wasOpened) + ",");
        sb.append("\"domain\":" + Utils.quote(this.domain) + ",");
        sb.append("\"initialTime\":" + Utils.quote("" + this.initialTime) + ",");
        sb.append("\"lastTime\":" + Utils.quote("" + this.lastTime) + ",");
        sb.append("\"sahiWinId\":" + Utils.quote(this.sahiWinId) + ",");
        sb.append("\"windowNameUUID\":" + Utils.quote(this.windowNameUUID) + ",");
        sb.append("\"isIFrame\":" + Utils.quote(this.isIFrame) + "}");
        return sb.toString();
    }

    /**
     * Writes the same fields as toJSON, in the same order, as name=value pairs. Each pair,
     * including the last, ends with the delimiter, and a null field appears as the text "null".
     */
    public String serializeForDriver() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDelimited("derivedName", this.derivedName));
        sb.append(getDelimited("windowName", this.windowName));
        sb.append(getDelimited("windowTitle", this.windowTitle));
        sb.append(getDelimited("windowURL", this.windowURL));
        sb.append(getDelimited("wasOpened", this.wasOpened));
        sb.append(getDelimited("domain", this.domain));
        sb.append(getDelimited("initialTime", "" + this.initialTime));
        sb.append(getDelimited("lastTime", "" + this.lastTime));
        sb.append(getDelimited("sahiWinId", this.sahiWinId));
        sb.append(getDelimited("windowNameUUID", this.windowNameUUID));
        sb.append(getDelimited("isIFrame", this.isIFrame));
        return sb.toString();
    }

    /**
     * Produces "name=value" followed by the literal "__SAHI_PROPS_DELIMITER__" marker.
     */
    private String getDelimited(String name, String value) {
        String __SAHI_PROPS_DELIMITER__ = "__SAHI_PROPS_DELIMITER__";
        return name + "=" + value + __SAHI_PROPS_DELIMITER__;
    }
}
