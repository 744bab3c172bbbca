package com.raltafen.lang.java.client;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.json.JsonParser;

/**
 * The value of a step as the server answers it. The page sends a plain value as its text ("abc",
 * "true", "12"), an object or array as JSON, and nothing for null, undefined or an element, so an
 * empty answer is a null value.
 */
public class JSON2Java {
	private final String value;

	public JSON2Java(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/** True only for the text "true". */
	public Boolean toBoolean() {
		return Boolean.valueOf("true".equals(value));
	}

	/** The number, rounded down to an int; null when there is no value. */
	public Integer toInteger() {
		if (Utils.isBlankOrNull(value)) return null;
		return Integer.valueOf((int) Double.parseDouble(value.trim()));
	}

	/** The items of a JSON array as text; a single value gives an array of one. */
	public String[] toStringArray() {
		Object[] items = toArray();
		if (items == null) return null;
		String[] strings = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			strings[i] = items[i] == null ? null : items[i].toString();
		}
		return strings;
	}

	/** The numbers of a JSON array, such as a position [left, top]. */
	public Integer[] toIntegerArray() {
		Object[] items = toArray();
		if (items == null) return null;
		Integer[] ints = new Integer[items.length];
		for (int i = 0; i < items.length; i++) {
			ints[i] = items[i] == null ? null : Integer.valueOf(((Number) items[i]).intValue());
		}
		return ints;
	}

	private Object[] toArray() {
		if (Utils.isBlankOrNull(value)) return null;
		if (!value.trim().startsWith("[")) return new Object[] { value };
		Context cx = Context.enter();
		try {
			return ((NativeArray) new JsonParser(cx, cx.initStandardObjects()).parseValue(value)).toArray();
		} catch (JsonParser.ParseException e) {
			throw new ExecutionException("Not a JSON array: " + value);
		} finally {
			Context.exit();
		}
	}
}
