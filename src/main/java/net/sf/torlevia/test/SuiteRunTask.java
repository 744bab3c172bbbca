/*
 * Runs one suite on a worker thread: it builds a TestRunner for the stored SuiteInfo and logs the
 * returned result message, prefixed with the browser type.
 */
package net.sf.torlevia.test;

import in.co.torlevia.distributed.SuiteInfo;

import net.sf.torlevia.util.Utils;

final class SuiteRunTask implements Runnable {

    final SuiteInfo suiteInfo;
    final String singleBrowserType;

    SuiteRunTask(SuiteInfo suiteInfo, String singleBrowserType) {
        this.suiteInfo = suiteInfo;
        this.singleBrowserType = singleBrowserType;
    }

    @Override
    public void run() {
        TestRunner testRunner = new TestRunner(this.suiteInfo);
        String resultMessage = null;
        try {
            resultMessage = testRunner.execute();
        } catch (Exception e) {
            // An exception is logged but not rethrown, so the info line below still runs, with a
            // null result message.
            TestRunner.logger.warning(Utils.getStackTraceString(e));
        }
        TestRunner.logger.info(singleBrowserType + ": " + resultMessage);
    }

}
