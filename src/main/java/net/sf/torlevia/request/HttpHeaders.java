package net.sf.torlevia.request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.sf.torlevia.util.Utils;

/**
 * HTTP headers in the order they were added. A name may occur more than once; names are matched
 * without regard to case.
 */
public class HttpHeaders {
	private ArrayList<String[]> entries = new ArrayList<String[]>();

	public HttpHeaders() {
	}

	public HttpHeaders(HttpHeaders other) {
		for (String[] entry : other.entries) {
			entries.add(new String[] { entry[0], entry[1] });
		}
	}

	public void add(String name, String value) {
		entries.add(new String[] { name, value });
	}

	/**
	 * Replaces every value of the header with one value, kept at the place of the first one.
	 */
	public void set(String name, String value) {
		int ix = indexOf(name);
		if (ix == -1) {
			add(name, value);
			return;
		}
		remove(name);
		entries.add(ix, new String[] { name, value });
	}

	public void remove(String name) {
		for (Iterator<String[]> it = entries.iterator(); it.hasNext();) {
			if (it.next()[0].equalsIgnoreCase(name)) it.remove();
		}
	}

	public String get(String name) {
		int ix = indexOf(name);
		return ix == -1 ? null : entries.get(ix)[1];
	}

	public String getLast(String name) {
		String value = null;
		for (String[] entry : entries) {
			if (entry[0].equalsIgnoreCase(name)) value = entry[1];
		}
		return value;
	}

	/** Each header name once, in the order of first occurrence. */
	public Iterator<String> keysIterator() {
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		for (String[] entry : entries) {
			if (entries.get(indexOf(entry[0])) == entry) keys.add(entry[0]);
		}
		return keys.iterator();
	}

	/** All name/value pairs in order. */
	public ArrayList<String[]> entries() {
		return entries;
	}

	private int indexOf(String name) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i)[0].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/** The headers as HTTP header lines, each ending in CRLF. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String[] entry : entries) {
			sb.append(entry[0]).append(": ").append(entry[1]).append("\r\n");
		}
		return sb.toString();
	}

	/** The headers as a HAR name/value array. */
	public String toHAR() {
		StringBuilder sb = new StringBuilder("[");
		for (String[] entry : entries) {
			if (sb.length() > 1) sb.append(", ");
			sb.append("{\"name\": ").append(Utils.quoted(entry[0]));
			sb.append(", \"value\": ").append(Utils.quoted(entry[1])).append("}");
		}
		return sb.append("]").toString();
	}
}
