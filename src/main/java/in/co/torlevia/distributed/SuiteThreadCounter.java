package in.co.torlevia.distributed;

/**
 * Counts free threads for one suite; a thread count that does not parse to an int means no limit.
 */
public class SuiteThreadCounter {

	private String suiteId;
	private boolean unlimited;
	private int freeThreads;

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
	 */
	public synchronized void acquire() {
		if (!unlimited)
			freeThreads--;
	}

	public synchronized void release() {
		if (!unlimited)
			freeThreads++;
	}

	public synchronized boolean available() {
		return unlimited ? true : freeThreads > 0;
	}
}
