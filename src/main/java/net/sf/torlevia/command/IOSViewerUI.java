package net.sf.torlevia.command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * The iOS viewer of the controller (loaded by name by ControllerUI when mobile automation is on).
 */
public class IOSViewerUI {
	/** The apps used before, one a line in config/ios_apps_history.txt, as a JSON array. */
	public HttpResponse getAppsHistory(HttpRequest request) {
		File file = new File(Configuration.getAbsoluteUserPath("config/ios_apps_history.txt"));
		List<String> apps = new ArrayList<String>();
		if (file.exists()) {
			for (String line : Utils.readFileAsString(file).split("\r?\n")) {
				if (!line.trim().isEmpty()) apps.add(line.trim());
			}
		}
		return new NoCacheHttpResponse(Utils.toJSON(apps));
	}
}
