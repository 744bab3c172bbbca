package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.command.Command;
import net.sf.torlevia.config.Configuration;

/**
 * Maps the server's own URIs to commands and files. A path is taken after "/_s_/" (or after the
 * leading "/" when there is none), without its query string, and URL-decoded.
 */
public class URLParser {

	/**
	 * "/_s_/dyn/pro/DBReports_scriptReport?id=1" with prefix "/dyn/pro/" gives
	 * "DBReports_scriptReport". The command ends at "/" or "?"; null when there is none.
	 */
	public static String getCommandFromUri(String uri, String prefix) {
		int index = uri.indexOf(prefix);
		if (index == -1) return null;
		String command = uri.substring(index + prefix.length()).split("[/?]", 2)[0];
		return command.isEmpty() ? null : command;
	}

	/**
	 * A file under htdocs: "/_s_/spr/a.js" gives "<htdocs>/spr/a.js".
	 */
	public static String fileNamefromURI(String uri) {
		return Utils.concatPaths(Configuration.getHtdocsRoot(), relativePath(uri));
	}

	/**
	 * As fileNamefromURI(uri), with the folder alias ("sprc", "sprm") read as "spr"; an empty
	 * alias changes nothing.
	 */
	public static String fileNamefromURI(String uri, String alias) {
		String path = relativePath(uri);
		if (!alias.isEmpty() && path.startsWith(alias + "/")) {
			path = "spr" + path.substring(alias.length());
		}
		return Utils.concatPaths(Configuration.getHtdocsRoot(), path);
	}

	/**
	 * A file under the user data folder: "/_s_/extrajs/a.js" gives "<userdata>/extrajs/a.js".
	 */
	public static String userfileNamefromURI(String uri) {
		return Utils.concatPaths(Configuration.getUserDataDir(), relativePath(uri));
	}

	/**
	 * The file system path that follows the marker: "/_s_/root/home/u/a.sah" with "/root" gives
	 * "/home/u/a.sah".
	 */
	public static String customScriptFileNamefromURI(String uri, String marker) {
		return Utils.decode(stripQuery(uri.substring(uri.indexOf(marker) + marker.length())));
	}

	/**
	 * A file under the playback logs: "/_s_/dyn/Log_viewLogs/images/a.png" gives
	 * "<playback logs>/images/a.png".
	 */
	public static String logFileNamefromURI(String uri) {
		String marker = Command.LOG_VIEW + "/";
		String path = Utils.decode(stripQuery(uri.substring(uri.indexOf(marker) + marker.length())));
		return Utils.concatPaths(Configuration.getPlayBackLogsRoot(), path);
	}

	/**
	 * "<dir>/a.js,b.js,ext/c.js" gives "<dir>/a.js", "<dir>/b.js" and "<dir>/ext/c.js": every name
	 * is relative to the folder of the first one. Blank names are skipped.
	 */
	public static String[] getAllFilesFromCommaSeparatedFiles(String filePath) {
		int comma = filePath.indexOf(',');
		String first = comma == -1 ? filePath : filePath.substring(0, comma);
		String dir = filePath.substring(0, Math.max(first.lastIndexOf('/'), first.lastIndexOf('\\')) + 1);
		List<String> files = new ArrayList<String>();
		for (String name : filePath.substring(dir.length()).split(",")) {
			if (!name.trim().isEmpty()) files.add(dir + name.trim());
		}
		return files.toArray(new String[0]);
	}

	private static String relativePath(String uri) {
		String path = stripQuery(uri);
		int index = path.indexOf("/_s_/");
		path = index == -1 ? path.substring(path.startsWith("/") ? 1 : 0) : path.substring(index + 5);
		return Utils.decode(path);
	}

	private static String stripQuery(String uri) {
		int index = uri.indexOf('?');
		return index == -1 ? uri : uri.substring(0, index);
	}
}
