package net.sf.torlevia.response;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import net.sf.torlevia.util.Utils;

/**
 * Serves a file, or 404 when there is none. With vars, the file is a template whose $name
 * placeholders are replaced by the properties (Utils.substitute). useFileCache reads the file
 * through the file cache of Utils (for files that do not change while the server runs, like the
 * htdocs); cacheable lets the browser cache the response (Last-Modified), otherwise it is sent with
 * no-cache headers.
 */
public class HttpFileResponse extends HttpResponse {

	public HttpFileResponse(String path) {
		this(path, null, false, false);
	}

	public HttpFileResponse(String path, Properties vars, boolean useFileCache, boolean cacheable) {
		File file = new File(path);
		if (!file.isFile()) {
			setStatus(404, "Not Found");
			setHeader("Content-Type", "text/html; charset=UTF-8");
			setData(("<html><body><h2>404 Not Found</h2>" + file.getName() + " was not found.</body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		setHeader("Content-Type", contentType == null ? "application/octet-stream" : contentType);
		byte[] bytes = useFileCache ? Utils.readCachedFile(path) : Utils.readFile(path);
		if (vars != null) {
			bytes = Utils.substitute(new String(bytes, StandardCharsets.UTF_8), vars).getBytes(StandardCharsets.UTF_8);
		}
		setData(bytes);
		if (cacheable) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			setHeader("Last-Modified", format.format(new Date(file.lastModified())));
		} else {
			addNoCacheHeaders();
		}
	}
}
