package net.sf.torlevia.util;

import java.util.List;
import java.util.Map;

/**
 * One accessor entry of an accessor metadata file, such as
 * {"name": "_textbox", "tag": "INPUT", "type": "text", "action": "_setValue", "value": "value",
 * "attributes": ["name", "id", "index"], "sinceVersion": ["3.5", "4.0"]}.
 * Missing keys read as null, missing lists as empty arrays.
 */
public class MetadataObject {
	private String name, type, action, tag, value;
	private String[] attributes, sinceVersion;

	public MetadataObject(Map<?, ?> entry) {
		name = getString(entry.get("name"));
		type = getString(entry.get("type"));
		action = getString(entry.get("action"));
		tag = getString(entry.get("tag"));
		value = getString(entry.get("value"));
		attributes = getStrings(entry.get("attributes"));
		sinceVersion = getStrings(entry.get("sinceVersion"));
	}

	private static String getString(Object o) {
		return o == null ? null : o.toString();
	}

	private static String[] getStrings(Object o) {
		if (!(o instanceof List)) {
			return new String[0];
		}
		List<?> list = (List<?>) o;
		String[] strings = new String[list.size()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = getString(list.get(i));
		}
		return strings;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAction() {
		return action;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public String[] getSinceVerion() {
		return sinceVersion;
	}
}
