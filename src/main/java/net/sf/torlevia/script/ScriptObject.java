/*
 * Holds one scripted step as a set of mostly string fields that can be filled from JSON text or
 * from a Rhino NativeObject, set through the constructors and setters, and written back out as
 * JSON. JSON text goes through parseJSON inside a Rhino Context. setVariables then copies each
 * known key into its field and turns top-level JavaScript arrays in value and shortHand into
 * Object arrays. toJson reads the declared fields by reflection, so its keys are the field names,
 * the same keys setVariables reads.
 */
package net.sf.torlevia.script;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class ScriptObject {
	private String event = null;
	private String type = null;
	/**
	 * shortHand and value are Object-typed because they may hold a single Rhino value or, after
	 * setVariables, an Object array.
	 */
	private Object shortHand = null;
	private Object value = null;
	private String arKey = null;
	private String arValue = null;

	private String relationStr = null;
	private String anchorStr = null;
	private String eventType = null;
	private String keyCode = null;

	private String popup = null;
	private String domain = null;
	private String webContext = null;

	public ScriptObject() {
	}

	public ScriptObject(final String event, final String type,
			final Object shortHand, final Object value, final String arKey,
			final String arValue, final String relationStr,
			final String anchorStr, final String eventType,
			final String keyCode, final boolean isPopupDomainPrefixes,
			final String popup, final String domain, final String webContext) {
		this.event = event;
		this.type = type;
		this.shortHand = shortHand;
		this.value = value;
		this.arKey = arKey;
		this.arValue = arValue;
		this.relationStr = relationStr;
		this.anchorStr = anchorStr;
		this.eventType = eventType;
		this.keyCode = keyCode;

		this.popup = popup;
		this.domain = domain;
		this.webContext = webContext;

	}

	/**
	 * The parsed result is cast to NativeObject, so the text must be a JSON object at its top
	 * level.
	 */
	public ScriptObject(final String json) {
		setVariables((NativeObject) parseJSON(json));
	}

	public ScriptObject(final NativeObject jsonNO) {
		setVariables(jsonNO);
	}

	/**
	 * A field is set only when its key maps to a non-null value, so keys absent from the JSON
	 * leave the field as it was. String fields are converted with toString, while shortHand and
	 * value keep the Rhino objects.
	 */
	private void setVariables(final NativeObject jsonNO) {
		if (jsonNO.get("event") != null)
			this.event = jsonNO.get("event").toString();
		if (jsonNO.get("type") != null)
			this.type = jsonNO.get("type").toString();
		if (jsonNO.get("shortHand") != null)
			this.shortHand = jsonNO.get("shortHand");
		if (jsonNO.get("value") != null)
			this.value = jsonNO.get("value");

		if (jsonNO.get("arKey") != null)
			this.arKey = jsonNO.get("arKey").toString();
		if (jsonNO.get("arValue") != null)
			this.arValue = jsonNO.get("arValue").toString();
		if (jsonNO.get("relationStr") != null)
			this.relationStr = jsonNO.get("relationStr").toString();
		if (jsonNO.get("anchorStr") != null)
			this.anchorStr = jsonNO.get("anchorStr").toString();
		if (jsonNO.get("eventType") != null)
			this.eventType = jsonNO.get("eventType").toString();
		if (jsonNO.get("keyCode") != null)
			this.keyCode = jsonNO.get("keyCode").toString();
		if (jsonNO.get("popup") != null)
			this.popup = jsonNO.get("popup").toString();
		if (jsonNO.get("domain") != null)
			this.domain = jsonNO.get("domain").toString();
		if (jsonNO.get("webContext") != null)
			this.webContext = jsonNO.get("webContext").toString();

		// This runs after every key is read, so value holds the raw parsed object. Each index id
		// fills its own slot, so ["a","b"] becomes an array {"a","b"}. Only the top level is
		// converted; nested arrays stay NativeArray.
		if (value instanceof NativeArray) {
			final NativeArray nArray = (NativeArray) value;
			final Object[] array = new Object[(int) nArray.getLength()];
			for (final Object o : nArray.getIds()) {
				final int id = (Integer) o;
				final Object obj = nArray.get(id, null);
				array[id] = obj;
			}
			this.value = array;
		}
		if (shortHand instanceof NativeArray) {
			final NativeArray nArray = (NativeArray) shortHand;
			final Object[] array = new Object[(int) nArray.getLength()];
			for (final Object o : nArray.getIds()) {
				final int id = (Integer) o;
				final Object obj = nArray.get(id, null);
				array[id] = obj;
			}
			this.shortHand = array;
		}
	}

	public void setEvent(final String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public void setShortHand(final Object shortHand) {
		this.shortHand = shortHand;
	}

	public Object getShortHand() {
		return shortHand;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setValue(final Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setRelationStr(final String relationStr) {
		this.relationStr = relationStr;
	}

	public String getRelationStr() {
		return relationStr;
	}

	public void setAnchorString(final String anchorStr) {
		this.anchorStr = anchorStr;
	}

	public String getAnchorString() {
		return anchorStr;
	}

	public void setEventType(final String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public void setKeyCode(final String keyCode) {
		this.keyCode = keyCode;
	}

	public String getKeyCode() {
		return keyCode;
	}

	public String getPopup() {
		return popup;
	}

	public void setPopup(final String popup) {
		this.popup = popup;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public String getWebContext() {
		return webContext;
	}

	public void setWebContext(final String webContext) {
		this.webContext = webContext;
	}

	public String getArKey() {
		return arKey;
	}

	public void setArKey(final String arKey) {
		this.arKey = arKey;
	}

	public String getArValue() {
		return arValue;
	}

	public void setArValue(final String arValue) {
		this.arValue = arValue;
	}

	/**
	 * Joins the non-blank popup, domain and webContext values, in that order, each escaped and
	 * tagged. For example, popup "win" and webContext "app" with a blank domain give
	 * "popup:win__SAHIDELIMITER__webcontext:app". The delimiter goes only between parts, and the
	 * result is "" when all three are blank.
	 */
	public String getPrefix() {
		final StringBuilder prefix = new StringBuilder();
		if (!Utils.isBlankOrNull(popup))
			prefix.append("popup:"
					+ Utils.escapeDoubleQuotesAndBackSlashes(this.popup));
		if (!Utils.isBlankOrNull(domain)) {
			if (prefix.length() > 0)
				prefix.append("__SAHIDELIMITER__");
			prefix.append("domain:"
					+ Utils.escapeDoubleQuotesAndBackSlashes(this.domain));
		}
		if (!Utils.isBlankOrNull(webContext)) {
			if (prefix.length() > 0)
				prefix.append("__SAHIDELIMITER__");
			prefix.append("webcontext:"
					+ Utils.escapeDoubleQuotesAndBackSlashes(this.webContext));
		}
		return prefix.toString();
	}

	/**
	 * Only event, type, shortHand and value are checked, so arKey, keyCode and the other fields do
	 * not affect the result.
	 */
	public boolean isEventOnly() {
		if (event != null && type == null && shortHand == null
				&& value == null)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		return "ScriptObject [event=" + event + ", type=" + type
				+ ", shortHand=" + shortHand + ", value=" + value
				+ ", relationStr=" + relationStr + ", anchorStr=" + anchorStr
				+ ", eventType=" + eventType + ", keyCode=" + keyCode
				+ ", popup=" + popup + ", domain=" + domain + ", webContext="
				+ webContext + "]";
	}

	/**
	 * Fields that are null or whose toString is empty are left out, and so is any field named
	 * sahiLanguage. A non-array value is passed through Utils.quote.
	 */
	public String toJson() {
		boolean isFirst = true;
		final StringBuilder sb = new StringBuilder();
		sb.append("{");
		// getDeclaredFields does not guarantee declaration order, so the key order in the output
		// may vary.
		final Field[] fields = getClass().getDeclaredFields();
		for (final Field field : fields) {
			try {
				final Object val = field.get(this);
				if (field.getName().equals("sahiLanguage") || val == null
						|| val.toString().equals(""))
					continue;
				if (!isFirst) {
					sb.append(",");
				}
				sb.append(Utils.quote(field.getName()));
				sb.append(":");
				// Array elements that are Strings are quoted and the others are written with
				// String.valueOf. List.toString joins them, so {"a", 1} is written as ["a", 1]
				// with its string element quoted.
				if (val instanceof Object[]) {
					final List<Object> list = new ArrayList<Object>();
					final Object valueArr[] = (Object[]) val;
					for (final Object object : valueArr) {
						if (object instanceof String) {
							list.add(Utils.quoted(object.toString()));
						} else
							list.add(String.valueOf(object));
					}
					sb.append(list.toString());
				} else
					sb.append(Utils.quote(val.toString()));
			} catch (final Exception e) {
				e.printStackTrace();
			}
			isFirst = false;
		}
		sb.append("}");
		return sb.toString();
	}

	private Object parseJSON(final String json) {
		final Context cx = Context.enter();
		// Java primitives come back unwrapped, and level -1 runs Rhino in interpreted mode.
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		cx.setOptimizationLevel(-1);
		final ScriptableObject scope = cx.initStandardObjects();
		final JsonParser jp = new JsonParser(cx, scope);
		try {
			final Object result = jp.parseValue(json);
			return result;
		} catch (final JsonParser.ParseException e) {
			System.out.println(json);
			e.printStackTrace();
		} finally {
			// Every Context.enter on a thread must be matched by an exit, so the exit sits in
			// finally.
			Context.exit();
		}
		// Reached only after a parse error, which is printed together with the input text.
		return null;
	}
}
