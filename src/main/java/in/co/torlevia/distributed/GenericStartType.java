/*
 * Runs one script on its own thread after reserving capacity, keeping one instance per launcher id
 * in a static map that createInstance fills and getInstance reads. runWithBarrier, which
 * executeAsync also calls with no barrier, first takes a suite thread slot and then instances of
 * every playback type given to setPlaybackTypes, both under one lock. It then builds a
 * TestLauncher and a Session keyed by the child session id and starts a worker that runs execute.
 * The returned Result is shared with that worker, which fills in the status and screenshots after
 * the run.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Logger;

import net.sf.torlevia.session.Session;
import net.sf.torlevia.session.Status;
import net.sf.torlevia.test.TestLauncher;
import net.sf.torlevia.util.Utils;

public class GenericStartType extends PlaybackType {
    private static final Logger logger = Logger.getLogger(GenericStartType.class.getName());

    /**
     * createInstance replaces any earlier instance stored under the same launcher id; getInstance
     * returns null for an id that was never created.
     */
    private static Map<String, GenericStartType> instances = new HashMap<String, GenericStartType>();
    /**
     * Per-instance lock that makes the free-slot check, the slot acquire and the instance
     * reservation one step for runs started through this object.
     */
    private Object threadCounterLock = new Object();

    /**
     * Playback types and counts reserved for each run; while null, nothing is reserved.
     */
    private List<PlaybackTypeObject> playbackTypes;
    private String launcherId;

    public static GenericStartType getInstance(String launcherId) {
        return instances.get(launcherId);
    }

    public static GenericStartType createInstance(String launcherId) {
        GenericStartType instance = new GenericStartType(launcherId);
        instances.put(launcherId, instance);
        return instance;
    }

    private GenericStartType(String launcherId) {
        this.launcherId = launcherId;
    }

    @Override
    public Result executeAsync(ScriptInfo scriptInfo, SuiteInfo suiteInfo, SuiteThreadCounter suiteThreadCounter) {
        return runWithBarrier(scriptInfo, suiteInfo, null, suiteThreadCounter);
    }

    /**
     * Errors from the run are only logged, so the kill, the status and screenshot copy and the
     * slot release below happen on every run. The slot released is the launcher's thread number,
     * which runWithBarrier sets and which stays -1 when no slot was taken.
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
        suiteThreadCounter.release(launcher.getThreadNo());
    }

    public Result runWithBarrier(final ScriptInfo scriptInfo, final SuiteInfo suiteInfo, final CyclicBarrier barrier, final SuiteThreadCounter suiteThreadCounter) {
        // A missing suite id is replaced by a fresh one, and a missing single-session child id is
        // derived from that suite id, so each run has a session key.
        String suiteId = suiteInfo.suiteId();
        if (suiteId == null) suiteId = Utils.generateId();
        String childSessionId = suiteInfo.singleSessionChildSessionId();
        if (childSessionId == null) childSessionId = Utils.addChildSessionId(suiteId);
        final Result result = new Result();
        result.setSuiteReportId(suiteInfo.suiteReportId());
        result.setScriptReportId(scriptInfo.getScriptReportId());
        int threadNoAsPerUser = -1;
        // Slots and instances are reserved only when the script is marked to run; otherwise the
        // launcher keeps thread number -1.
        if(scriptInfo.isRan()) {
            synchronized (threadCounterLock) {
                // A full suite counter gives RETRY with nothing held.
                if (!suiteThreadCounter.available()) {
                    result.setStatus(Status.RETRY);
                    return result;
                }
                threadNoAsPerUser = suiteThreadCounter.acquire();

                boolean occupied = occupyAvailableInstances("true".equals(suiteInfo.isAutoThreadEnabled()));
                // If any playback type refuses, the slot taken just above is given back before
                // INTERNAL_RETRY is returned, so a refused run holds neither a slot nor instances.
                if (!occupied) {
                    result.setStatus(Status.INTERNAL_RETRY);
                    suiteThreadCounter.release(threadNoAsPerUser);
                    return result;
                }
            }
        }
        final TestLauncher launcher = new TestLauncher(scriptInfo);
        launcher.setSessionId(suiteId, childSessionId);
        launcher.setThreadNo(threadNoAsPerUser);
        launcher.setIsSingleSession(suiteInfo.isSingleSession());

        // Session attributes are set before the worker starts, so the launcher finds the suite,
        // the script and itself on the session from its first step.
        final Session session = Session.getInstance(childSessionId);
        session.touch();
        session.setSuiteInfo(suiteInfo);
        session.setInteractiveRun("true".equals(suiteInfo.get("isInteractiveRun")));
        session.setScriptInfo(scriptInfo);
        session.setTestLauncher(launcher);

        // The caller gets INITIAL at once; the worker overwrites it with the launcher's final
        // status later.
        result.setStatus(Status.INITIAL);
        result.setSessionId(childSessionId);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                execute(launcher, session, -1, result, suiteThreadCounter);
                // With a barrier of N parties, each worker waits after its run, so no worker
                // passes the barrier until N runs have finished. Interrupts and broken barriers
                // are logged and the worker ends.
                if(barrier != null) {
                    try {
                        barrier.await();
                    } catch (InterruptedException e) {
                        logger.warning(Utils.getStackTraceString(e));
                    } catch (BrokenBarrierException e) {
                        logger.warning(Utils.getStackTraceString(e));
                    }
                }
            }
        });
        thread.start();
        return result;
    }

    public void setPlaybackTypes(List<PlaybackTypeObject> playbackTypes) {
        this.playbackTypes = playbackTypes;
    }

    /**
     * With no playbackTypes set there is nothing to reserve, so this returns true. It stops at the
     * first type that refuses, and gives back what the earlier types reserved.
     */
    public boolean occupyAvailableInstances(boolean suiteInfoAutoThread) {
        if (playbackTypes != null) {
            // Counts the types reserved so far, marking the prefix of the list to undo on a
            // refusal.
            int occupiedCount = 0;
            for (PlaybackTypeObject playbackTypeObject : playbackTypes) {
                PlaybackType playbackType = playbackTypeObject.getPlaybackType();
                int required = playbackTypeObject.getRequiredInstances();
                String mode = playbackTypeObject.getMode();
                boolean occupied = playbackType.occupyRequiredInstances(required, mode, launcherId, suiteInfoAutoThread);
                // For types A needing 2 and B needing 3, if A reserves and B refuses,
                // occupiedCount is 1, so subList(0, 1) gives A its 2 back.
                if (!occupied) {
                    // Gives back what the earlier types in the list already reserved.
                    for (PlaybackTypeObject earlier : playbackTypes.subList(0, occupiedCount)) {
                        earlier.getPlaybackType().releaseInstances(earlier.getRequiredInstances(), launcherId);
                    }
                    return false;
                }
                occupiedCount++;
            }
        }
        return true;
    }

    /**
     * Returns the required count of every listed type, the counterpart of a successful
     * occupyAvailableInstances; it does not check that a reservation was made.
     */
    public void releaseInstances() {
        if (playbackTypes != null) {
            for (PlaybackTypeObject playbackTypeObject : playbackTypes) {
                PlaybackType playbackType = playbackTypeObject.getPlaybackType();
                int required = playbackTypeObject.getRequiredInstances();
                playbackType.releaseInstances(required, launcherId);
            }
        }
    }
}
