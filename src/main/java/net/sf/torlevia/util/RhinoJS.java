package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import net.sf.torlevia.playback.ApplicationType;

/**
 * Runs JavaScript and parses JSON with Rhino on the server, each call in its own Context and
 * scope. Interpreted mode, so large generated scripts run without class generation.
 */
public class RhinoJS {
	private static final Logger logger = Logger.getLogger(RhinoJS.class.getName());

	/**
	 * Returns the value of the script's last statement as a string.
	 */
	public String execute(String js) {
		return execute(js, false);
	}

	/**
	 * With safe, the script gets no access to Java (no Packages, java or JavaAdapter): for script
	 * text that a request brings.
	 */
	public String execute(String js, boolean safe) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = safe ? cx.initSafeStandardObjects() : cx.initStandardObjects();
			return Context.toString(cx.evaluateString(scope, js, "RhinoJS", 1, null));
		} finally {
			Context.exit();
		}
	}

	/**
	 * Objects come back as NativeObject (a Map), arrays as NativeArray (a List), whole numbers as
	 * Integer. Malformed input is logged and gives null.
	 */
	public static Object parseJSON(String json) {
		Context cx = Context.enter();
		try {
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			cx.setOptimizationLevel(-1);
			return new JsonParser(cx, cx.initStandardObjects()).parseValue(json);
		} catch (JsonParser.ParseException e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Reads an accessor metadata file: a JSON array with one object per accessor. Every
	 * application type uses the same format; the caller fills in the defaults per type.
	 */
	public List<MetadataObject> loadMetadata(String json, ApplicationType appType) {
		List<MetadataObject> metadata = new ArrayList<MetadataObject>();
		Object parsed = parseJSON(json);
		if (parsed == null) {
			return metadata;
		}
		for (Object entry : (List<?>) parsed) {
			metadata.add(new MetadataObject((Map<?, ?>) entry));
		}
		return metadata;
	}
}
