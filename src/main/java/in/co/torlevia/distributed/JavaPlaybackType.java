package in.co.torlevia.distributed;

/**
 * Java and Java applet playback, shared by all scripts on this node: one Java application is
 * driven at a time.
 */
public class JavaPlaybackType extends PlaybackType {

	private static JavaPlaybackType instance;

	public static synchronized JavaPlaybackType getInstance() {
		if (instance == null) {
			instance = new JavaPlaybackType();
		}
		return instance;
	}

	private JavaPlaybackType() {
		capacity = 1;
		capacity2 = capacity;
		capacityTracker = new CapacityTracker(capacity);
	}
}
