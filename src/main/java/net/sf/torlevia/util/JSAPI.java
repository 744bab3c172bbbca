package net.sf.torlevia.util;

/**
 * An API doc block rendered as a JavaScript stub for apis.js, so its argument list must be plain
 * parameter names: "$a, $b" rather than the documentation form "$a[, $b]".
 */
public class JSAPI extends API {

	public JSAPI(String s) {
		super(s);
	}

	@Override
	protected String getArgumentString(String argTemplate) {
		StringBuilder sb = new StringBuilder();
		for (Arg arg : args) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(arg.getName());
		}
		return sb.toString();
	}
}
