package in.co.torlevia.android;

import net.sf.torlevia.util.Utils;

/**
 * One Android device known to the server: configured in android_devices.xml (by name, or as an
 * AWS Device Farm pool), connected over adb, or connected through the Android app. Two entries
 * are equal when their device ids are.
 */
public class AndroidDeviceInfo {
	private String name;
	private String displayName;
	private String deviceId;
	private boolean isAWSDevice;
	private String devicePoolARN;
	private boolean connectedByADB;
	private boolean connected;

	public AndroidDeviceInfo(String name, String displayName, String deviceId, boolean isAWSDevice, String devicePoolARN) {
		this.name = name;
		this.displayName = displayName;
		this.deviceId = deviceId;
		this.isAWSDevice = isAWSDevice;
		this.devicePoolARN = devicePoolARN;
	}

	public AndroidDeviceInfo(String deviceId) {
		this(null, null, deviceId, false, "");
	}

	/**
	 * A device that connected through the Android app, named by the app.
	 */
	public AndroidDeviceInfo(String deviceId, String deviceName) {
		this(deviceName, deviceName, deviceId, false, "");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setConnectedByADB(boolean connectedByADB) {
		this.connectedByADB = connectedByADB;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Native apps can be driven on devices reached over adb and on AWS Device Farm devices; a
	 * device connected only through the app runs web playback.
	 */
	public boolean isNative() {
		return connectedByADB || isAWSDevice;
	}

	/**
	 * A token names a device by its id, or a group of devices by the name given in
	 * android_devices.xml.
	 */
	public boolean matches(String token) {
		return token.equals(deviceId) || token.equals(name);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AndroidDeviceInfo) && deviceId != null && deviceId.equals(((AndroidDeviceInfo) o).deviceId);
	}

	@Override
	public int hashCode() {
		return deviceId == null ? 0 : deviceId.hashCode();
	}

	public String toJSON() {
		return "{\"deviceId\":" + Utils.quote(deviceId) + ",\"name\":" + Utils.quote(name) + ",\"displayName\":" + Utils.quote(displayName)
				+ ",\"isAWSDevice\":" + isAWSDevice + ",\"devicePoolARN\":" + Utils.quote(devicePoolARN) + ",\"connectedByADB\":" + connectedByADB
				+ ",\"connected\":" + connected + ",\"isNative\":" + isNative() + "}";
	}
}
