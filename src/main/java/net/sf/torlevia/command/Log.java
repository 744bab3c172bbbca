/*
 * Serves a playback log file named by the request URI, but only when its canonical path lies
 * inside the playback logs folder.
 */
package net.sf.torlevia.command;

import java.io.File;
import java.io.IOException;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.URLParser;

/**
 * Files of the playback logs: /_s_/dyn/Log_viewLogs/images/a.png serves
 * <playback logs>/images/a.png.
 */
public class Log {
	public HttpResponse viewLogs(HttpRequest request) throws IOException {
		String path = URLParser.logFileNamefromURI(request.uri());
		// Only files under the playback logs folder
		if (!new File(path).getCanonicalPath().startsWith(new File(Configuration.getPlayBackLogsRoot()).getCanonicalPath() + File.separator)) {
			// Canonical paths resolve ".." and links, and the trailing separator keeps out both a
			// sibling such as "logs2" and the root folder itself; such a request gets an empty
			// body.
			return new SimpleHttpResponse("");
		}
		return new HttpFileResponse(path);
	}
}
