package net.sf.torlevia.util;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;

/**
 * It allows to lock a named resource, so that no other action will access to it.
 */
public class Lock {
    private static final Logger logger = Logger.getLogger(Lock.class.getName());

    public static String WINDOW_LOCK = "__sahi_window_lock__";
    private static Lock instance = new Lock();
    /**
     * One fair, single-permit semaphore per label, created on first use and never removed. Access
     * is serialised by synchronized getSemaphore.
     */
    private HashMap<String, Semaphore> lockMap = new HashMap<String, Semaphore>();
    private ConcurrentHashMap<String, Semaphore> keySemaphoreMap = new ConcurrentHashMap<String, Semaphore>();
    private ConcurrentHashMap<String, Timer> keyTimerMap = new ConcurrentHashMap<String, Timer>();
    private Lock() {
    }
    public static Lock getInstance() {
        return instance;
    }

    /**
     * Locks a resource using the default lock timeout from the configuration.
     * @param label the name of the resource
     * @return the id of the lock, necessary to unlock
     */
    public String lock(String label) {
        return lock(label, Configuration.getLockTimeout());
    }

    /**
     * Locks a resource
     * @param label the name of the resource
     * @param lockTimeout the timeout of the lock, after which the lock is removed
     * @return the id of the lock, necessary to unlock
     */
    public String lock(String label, long lockTimeout) {
        // Blocks until the label is free, with waiters served in arrival order. Returns a new UUID
        // key, or null if interrupted while waiting. Each lock starts its own Timer, which
        // releases it after lockTimeout ms unless unlock comes first.
        Semaphore semaphore = getSemaphore(label);
        try {
            final String key = Utils.getUUID();
            semaphore.acquire();
            // Registered before the timer is scheduled, so a timeout that fires at once still
            // finds the semaphore.
            keySemaphoreMap.put(key, semaphore);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    unlock(key);
                }
            }, lockTimeout);
            keyTimerMap.put(key, timer);
            return key;
        } catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
        }

        return null;
    }

    private synchronized Semaphore getSemaphore(String label) {
        if (!lockMap.containsKey(label)) {
            Semaphore sem = new Semaphore(1, true);
            lockMap.put(label, sem);
        }
        Semaphore semaphore = lockMap.get(label);
        return semaphore;
    }

    /**
     * Unlocks a lock by key
     * @param key the key received during locking
     */
    public void unlock(String key) {
        // Unknown or already released keys are ignored. Release happens only while the permit is
        // taken, and remove lets just one of the timer and an explicit unlock release it.
        Semaphore held = keySemaphoreMap.get(key);
        if (held != null && held.availablePermits() == 0) {
            Semaphore semaphore = keySemaphoreMap.remove(key);
            if (semaphore != null) {
                semaphore.release();
            }
            Timer timer = keyTimerMap.remove(key);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Uses the configured lock timeout. The returned key is not kept, so only that timeout
     * releases the window lock.
     */
    public void acquireWindowLock(int timeout) {
        lock(WINDOW_LOCK);
    }
}
