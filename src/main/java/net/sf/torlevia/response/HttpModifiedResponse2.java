package net.sf.torlevia.response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * A copy of an HTML response with the page script injected: the browser scripts from htdocs/spr
 * (in one request, through /_s_/sprc/) and the session's configuration script, which is loaded
 * from the common domain so that it finds the session cookie set there. injectHeaders (markup from
 * the browser type, may be empty) goes in before the script tags. Everything is placed right after
 * the head tag, else after the html tag, else at the start of the page. Responses that are not
 * HTML stay as they are.
 */
public class HttpModifiedResponse2 extends HttpResponse {
	private static final Logger logger = Logger.getLogger(HttpModifiedResponse2.class.getName());
	private static final String SCRIPT_FILES = "concat.js,listen.js,actions.js,async.js,touch.js,sfl.js,language_pack.js,applet2.js";
	private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

	public HttpModifiedResponse2(HttpResponse response, boolean isSSL, String fileExtension, String injectHeaders) {
		super(response);
		if (!isHTML(fileExtension)) return;
		byte[] page = data();
		String encoding = getHeader("Content-Encoding");
		if ("gzip".equalsIgnoreCase(encoding)) {
			try {
				page = new GZIPInputStream(new ByteArrayInputStream(page)).readAllBytes();
				removeHeader("Content-Encoding");
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				return;
			}
		} else if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
			return;
		}
		// Latin-1 keeps one character per byte, so string positions are byte positions.
		String text = new String(page, StandardCharsets.ISO_8859_1);
		Matcher m = HEAD.matcher(text);
		int ix = 0;
		if (m.find()) {
			ix = m.end();
		} else if ((m = HTML.matcher(text)).find()) {
			ix = m.end();
		}
		String scripts = (injectHeaders == null ? "" : injectHeaders)
				+ "<script src=\"/_s_/sprc/" + SCRIPT_FILES + "\"></script>"
				+ "<script src=\"" + (isSSL ? "https://" : "http://") + Configuration.getCommonDomain()
				+ "/_s_/dyn/SessionState_config/sahiconfig.js\"></script>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(page, 0, ix);
		out.writeBytes(scripts.getBytes(charset()));
		out.write(page, ix, page.length - ix);
		setData(out.toByteArray());
	}

	private boolean isHTML(String fileExtension) {
		String contentType = getHeader("Content-Type");
		return contentType != null && contentType.toLowerCase().contains("text/html")
				&& !"js".equalsIgnoreCase(fileExtension) && !"css".equalsIgnoreCase(fileExtension);
	}
}
