/*
 * Runs each script on a new thread with no capacity checks, through one lazily created shared
 * instance. executeAsync sets up the TestLauncher and Session under the suite's child session id,
 * returns a Result in INITIAL state and lets the worker fill in the final status and screenshots.
 */
package in.co.torlevia.distributed;

import java.util.logging.Logger;

import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.Utils;

public class LauncherStartType extends PlaybackType {
    private static final Logger logger = Logger.getLogger(LauncherStartType.class.getName());

    private static LauncherStartType instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static LauncherStartType getInstance() {
        if (instance == null) {
            instance = new LauncherStartType();
        }
        return instance;
    }

    @Override
    public Result executeAsync(ScriptInfo scriptInfo, SuiteInfo suiteInfo, SuiteThreadCounter suiteThreadCounter) {
        String suiteId = suiteInfo.suiteId();
        if (suiteId == null) suiteId = Utils.generateId();
        // The child session id is taken from the suite as is, with no fallback.
        String childSessionId = suiteInfo.singleSessionChildSessionId();
        final Result result = new Result();
        result.setSuiteReportId(suiteInfo.suiteReportId());
        result.setScriptReportId(scriptInfo.getScriptReportId());

        final TestLauncher launcher = new TestLauncher(scriptInfo);
        launcher.setSessionId(suiteId, childSessionId);
        // Thread number -1: no suite slot is taken for this run.
        launcher.setThreadNo(-1);
        launcher.setIsSingleSession(suiteInfo.isSingleSession());

        final Session session = Session.getInstance(childSessionId);
        session.touch();
        session.setSuiteInfo(suiteInfo);
        session.setInteractiveRun("true".equals(suiteInfo.get("isInteractiveRun")));
        session.setScriptInfo(scriptInfo);
        session.setTestLauncher(launcher);

        result.setStatus(Status.INITIAL);
        result.setSessionId(childSessionId);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                execute(launcher, session, -1, result, suiteThreadCounter);
            }
        });
        thread.start();
        return result;
    }

    /**
     * Errors are logged so that the kill and the result update always happen; suiteThreadCounter
     * is accepted but not used here.
     */
    public void execute(TestLauncher launcher, Session session, int threadNo, Result result, SuiteThreadCounter suiteThreadCounter) {
        try {
            launcher.execute(session, false, false);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        launcher.kill();
        result.setStatus(launcher.getStatus());
        result.setScreenShots(launcher.getScreenShots());
    }
}
