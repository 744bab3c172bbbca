package in.co.torlevia.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode for the SAP GUI agent. Sessions are kept per mode session key as in Mode; the keys are
 * handed to the agent in the session's status.
 */
public class SAPMode extends Mode {

	public SAPMode(String modeType) {
		super(modeType);
	}

	/**
	 * A copy of the keys remembered at this moment.
	 */
	public List<String> getModeSessionKeys() {
		return new ArrayList<String>(modeSessions.keySet());
	}
}
