package in.co.torlevia.distributed;

import net.sf.torlevia.util.Utils;

/**
 * SAP GUI playback, shared by all scripts on this node. The SAP GUI runs on Windows only, one
 * session at a time; on other systems the capacity is 0.
 */
public class SAP_PlaybackType extends PlaybackType {

	private static SAP_PlaybackType instance;

	public static synchronized SAP_PlaybackType getInstance() {
		if (instance == null) {
			instance = new SAP_PlaybackType();
		}
		return instance;
	}

	private SAP_PlaybackType() {
		capacity = Utils.isWindows() ? 1 : 0;
		capacity2 = capacity;
		capacityTracker = new CapacityTracker(capacity);
	}
}
