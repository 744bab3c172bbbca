package net.sf.torlevia.command;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.util.URLParser;

/**
 * Files of the playback logs: /_s_/dyn/Log_viewLogs/images/a.png serves
 * <playback logs>/images/a.png.
 */
public class Log {
	public HttpResponse viewLogs(HttpRequest request) {
		return new HttpFileResponse(URLParser.logFileNamefromURI(request.uri()));
	}
}
