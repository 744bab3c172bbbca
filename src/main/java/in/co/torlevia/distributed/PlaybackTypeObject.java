package in.co.torlevia.distributed;

/**
 * One prerequisite of a script: its mode, how many instances it needs, and the playback type that
 * provides them.
 */
public class PlaybackTypeObject {
	private String mode;
	private int requiredInstances;
	private PlaybackType playbackType;

	public PlaybackTypeObject(String mode, int requiredInstances, PlaybackType playbackType) {
		this.mode = mode;
		this.requiredInstances = requiredInstances;
		this.playbackType = playbackType;
	}

	public String getMode() {
		return mode;
	}

	public int getRequiredInstances() {
		return requiredInstances;
	}

	public PlaybackType getPlaybackType() {
		return playbackType;
	}
}
