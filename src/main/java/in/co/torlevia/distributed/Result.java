/*
 * Plain mutable holder for the outcome of a run: a Status, a list of screenshot strings, suite and
 * script report ids, and a session id. Each field has a setter and a getter. There is no
 * validation, and every field stays null until its setter is called.
 */
package in.co.torlevia.distributed;

import java.util.List;

import net.sf.torlevia.session.Status;

public class Result {

    private Status status;

    private List<String> screenShots;

    private String suiteReportId;

    private String scriptReportId;

    private String sessionId;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The list is stored by reference, not copied, so later changes by the caller also show
     * through getScreenShots.
     */
    public void setScreenShots(List<String> screenShots) {
        this.screenShots = screenShots;
    }

    public List<String> getScreenShots() {
        return screenShots;
    }

    public String getSuiteReportId() {
        return suiteReportId;
    }

    public void setSuiteReportId(String suiteReportId) {
        this.suiteReportId = suiteReportId;
    }

    public String getScriptReportId() {
        return scriptReportId;
    }

    public void setScriptReportId(String scriptReportId) {
        this.scriptReportId = scriptReportId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


}
