/*
 * Turns suite HTTP requests into calls on a new Master object per request. Every method except
 * startPreconfiguredBrowser first copies the sahisid parameter into suiteId. That method calls
 * start, which sets it.
 */
package net.sf.torlevia.command;

import in.co.torlevia.command.Master;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;

public class Suite {
    public void startSingleSession(HttpRequest request) throws Exception {
        setSuiteId(request);
        new Master().startSingleSession(request);
    }

    public HttpResponse executeTestInSingleSession(HttpRequest request) throws Exception {
        setSuiteId(request);
        return new Master().executeTestInSingleSession(request);
    }

    public void stopSingleSession(HttpRequest request) {
        setSuiteId(request);
        new Master().stopSingleSession(request);
    }

    public void start(HttpRequest request) {
        setSuiteId(request);
        // Copies the incoming base and useSingleSession parameters under the names baseURL and
        // isSingleSessionS before the non-distributed run.
        request.setParameter("baseURL", request.getParameter("base"));
        request.setParameter("isSingleSessionS", request.getParameter("useSingleSession"));
        new Master().runNonDistributed(request);
    }

    private void setSuiteId(HttpRequest request) {
        // A missing sahisid parameter is passed on as whatever getParameter returned.
        request.setParameter("suiteId", request.getParameter("sahisid"));
    }

    public void startPreconfiguredBrowser(HttpRequest request) {
        this.start(request);
    }

    public HttpResponse status(HttpRequest request) {
        setSuiteId(request);
        return new Master().getStatus(request);
    }

    public void kill(HttpRequest request) {
        setSuiteId(request);
        new Master().killAll(request);
    }

}
