/*
 * Lazily creates one shared playback type, whose capacity is one slot on Windows and zero
 * elsewhere; the capacity tracker is sized to match.
 */
package in.co.torlevia.distributed;

import net.sf.torlevia.util.Utils;

public class WindowsPlaybackType extends PlaybackType {

	private static WindowsPlaybackType instance;

	public static synchronized WindowsPlaybackType getInstance() {
		if (instance == null) {
			instance = new WindowsPlaybackType();
		}
		return instance;
	}

	public WindowsPlaybackType() {
		// The constructor calls the overridden getCapacity, so it gets the platform-dependent
		// count.
		capacity = getCapacity();
		capacity2 = capacity;
		capacityTracker = new CapacityTracker(capacity);
	}
	
	@Override
	public int getCapacity() {
		if (Utils.isWindows()) {
			return 1;
		} else 
			return 0;
	}
}
