package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values keyed by patterns. A text finds the first key, in the order added, that it matches as
 * Utils.areSame matches it (case-sensitive).
 */
public class RegExpMap<T> {
	private final LinkedHashMap<String, T> map = new LinkedHashMap<String, T>();

	public void put(String key, T value) {
		map.put(key, value);
	}

	public T get(String text) {
		return get(text, true);
	}

	/**
	 * Without persist, the matched entry is removed, so it is used once.
	 */
	public T get(String text, boolean isPersist) {
		String key = findKey(text);
		if (key == null) return null;
		return isPersist ? map.get(key) : map.remove(key);
	}

	public boolean isMatch(String text) {
		return findKey(text) != null;
	}

	public void clear() {
		map.clear();
	}

	public List<T> values() {
		return new ArrayList<T>(map.values());
	}

	/**
	 * The entries as a JSON object.
	 */
	public String toJSON() {
		return Utils.toJSON(map);
	}

	/**
	 * One "key = value" line per entry.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, T> entry : map.entrySet()) {
			sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
		}
		return sb.toString();
	}

	private String findKey(String text) {
		for (String key : map.keySet()) {
			if (Utils.areSame(text, key, false)) return key;
		}
		return null;
	}
}
