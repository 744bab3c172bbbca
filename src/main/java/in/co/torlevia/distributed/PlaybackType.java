/*
 * Base for playback types, holding capacity counters that subclasses set. capacity is the total
 * and capacity2 the count still free for reservation, moved by occupyRequiredInstances and
 * releaseInstances under the object's lock; capacityTracker hands out slot numbers. executeAsync
 * and killInstance return null unless overridden.
 */
package in.co.torlevia.distributed;

import java.util.logging.Logger;

public class PlaybackType {
    private static final Logger logger = Logger.getLogger(PlaybackType.class.getName());


    protected CapacityTracker capacityTracker;
    protected int capacity;
    protected int capacity2;

    public Result executeAsync(ScriptInfo scriptInfo, SuiteInfo suiteInfo, SuiteThreadCounter suiteThreadCounter) {
        return null;
    }

    public boolean isAvailable() {
        return capacityTracker.isAvailable();
    }

    public void killAll() {
        this.capacityTracker.releaseAll();
    }

    public String killInstance(String sessionId) {
        return null;
    }

    /**
     * With capacity2 at 5, a request for 3 succeeds and leaves 2, and a second request for 3
     * fails. The CPU check runs only when the count suffices.
     */
    public synchronized boolean occupyRequiredInstances(int required, String mode, String launcherId, boolean suiteInfoAutoThread) {
        if (required > capacity2) {
            System.out.println("Unable to occupy required instances due to low instance capacity. Mode=" + mode + ", launcherId=" + launcherId + ", requiredInstances=" + required + ", capacity=" + capacity2);
            return false;
        } else if (!CPUMonitor.canScriptsLaunch(suiteInfoAutoThread)) {
            logger.info("Unable to occupy required instances due to low CPU capacity. Mode=" + mode + ", launcherId=" + launcherId + ", requiredInstances=" + required);
            return false;
        } else {
            capacity2 -= required;
            return true;
        }
    }

    /**
     * Adds the count back without checking launcherId or any earlier reservation.
     */
    public synchronized void releaseInstances(int required, String launcherId) {
        capacity2 += required;
    }

    public int getCapacity() {
        return capacity;
    }
}
