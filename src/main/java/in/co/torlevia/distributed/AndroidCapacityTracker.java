/*
 * Tracks which numbered device slots are free, with the indexes in nativeThreads set apart as
 * native slots. acquire marks and returns the lowest free slot that fits the request, or -1.
 * release and releaseAll set slots free again, and updateCapacity resizes the table. After
 * construction, changes to the table are made while holding a one-permit fair semaphore, so a slot
 * goes to one caller until it is released.
 */
package in.co.torlevia.distributed;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class AndroidCapacityTracker {
    private static final Logger logger = Logger.getLogger(AndroidCapacityTracker.class.getName());
    /**
     * true means the slot is free. The reference is volatile because updateCapacity swaps in a
     * whole new array.
     */
    private volatile boolean[] freeOnes;
    /**
     * One fair permit used as a mutex around the table, so waiting callers get it in arrival
     * order.
     */
    private Semaphore freeOnesLock = new Semaphore(1, true);
    private List<Integer> nativeThreads;


    public AndroidCapacityTracker(int capacity, List<Integer> nativeThreads) {
        this.nativeThreads = nativeThreads;
        freeOnes = new boolean[capacity];
        for (int i = 0; i < capacity; i++) {
            freeOnes[i] = true;
        }
    }

    public int acquire(boolean isNativeOnly) {
        return findAvailable(true, isNativeOnly);
    }

    /**
     * Scans from index 0 and returns the first match, or -1 when nothing fits or the wait for the
     * permit is interrupted. Example: slots 0 and 1 native, slot 2 web, all free: a web request
     * gets 2 and a native-only request gets 0. With 2 taken, a web request falls back to 0.
     */
    private int findAvailable(boolean markUsed, boolean isNativeOnly) {
        int index = -1;
        boolean[] arr = freeOnes;
        try {
            freeOnesLock.acquire();
            // Re-read after taking the permit, so a resize that finished while this call waited is
            // seen.
            arr = freeOnes;
            if (isNativeOnly) { //requested a native thread
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] && isNativeThread(i)) {
                        if (markUsed)
                            freeOnes[i] = false;
                        index = i;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < arr.length; i++) { //first try to use only web thread
                    if (arr[i] && !isNativeThread(i)) {
                        if (markUsed)
                            freeOnes[i] = false;
                        index = i;
                        break;
                    }
                }
                // Web requests take a native slot only when no web slot is free. Native-only
                // requests never fall back to web slots.
                if (index == -1) { //could not find web thread; so search anywhere
                    for (int i = 0; i < arr.length; i++) {
                        if (arr[i]) {
                            if (markUsed)
                                freeOnes[i] = false;
                            index = i;
                            break;
                        }
                    }
                }
            }
            freeOnesLock.release();
        } catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return index;
    }

    public void release(int index) {
        // Waits without reacting to interrupts, so a slot cannot be left marked used because of
        // one.
        freeOnesLock.acquireUninterruptibly();
        if (index < freeOnes.length)
            freeOnes[index] = true;
        freeOnesLock.release();
    }

    public void releaseAll() {
        try {
            freeOnesLock.acquire();
            for (int i = 0; i < freeOnes.length; i++) {
                freeOnes[i] = true;
            }
            freeOnesLock.release();
        } catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Reads nativeThreads without the permit; findAvailable calls it while holding the permit.
     */
    boolean isNativeThread(int threadNo) {
        return this.nativeThreads.contains(threadNo);
    }

    /**
     * Slots below both the old and new capacity keep their state, and added slots start free.
     * Shrinking drops the higher slots, and a later release of one of them is ignored.
     * Example: [false, true] grown to 4 gives [false, true, true, true].
     */
    public synchronized void updateCapacity(int capacity, List<Integer> nativeThreads) {
        try {
            freeOnesLock.acquire();
            boolean[] freeOnesTmp = new boolean[capacity];
            for (int i = 0; i < freeOnesTmp.length; i++) {
                if (i < freeOnes.length) {
                    freeOnesTmp[i] = freeOnes[i];
                } else {
                    freeOnesTmp[i] = true;
                }
            }
            freeOnes = freeOnesTmp;
            this.nativeThreads = nativeThreads;
            freeOnesLock.release();
        } catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }
}
