/*
 * Sends DevTools Protocol commands over short-lived WebSocket connections and waits for the reply
 * carrying the same id. Window lookups clear the windows list, then switch target discovery on and
 * off so the browser reports its targets; the message handler keeps page targets as CDPWindow
 * objects, which getMatchingWindowTarget then searches.
 */
package net.sf.torlevia.cdp;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;
import net.sf.torlevia.ws.WSClientEndpoint;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

public class CDPExecutor {
	/**
	 * Commands embed this value when built and executeWSCommand registers it before incrementing,
	 * so the id in the JSON equals the key in openCDPs.
	 */
	private int id = 0;
	private int port;
	private String webSocketUrl;
	private Map<Integer, CDPCommonAttributes> openCDPs = new HashMap<>();
	private ArrayList<CDPWindow> windows = new ArrayList<>();
	private String wsDomain = "127.0.0.1:";

	public CDPExecutor(String webSocketUrl) {
		this.webSocketUrl = webSocketUrl;
		// wsDomain must match the URL before getPort runs, because getPort cuts the port out from
		// right after wsDomain up to /devtools/.
		if(webSocketUrl != null && webSocketUrl.startsWith("ws://localhost:")){
			wsDomain = "localhost:";
		}
		port = getPort(webSocketUrl);
	}

	/**
	 * Returns the raw JSON reply to Page.captureScreenshot after activating the matched window on
	 * its page endpoint, or null when no window matches windowContext.
	 */
	public String takePageScreenshot(String windowContext) {
		String winTarget = getWindowTarget(windowContext);
		if (winTarget != null) {			
			String endPoint = "ws://" + wsDomain + getPort() + "/devtools/page/" + winTarget;
			String command = "{\"id\": " + id + ", \"method\": \"Target.activateTarget\", \"params\": {\"targetId\": " + Utils.quoted(winTarget) + "}}";
			executeWSCommand(endPoint, command);

			command = "{\"id\": " + id + ", \"method\": \"Page.captureScreenshot\"}";
			String result = executeWSCommand(endPoint, command);
			
			return result;
		}
		return null;
	}

	private String getWindowTarget(String windowContext) {
		windows.clear();
		String command = "{\"id\": " + id + ", \"method\": \"Target.setDiscoverTargets\", \"params\": {\"discover\": true}}";
		executeWSCommand(webSocketUrl, command);
		command = "{\"id\": " + id + ", \"method\": \"Target.setDiscoverTargets\", \"params\": {\"discover\": false}}";
		executeWSCommand(webSocketUrl, command);
		String winTarget = getMatchingWindowTarget(windowContext);
		return winTarget;
	}

	/**
	 * Picks the window chosen for a null context and has that page evaluate
	 * _sahi.setDevToolsEndPointToSession with its own page endpoint; does nothing when none is
	 * found.
	 */
	public void setDevToolsEndPointToSession() {
		String winTarget = getWindowTarget(null);
		if (winTarget != null) {
			String endPoint = "ws://" + wsDomain + getPort() + "/devtools/page/" + winTarget;
			String command = "{\"id\": " + id + ", \"method\": \"Runtime.evaluate\", \"params\": {\"expression\": \"_sahi.setDevToolsEndPointToSession('" + endPoint + "')\"}}";
			executeWSCommand(endPoint, command);
		}		
	}

	/**
	 * A null context selects the first window whose canAccessOpener is false; otherwise the first
	 * whose title or URL matches windowContext by Utils.areSame with false, in discovery order.
	 */
	private String getMatchingWindowTarget(String windowContext) {
		for(int i = 0; i < windows.size(); i++) {
			CDPWindow win = windows.get(i);
			boolean b;
			if (windowContext == null && !win.isCanAccessOpener()) {
				return win.getTargetId();
			}
			b = Utils.areSame(win.getTitle(), windowContext, false) || Utils.areSame(win.getUrl(), windowContext, false);
			if (b) return win.getTargetId();
		}
		return null;
	}

	private int getPort(String webSocketUrl) {
		String port = webSocketUrl.substring(webSocketUrl.indexOf(wsDomain) + wsDomain.length(), webSocketUrl.indexOf("/devtools/"));
		return Integer.parseInt(port);
	}

	public int getPort() {
		return port;
	}


	public String executeWSCommand(String webSocketUrl, String command) {
		try {
			WSClientEndpoint clientEndPoint = new WSClientEndpoint(new URI(webSocketUrl));
			clientEndPoint.addMessageHandler(new WSClientEndpoint.MessageHandler() {
				@Override
				public void handleMessage(String message) {
					Context cx = Context.enter();
					try {
					cx.setOptimizationLevel(-1);
					Scriptable scope = cx.initStandardObjects();
					// Only page targets are kept; the list is shared with getWindowTarget, which
					// clears it before each discovery.
					if (message.contains("Target.targetCreated")) {
						Object targetCreated = getJsonProperty(cx, scope, message, "method");
						if (targetCreated != null) {
							CDPWindow window = new CDPWindow(message);
							if("page".equals(window.getType()))
								windows.add(window);
						}
					} else {
						Object returnValue = getJsonProperty(cx, scope, message, "id");
						// A reply fills its entry only while that id is still open, so a later
						// reply with the same id leaves the stored result alone.
						if (returnValue != null && (message.contains("\"id\"") || message.contains("'id'"))) {
							int id = (Integer) Context.jsToJava(returnValue, Integer.class);
							if (openCDPs.containsKey(id) && openCDPs.get(id).isOpen()) {
								CDPCommonAttributes openCDP = openCDPs.get(id);
								openCDP.setResult(message);
								openCDP.setOpen(false);
							}
						}
					}
					} finally {
						Context.exit();
					}
				}
			});
			CDPCommonAttributes attrObj = new CDPCommonAttributes(id);
			openCDPs.put(id, attrObj);
			id++;
			clientEndPoint.sendMessage(command);
			// Polls once a second for up to 90 seconds; on timeout the connection is closed and an
			// empty string returned, as for a malformed URL.
			for (int i = 0; i < 90; i++) {
				if (!attrObj.isOpen()) {
					clientEndPoint.close();
					return attrObj.getResult();
				}
				Utils.sleep(1000);
			}
			clientEndPoint.close();
			return "";
		} catch (URISyntaxException e) {
			System.err.println("URISyntaxException exception: " + e.getMessage());
		}
		return "";
	}

	/**
	 * Parses json with Rhino's JsonParser and walks path one property at a time; a non-object on
	 * the way or a missing property yields Undefined.instance, and a parse error becomes an
	 * EvaluatorException.
	 */
	private static Object getJsonProperty(Context cx, Scriptable scope, String json, String... path) {
		Object value;
		try {
			value = new JsonParser(cx, scope).parseValue(json);
		} catch (JsonParser.ParseException e) {
			throw new EvaluatorException(e.getMessage());
		}
		for (String name : path) {
			if (!(value instanceof Scriptable)) {
				return Undefined.instance;
			}
			value = ScriptableObject.getProperty((Scriptable) value, name);
			if (value == Scriptable.NOT_FOUND) {
				value = Undefined.instance;
			}
		}
		return value;
	}

}
