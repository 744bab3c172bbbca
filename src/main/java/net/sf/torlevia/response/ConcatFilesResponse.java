package net.sf.torlevia.response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;

import net.sf.torlevia.util.Utils;

/**
 * The files joined into one body, each followed by a newline, as for /_s_/sprc/a.js,b.js. files
 * are the paths of the files; path is the requested path, whose extension gives the Content-Type.
 * Files that do not exist are left out.
 */
public class ConcatFilesResponse extends HttpResponse {

	public ConcatFilesResponse(String path, String[] files) {
		String contentType = URLConnection.guessContentTypeFromName(new File(path).getName());
		setHeader("Content-Type", contentType == null ? "application/octet-stream" : contentType);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String file : files) {
			if (!new File(file).isFile()) continue;
			out.writeBytes(Utils.readCachedFile(file));
			out.write('\n');
		}
		setData(out.toByteArray());
	}
}
