package net.sf.torlevia.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * The Android viewer of the controller (loaded by name by ControllerUI when mobile automation is
 * on).
 */
public class AndroidViewerUI {
	/**
	 * The packages installed on the device "deviceId" (else the session's device), from adb, as a
	 * sorted JSON array.
	 */
	public HttpResponse getInstalledPackagesInDevice(HttpRequest request) throws Exception {
		String deviceId = request.getParameter("deviceId");
		if (!Utils.isBlankOrNull(deviceId) && !deviceId.matches("[A-Za-z0-9._:][A-Za-z0-9._:-]*")) throw new IllegalArgumentException("Invalid deviceId");
		if (Utils.isBlankOrNull(deviceId)) deviceId = request.session().androidDeviceId();
		String output = Utils.executeCommand("adb " + (Utils.isBlankOrNull(deviceId) ? "" : "-s " + deviceId + " ") + "shell pm list packages");
		List<String> packages = new ArrayList<String>();
		for (String line : output.split("\r?\n")) {
			if (line.startsWith("package:")) packages.add(line.substring("package:".length()).trim());
		}
		Collections.sort(packages);
		return new NoCacheHttpResponse(Utils.toJSON(packages));
	}
}
