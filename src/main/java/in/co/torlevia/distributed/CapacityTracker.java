package in.co.torlevia.distributed;

import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Tracks numbered slots, where true means free. Every read and write of the slots in release,
 * releaseAll and findAvailable happens while holding the one-permit fair semaphore, so waiting
 * threads get in arrival order.
 */
public class CapacityTracker {
	private static final Logger logger = Logger.getLogger(CapacityTracker.class.getCanonicalName());
    private volatile boolean [] freeOnes;
    private Semaphore freeOnesLock = new Semaphore(1, true);

    /**
     * All slots start free. A capacity of 0 makes every acquire return -1.
     */
    public CapacityTracker(int capacity) {
        this.freeOnes = new boolean[capacity];
        for (int i = 0; i < capacity; i++) {
            freeOnes[i] = true;
        }
    }

	public void release(int index) {
        boolean interrupted = false;
        try {
        	this.freeOnesLock.acquire();
		} catch (InterruptedException e) {
            // If interrupted while waiting for the lock, the wait is finished uninterruptibly so the
            // slot is still freed, and the interruption is logged and restored.
            logger.warning(Utils.getStackTraceString(e));
            interrupted = true;
            this.freeOnesLock.acquireUninterruptibly();
		}
        try {
            if (index < this.freeOnes.length) {
                this.freeOnes[index] = true;     // If same index is released twice even then it does not matter
            }
        } finally {
            this.freeOnesLock.release();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isAvailable() {
    	// Passes markUsed false, so this only looks. The slot it sees can be taken by another
    	// thread before acquire runs, and the zero-index restriction is not applied here.
    	int findAvailable = findAvailable(false, false);
    	logger.info("findAvailable = " + findAvailable);
        return   findAvailable != -1;
    }

    public int acquire() {
        return acquire(false);
    }
    
    /**
     * 
     * @param shouldRestrictZeroThreadOnwards 
     * used in configuring suiteLevel/Global : AutoThread
     * if true then only 0 index is allocatable to current Suite
     * @return the acquired index, or -1 if none is available
     */
    public int acquire(boolean shouldRestrictZeroThreadOnwards) {
        return findAvailable(true, shouldRestrictZeroThreadOnwards);
    }

	public void releaseAll() {
        try {
        	this.freeOnesLock.acquire();
	        for (int i = 0; i < freeOnes.length; i++) {
	            freeOnes[i] = true;
	        }
	        this.freeOnesLock.release();
		} catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
		}
    }

    /**
     * 
     * @param markUsed : should mark the backing array
     * @param shouldRestrictZeroThreadOnwards : true if suiteLevel AutoThread is enabled
     * @return -1 if no Available
     */
    private int findAvailable(boolean markUsed, boolean shouldRestrictZeroThreadOnwards) {
        int index = -1;
        boolean [] arr = freeOnes;	//To be free from volatile reads
        
        try{
        	freeOnesLock.acquire();
        	arr = freeOnes;
	        for (int i = 0; i < arr.length; i++) {
	            if (arr[i]) {
	                if (markUsed){
	                	// With the restriction, only index 0 can be taken. If it is busy, the loop
	                	// runs to the end and -1 is returned.
	                	if(shouldRestrictZeroThreadOnwards && i != 0){
	                		continue;
	                	}
	                    freeOnes[i] = false;
	                }
	                index = i;
	                break;
	            }
	        }
	        freeOnesLock.release();
        }catch (InterruptedException e) {
            logger.warning(Utils.getStackTraceString(e));
		}
        
        // Also -1 when interrupted before the lock was obtained.
        return index;
    }

	/**
	 * States below the new capacity are kept, new slots start free, and shrinking drops the higher
	 * indices. Example: [T,F,T] grown to 5 gives [T,F,T,T,T].
	 */
	public void updateCapacity(int capacity) {
		freeOnesLock.acquireUninterruptibly();
		try {
			boolean [] freeOnesTmp = new boolean[capacity];		//Make a local copy of all the original elements of freeOnes
			for(int i = 0; i < freeOnesTmp.length; i++){
				if(i < freeOnes.length){
					freeOnesTmp[i] = freeOnes[i];
				}else{
					freeOnesTmp[i] = true;
				}
			}
			freeOnes = freeOnesTmp;
		} finally {
			freeOnesLock.release();
		}
	}
	
	
}
