package in.co.torlevia.ios;

import net.sf.torlevia.util.Utils;

/**
 * One iOS device or simulator known to the server: attached to this machine (listed by Xcode's
 * tools), or connected through the iOS app.
 */
public class IOSDeviceProps {
	private String name;
	private String version;
	private String deviceId;
	private boolean isConnecetedToSystem;
	private boolean isConnectedByApp;
	private boolean isRealDevice;

	public IOSDeviceProps(String name, String version, String deviceId, boolean isConnecetedToSystem, boolean isConnectedByApp, boolean isRealDevice) {
		this.name = name;
		this.version = version;
		this.deviceId = deviceId;
		this.isConnecetedToSystem = isConnecetedToSystem;
		this.isConnectedByApp = isConnectedByApp;
		this.isRealDevice = isRealDevice;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public boolean isConnecetedToSystem() {
		return isConnecetedToSystem;
	}

	/**
	 * A token names a device by its id or by its name.
	 */
	public boolean matches(String token) {
		return token.equals(deviceId) || token.equals(name);
	}

	public String toJSON() {
		return "{\"deviceId\":" + Utils.quote(deviceId) + ",\"name\":" + Utils.quote(name) + ",\"version\":" + Utils.quote(version)
				+ ",\"isConnectedToSystem\":" + isConnecetedToSystem + ",\"isConnectedByApp\":" + isConnectedByApp + ",\"isRealDevice\":" + isRealDevice + "}";
	}
}
