package in.co.torlevia.rest.mime;

import java.net.URLConnection;

/**
 * MIME types of files, by the extension of their name, from the JDK's table.
 */
public class MimeTable {

	/** The type, or null when the extension is not in the table. */
	public static String getMimeTypeByFileName(String fileName) {
		return URLConnection.getFileNameMap().getContentTypeFor(fileName);
	}
}
