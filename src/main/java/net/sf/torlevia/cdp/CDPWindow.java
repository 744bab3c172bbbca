/*
 * Holds one browser target from a Target.targetCreated message, reading type, targetId, url, title
 * and canAccessOpener from params.targetInfo in the constructor. Each field parses the whole
 * message again inside its own Rhino context, entered and exited around every read.
 */
package net.sf.torlevia.cdp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

public class CDPWindow {
	private String targetId, type, url;
	private boolean canAccessOpener;
	private String title;
	CDPWindow(String json) {
		type = evalJson(json, "type");
		targetId = evalJson(json, "targetId");
		url = evalJson(json, "url");
		title = evalJson(json, "title");
		canAccessOpener = evalBooleanJson(json, "canAccessOpener");
	}
	public String getType() {
		return type;
	}
	private String evalJson(String json, String prop) {
		Object returnValue = getEvaledObj(json, prop);
		String val = (String) Context.jsToJava(returnValue, String.class);
		return val;
	}
	/**
	 * Walks params, targetInfo, then prop; a non-object on the way or a missing key gives
	 * Undefined.instance, and unparseable JSON becomes an EvaluatorException.
	 */
	private Object getEvaledObj(String json, String prop) {
		Context cx = Context.enter();
		try {
		// Interpreted mode, level -1, is set before initStandardObjects builds the scope in which
		// the parser creates its objects.
		cx.setOptimizationLevel(-1);
		Scriptable scope = cx.initStandardObjects();
		Object returnValue;
		try {
			returnValue = new JsonParser(cx, scope).parseValue(json);
		} catch (JsonParser.ParseException e) {
			throw new EvaluatorException(e.getMessage());
		}
		for (String name : new String[] {"params", "targetInfo", prop}) {
			if (!(returnValue instanceof Scriptable)) {
				return Undefined.instance;
			}
			returnValue = ScriptableObject.getProperty((Scriptable) returnValue, name);
			if (returnValue == Scriptable.NOT_FOUND) {
				returnValue = Undefined.instance;
			}
		}
		return returnValue;		
		} finally {
			Context.exit();
		}
	}
	private boolean evalBooleanJson(String json, String prop) {
		Object returnValue = getEvaledObj(json, prop);
		Boolean val = (Boolean) Context.jsToJava(returnValue, Boolean.class);
		return val;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public boolean isCanAccessOpener() {
		return canAccessOpener;
	}
	public String getTargetId() {
		return targetId;
	}
}
