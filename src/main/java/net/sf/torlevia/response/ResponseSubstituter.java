package net.sf.torlevia.response;

import in.co.torlevia.coverage.CoverageInstrumentor;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Applies response substitution rules: those of userdata config/substitutions.xml, then those the
 * session added. The file holds
 * <pre>
 * &lt;substitutions&gt;
 *   &lt;substitution name="..." url="URL regexp" isRegExp="true|false"&gt;
 *     &lt;find&gt;...&lt;/find&gt;&lt;replace&gt;...&lt;/replace&gt;
 *   &lt;/substitution&gt;
 * &lt;/substitutions&gt;
 * </pre>
 */
public class ResponseSubstituter {
	private static final Logger logger = Logger.getLogger(ResponseSubstituter.class.getName());
	private static ArrayList<SubstitutionRule> rules = loadRules();

	public static void reloadRules() {
		rules = loadRules();
	}

	private static ArrayList<SubstitutionRule> loadRules() {
		ArrayList<SubstitutionRule> list = new ArrayList<SubstitutionRule>();
		File file = new File(Configuration.getAbsoluteUserPath("config/substitutions.xml"));
		if (!file.exists()) return list;
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("substitution");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				list.add(new SubstitutionRule(el.getAttribute("name"), Pattern.compile(el.getAttribute("url")),
						"true".equals(el.getAttribute("isRegExp")), text(el, "find"), text(el, "replace")));
			}
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return list;
	}

	private static String text(Element el, String tag) {
		NodeList nodes = el.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	/** Applies to the response body every rule whose URL pattern matches the request's URL. */
	public static void substitute(HttpRequest request, HttpResponse response) {
		ArrayList<SubstitutionRule> all = new ArrayList<SubstitutionRule>(rules);
		all.addAll(request.session().getSubstitutionRules());
		String content = null;
		String original = null;
		for (SubstitutionRule rule : all) {
			if (!rule.matches(request.url())) continue;
			if (content == null) content = original = response.dataAsString();
			content = rule.apply(content);
		}
		if (content != null && !content.equals(original)) response.setData(content.getBytes(response.charset()));
	}

	/**
	 * With JS code coverage on for the session, a script that the page loads is served
	 * instrumented: each of its blocks first counts its visit with _sahi.instrument.
	 */
	public static void instrumentScript(HttpRequest request, HttpResponse response) {
		String contentType = response.getHeader("Content-Type");
		boolean isScript = "js".equalsIgnoreCase(request.fileExtension()) || (contentType != null && contentType.toLowerCase().contains("javascript"));
		String encoding = response.getHeader("Content-Encoding");
		boolean isPlain = encoding == null || "identity".equalsIgnoreCase(encoding.trim());
		if (isScript && isPlain && response.status() == 200 && request.session().isJSCodeCoverageEnabled()) {
			response.setData(CoverageInstrumentor.instrument(request.url(), response.dataAsString()).getBytes(response.charset()));
		}
	}
}
