/*
 * Records steps as strings, putting context steps for domain, web context and popup ahead of each
 * step whenever those values change. Requests read back the steps recorded since the last read,
 * optionally wrapped in a callback call. The domain, popup and webcontext fields keep the last
 * context emitted, so each context step is written once per change.
 */
package net.sf.torlevia.command;

import java.util.List;
import java.util.logging.Logger;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.script.JavaFormat;
import net.sf.torlevia.util.Utils;

public class StepWiseRecorder {
    private static final Logger logger = Logger.getLogger(StepWiseRecorder.class.getName());
    /**
     * Starts non-null from the constructor. The null checks below only guard against that
     * changing.
     */
    private RecordedSteps steps = null;
    /**
     * The last context values emitted start as empty strings, so an empty or "undefined" first
     * value emits nothing.
     */
    private String domain = "";
    private String popup = "";
    private String webcontext = "";

    public StepWiseRecorder() {
        steps = new RecordedSteps();
    }

    /**
     * Puts step just before the most recent entry rather than after it, then writes the list back
     * with setAllStep. With [a, b] and step c the result is [a, c, b]; an empty list just gets c.
     */
    private void recordPrevious(String step) {
        List<String> allSteps = steps.getAllSteps();
        if (allSteps.isEmpty()) { allSteps.add(step); steps.setAllStep(allSteps); return; }
        String lastStep = allSteps.get(allSteps.size() - 1);
        allSteps.remove(allSteps.size() - 1);
        allSteps.add(step);
        allSteps.add(lastStep);
        steps.setAllStep(allSteps);
    }

    public void record(String step, String domain, String popup, String webcontext, String applicationType, boolean isPrevious) {
        if (isPrevious) {
            recordPrevious(step);
        }
        // Computed after any insertion, so context steps land at the end of the list, behind the
        // previous step's entry.
        String webContextDomainPopupStep = getWebContextDomainPopupStep(domain, popup, webcontext, ApplicationType.getApplicationType(applicationType));
        if (!Utils.isBlankOrNull(webContextDomainPopupStep)) {
            steps.record(webContextDomainPopupStep);
        }
        // A previous-step insert is not recorded again here.
        if (!isPrevious) steps.record(step);
    }

    private String getWebContextDomainPopupStep (String domain, String popup, String webcontext, ApplicationType applicationType) {
        // Null and "undefined" both become "" so they match the empty starting values.
        if ("undefined".equals(domain) || domain == null) domain = "";
        if ("undefined".equals(popup) || popup == null) popup = "";
        if ("undefined".equals(webcontext) || webcontext == null) webcontext = "";

        String controllerMode = net.sf.torlevia.config.Configuration.getControllerMode();
        StringBuilder sb = new StringBuilder();
        // Only java mode builds context steps, always in the order domain, webcontext, popup; any
        // other mode returns "".
        if (controllerMode.equals("java")) {
            if (!this.domain.equals(domain)) {
                sb.append(JavaFormat.getDomainStep(domain, applicationType));
                this.domain = domain;
            }
            if (!this.webcontext.equals(webcontext)) {
                sb.append(JavaFormat.getWebcontextStep(webcontext, applicationType));
                this.webcontext = webcontext;
            }
            if (!this.popup.equals(popup)) {
                sb.append(JavaFormat.getPopupStep(popup, applicationType));
                this.popup = popup;
            }
        } else if (controllerMode.equals("ruby")) {
        }
        return sb.toString();
    }

    /** The steps recorded in the request's session since the last call (StepWiseRecorder_getSteps makes a new instance for each call). */
    public SimpleHttpResponse getSteps(HttpRequest request) {
        StepWiseRecorder sessionRecorder = request.session().getStepWiseRecorder();
        // Hands the request to the recorder held by the request's session, so steps always come
        // from that session's history.
        if (sessionRecorder != this) return sessionRecorder.getSteps(request);
        if (steps == null) return new SimpleHttpResponse("");
        String recSteps = steps.getNewStepsAsString();
        String callback = request.getParameter("callback");
        // Keeps only word characters, '$' and '.', so "cb(1)" becomes "cb1".
        if (callback != null) callback = callback.replaceAll("[^\\w$.]", "");
        // With a callback, the divider marker is removed and the steps are wrapped as
        // callback(steps); without one, the steps are returned unchanged.
        return new SimpleHttpResponse((callback != null ? (callback + "(" + recSteps.replaceAll("__xxSAHIDIVIDERxx__", "") + ")") : recSteps));
    }

    public SimpleHttpResponse getAllSteps() {
        if (steps == null) return new SimpleHttpResponse("");
        return new SimpleHttpResponse(steps.getAllStepsAsString());
    }

    public void clear() {
        if (steps != null) steps.clear();
    }
}
