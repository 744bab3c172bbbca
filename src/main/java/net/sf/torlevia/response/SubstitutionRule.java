package net.sf.torlevia.response;

import java.util.regex.Pattern;

/**
 * Replaces text in the responses of the URLs that urlPattern matches: find is a regular
 * expression when isRegExp is set, else literal text.
 */
public class SubstitutionRule {
	private String name;
	private Pattern urlPattern;
	private boolean isRegExp;
	private String find;
	private String replace;

	public SubstitutionRule(String name, Pattern urlPattern, boolean isRegExp, String find, String replace) {
		this.name = name;
		this.urlPattern = urlPattern;
		this.isRegExp = isRegExp;
		this.find = find;
		this.replace = replace;
	}

	public String getName() {
		return name;
	}

	public boolean matches(String url) {
		return urlPattern.matcher(url).matches();
	}

	public String apply(String content) {
		return isRegExp ? content.replaceAll(find, replace) : content.replace(find, replace);
	}
}
