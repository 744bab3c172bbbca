/*
 * Serves the cache manager page and its actions, all working on the entries held by
 * RemoteRequestProcessor.CacheUtils. execute turns each entry's url, expiry, size and frequency
 * into a list and passes it, with the entry count, as the data and entries properties of the
 * htdocs/spr/cacheui.html response. The purge and sanitize handlers act only when the do parameter
 * is "1"; otherwise they just reply.
 */
package net.sf.torlevia.command;

import java.util.Properties;

import net.sf.torlevia.RemoteRequestProcessor;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpFileResponse;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;

public class CacheManagerUI {

	/*
	 * Return html page
	 */

	public HttpResponse execute(HttpRequest request) {
		Properties props = new Properties();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (RemoteRequestProcessor.CacheEntry entry : RemoteRequestProcessor.CacheUtils.entries()) {
			// Whole megabytes decide the unit. For example, 3,145,728 bytes shows as 3.0 MB, while
			// 1,048,575 bytes stays in KB as 1023.9990234375 KB.
			boolean isMB = entry.content.length / (1024 * 1024) > 0;
			sb.append("{ \"url\": \"" + entry.url + "\", \"expiry\": \"" + entry.expiry + "\", \"contentsize\": \"" + entry.content.length / (isMB ? 1024d * 1024d : 1024d) + (isMB ? " MB" : " KB") + "\", \"frequency\": \"" + entry.frequency + "\" }, ");
		}
		sb.append("]");
		props.setProperty("data", sb.toString());
		props.setProperty("entries", "" + RemoteRequestProcessor.CacheUtils.entries().size());
		return new HttpFileResponse(net.sf.torlevia.config.Configuration.getHtdocsRoot() + "/spr/cacheui.html", props, false, false);
	}

	public HttpResponse purgeAll(HttpRequest request) {
		// prev is counted before any purge, so the reply holds both sizes. Without do=1, now
		// equals prev.
		int prevEntries = RemoteRequestProcessor.CacheUtils.entries().size();
		if ("1".equals(request.getParameter("do"))) {
			RemoteRequestProcessor.CacheUtils.purgeCache();
		}
		return new SimpleHttpResponse("{ \"status\": \"done\", \"now\": " + RemoteRequestProcessor.CacheUtils.entries().size() + ", \"prev\": " + prevEntries + " }");
	}

	public HttpResponse sanitize(HttpRequest request) {
		if ("1".equals(request.getParameter("do"))) {
			RemoteRequestProcessor.CacheUtils.sanitizeCache();
		}
		return new SimpleHttpResponse("done");
	}

	public HttpResponse purgeUrlEntries(HttpRequest request) {
		if ("1".equals(request.getParameter("do"))) {
			// pattern is handed to purgeCache as received.
			RemoteRequestProcessor.CacheUtils.purgeCache(request.getParameter("pattern"));
		}
		return new SimpleHttpResponse("done");
	}
	
	
}
