package com.raltafen.lang.java.client;

import net.sf.torlevia.util.Utils;

/**
 * The parameters of a command sent to the server, written as a form body: URL-encoded key=value
 * pairs joined by "&amp;", in the order they were added. A null value is sent empty.
 */
public class QueryStringBuilder {
	private final StringBuilder sb = new StringBuilder();

	public void add(String key, String value) {
		if (sb.length() > 0) sb.append("&");
		sb.append(Utils.encode(key)).append("=").append(Utils.encode(value));
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
