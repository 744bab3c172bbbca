package in.co.torlevia.distributed;

import java.util.BitSet;

/**
 * Counts free threads for one suite; a thread count that does not parse to an int means no limit.
 */
public class SuiteThreadCounter {

	private String suiteId;
	private boolean unlimited;
	private int freeThreads;
	private BitSet takenThreadNos = new BitSet();

	public SuiteThreadCounter(String suiteId, String freeThreads) {
		this.suiteId = suiteId;
		try {
			this.freeThreads = Integer.parseInt(freeThreads);
		} catch (Exception e) {
			unlimited = true;
		}
	}

	public String getSuiteId() {
		return suiteId;
	}

	/**
	 * No lower bound: acquiring without checking available() can drive the count below zero.
	 * Returns the lowest thread number of this suite not in use, such as 0, 1, 2 for three
	 * running scripts.
	 */
	public synchronized int acquire() {
		if (!unlimited)
			freeThreads--;
		int threadNo = takenThreadNos.nextClearBit(0);
		takenThreadNos.set(threadNo);
		return threadNo;
	}

	/**
	 * For callers that kept no thread number: gives back the highest one in use.
	 */
	public synchronized void release() {
		release(takenThreadNos.length() - 1);
	}

	/**
	 * -1 means no thread was acquired, so nothing is given back.
	 */
	public synchronized void release(int threadNo) {
		if (threadNo < 0)
			return;
		takenThreadNos.clear(threadNo);
		if (!unlimited)
			freeThreads++;
	}

	public synchronized boolean available() {
		return unlimited ? true : freeThreads > 0;
	}
}
