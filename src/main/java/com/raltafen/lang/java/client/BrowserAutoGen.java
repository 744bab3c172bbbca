/*
 * Builds script steps for a session on a remote server and sends each one either over HTTP or to
 * an in-process script runner. Accessor methods wrap an api name and their arguments in an
 * ElementStub through createElementStub. Action methods pass the stub and their arguments to run,
 * which writes each value as script text with quoted and hands the finished step to executeSahi.
 * executeSahi first checks translation mode, in which the step is only translated and stored.
 * Otherwise it adds the popup prefix, then sends the step to rhinoScriptRunner or through
 * execCommand to execCommandBytes, which posts form data with the session fields. Two constructors
 * call initDriver to start a browser before any step is sent, and popups share this object's
 * session, runner and step list.
 */
package com.raltafen.lang.java.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.rhino.RhinoScriptRunner;
import net.sf.torlevia.rhino.SahiToEnglishTranslator;
import net.sf.torlevia.util.Utils;

/**
 * Drives a browser session of the server at host:port (localhost:9999 unless given). Each action
 * is a step, the script text a .sah script would run, such as _setValue(_textbox("q"), "x"):
 * executeSahi posts it to /_s_/dyn/Driver_setStep with the session, and the answer, which comes
 * once the page has carried the step out, is the step's value. An error or a failed assertion
 * comes back as an ExecutionException.
 * <p>
 * With a script runner (the library called from a script that runs on the server), steps go to
 * that runner instead. In translation mode steps are not run but kept in English (getSteps). A
 * popup's steps start with _popup("name"). so that they go to that window.
 */
public class BrowserAutoGen {
	/**
	 * Any IOException has its stack trace logged here before it is rethrown as an
	 * ExecutionException, so the exception message carries only e.getMessage().
	 */
	private static final Logger logger = Logger.getLogger(BrowserAutoGen.class.getName());
	/**
	 * Host and port are defaults for the constructors that don't set them; execCommandBytes builds
	 * each request address from these two fields and the command name.
	 */
	protected String host = "localhost";
	protected int port = 9999;
	/**
	 * The session id is sent as both sahisid and modeSessionKey on every command that adds session
	 * fields, and popups reuse it so their steps reach the same session.
	 */
	protected String sessionId;
	/**
	 * When this is non-null, executeSahi hands steps to the runner and makes no HTTP request for
	 * them.
	 */
	protected RhinoScriptRunner rhinoScriptRunner;
	/**
	 * Its name is sent as the applicationType field of each command that adds session fields.
	 */
	private ApplicationType applicationType = ApplicationType.BROWSER;
	/**
	 * browserType and startURL are read only by initDriver, where a non-blank launcherCommand
	 * takes precedence over them.
	 */
	private String browserType;
	private String startURL;
	private String launcherCommand;
	/**
	 * This is set only on objects made by popup; executeSahi then puts _popup(name). in front of
	 * every step.
	 */
	private String popupName;
	/**
	 * Steps are added to the list only in translation mode, and popup hands this same list to the
	 * popups it makes, so their translated steps collect here too.
	 */
	private boolean translationMode;
	private List<String> steps = new ArrayList<String>();

	public BrowserAutoGen() {
		// This is a fresh generated id; the constructors that chain to this() start from it and
		// may replace it.
		sessionId = Utils.generateId();
	}

	/**
	 * The server and session of a URL of the server, such as
	 * http://host:9999/_s_/dyn/Driver_start?sahisid=id: its host, its port and, when it has one,
	 * its sahisid.
	 */
	public BrowserAutoGen(String accessorUrl) {
		this();
		// URI.create throws IllegalArgumentException on malformed text, so a bad URL fails here
		// before host or port change.
		URI uri = URI.create(accessorUrl);
		host = uri.getHost();
		// getPort gives -1 when the URL names no port, so the default 9999 stays; a URL that names
		// port 8080 gives 8080.
		if (uri.getPort() != -1) port = uri.getPort();
		// The raw query is parsed only when there is one; with no query, or no sahisid in it, id
		// is null.
		String id = uri.getRawQuery() == null ? null : Utils.parseQueryString(uri.getRawQuery()).get("sahisid");
		// A missing or blank sahisid keeps the generated id from this(), so a URL with sahisid=abc
		// gives session abc and one without sahisid gives a new session.
		if (!Utils.isBlankOrNull(id)) sessionId = id;
	}

	/** The session sessionId of the server at host:port, whose browser is already there. */
	public BrowserAutoGen(String host, String sessionId, int port) {
		// This constructor does not call this(), so no id is generated: the given sessionId is
		// used as it is, null included, and applicationType stays BROWSER.
		this.host = host;
		this.sessionId = sessionId;
		this.port = port;
	}

	/** As (host, sessionId, port), and runs launcherCommand on this machine to start the browser. */
	public BrowserAutoGen(String host, String sessionId, String applicationType, String launcherCommand, int port) {
		this(host, sessionId, port);
		this.applicationType = ApplicationType.getApplicationType(applicationType);
		this.launcherCommand = launcherCommand;
		// browserType is still null at this point, so initDriver can only run the launcher
		// command, and it does nothing when that command is blank.
		initDriver();
	}

	/** A new session on the server at host:9999, whose server launches a browser of browserType at startURL. */
	public BrowserAutoGen(String host, String browserType, String startURL) {
		this();
		this.host = host;
		this.browserType = browserType;
		this.startURL = startURL;
		// launcherCommand is null on this path, so initDriver asks the server to launch
		// browserType at startURL; a blank browserType starts nothing.
		initDriver();
	}

	/** The session of this name for an application of this type, such as ANDROID, on localhost:9999. */
	public BrowserAutoGen(String sessionName, ApplicationType applicationType) {
		// This constructor does not chain to this(), so the session name itself is the id, and
		// host and port keep their field defaults.
		this.sessionId = sessionName;
		this.applicationType = applicationType;
	}

	public BrowserAutoGen(String sessionName, ApplicationType applicationType, String host, int port) {
		this(sessionName, applicationType);
		this.host = host;
		this.port = port;
	}

	/** With isNewSession, a new session of a generated id instead of the one of this name. */
	public BrowserAutoGen(String sessionName, ApplicationType applicationType, boolean isNewSession) {
		// The id is chosen inside the argument because this(...) must be the first statement of
		// the constructor.
		this(isNewSession ? Utils.generateId() : sessionName, applicationType);
	}

	/** Steps go to this runner of the server (the script that calls the library) instead of over HTTP. */
	public BrowserAutoGen(ApplicationType applicationType, RhinoScriptRunner rhinoScriptRunner) {
		this();
		this.applicationType = applicationType;
		// initDriver is not called here, so no browser is started; with the runner set, later
		// steps skip HTTP.
		this.rhinoScriptRunner = rhinoScriptRunner;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setApplicationType(ApplicationType applicationType) {
		this.applicationType = applicationType;
	}

	/** In translation mode, steps are kept in English for getSteps and not run. */
	public void setTranslationMode(boolean translationMode) {
		// The mode takes effect from the next executeSahi call; steps that were already sent are
		// not recorded.
		this.translationMode = translationMode;
	}

	public String[] getSteps() {
		// A new array is returned each time, so callers cannot change the recorded list through
		// it.
		return steps.toArray(new String[0]);
	}

	/**
	 * Starts the browser of this session, if the driver was given one: runs the launcher command
	 * here, or has the server launch the browser type at the start URL.
	 */
	public void initDriver() throws ExecutionException {
		// A launcher command wins when both are set; with neither set, no process is started and
		// no request is sent.
		if (!Utils.isBlankOrNull(launcherCommand)) {
			try {
				// The command line is split into tokens by Utils.getCommandTokens and run as a
				// local process; the returned process is not kept.
				Utils.executeAndGetProcess(Utils.getCommandTokens(launcherCommand));
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
				// Only an IOException from starting the process is turned into an
				// ExecutionException, and its message names the command.
				throw new ExecutionException("Could not run " + launcherCommand + ": " + e.getMessage());
			}
		} else if (!Utils.isBlankOrNull(browserType)) {
			QueryStringBuilder qs = new QueryStringBuilder();
			qs.add("browserType", browserType);
			qs.add("startUrl", startURL);
			// This is posted as Driver_launchPreconfiguredBrowser with this session's fields
			// added; the answer text is not used.
			execCommand("launchPreconfiguredBrowser", qs);
		}
	}

	/**
	 * Runs the step in the session and gives its value. The page evaluates the step as script,
	 * so an expression is a step too.
	 */
	public JSON2Java executeSahi(String step) throws ExecutionException {
		// Translation mode is checked first, so no popup prefix is added and nothing is sent; the
		// caller gets a JSON2Java over null.
		if (translationMode) {
			steps.add(new SahiToEnglishTranslator().translate(step));
			return new JSON2Java(null);
		}
		// With popupName win, the step _click(_button("OK")) becomes
		// _popup("win")._click(_button("OK")). The prefix is added before the runner or HTTP
		// choice, so both paths get it.
		if (popupName != null) step = "_popup(" + quoted(popupName) + ")." + step;
		// The runner path renames functions with SahiScript.modifyFunctionNames before scheduling,
		// while the HTTP path sends the step text unchanged.
		if (rhinoScriptRunner != null) return new JSON2Java(rhinoScriptRunner.schedule(SahiScript.modifyFunctionNames(step), null));
		QueryStringBuilder qs = new QueryStringBuilder();
		qs.add("step", step);
		// The server's answer text becomes the value of the step.
		return new JSON2Java(execCommand("setStep", qs));
	}

	/** The value of the expression in the page. */
	public JSON2Java libEval(String expression) throws ExecutionException {
		// An expression takes the same path as an action step, so translation mode and the popup
		// prefix apply to it too.
		return executeSahi(expression);
	}

	public String fetch(String expression) throws ExecutionException {
		// The result is the value's text as JSON2Java.toString gives it.
		return libEval(expression).toString();
	}

	/** The answer of the server's Driver_command to qs, in this session, as text. */
	public String execCommand(String command, QueryStringBuilder qs) throws ExecutionException {
		// This always adds the session fields, and the answer bytes are decoded as UTF-8.
		return new String(execCommandBytes(command, qs, true), StandardCharsets.UTF_8);
	}

	/**
	 * Posts qs (and, with addSession, this session's sahisid, applicationType and modeSessionKey)
	 * to the server's /_s_/dyn/Driver_command and gives the answer. An answer with status 400 or
	 * more, or a server that cannot be reached, is an ExecutionException.
	 */
	public byte[] execCommandBytes(String command, QueryStringBuilder qs, boolean addSession) throws ExecutionException {
		// qs is serialized before the session fields are appended, so the command's own fields
		// come first in the body.
		String body = qs.toString();
		if (addSession) {
			QueryStringBuilder session = new QueryStringBuilder();
			session.add("sahisid", sessionId);
			session.add("applicationType", applicationType.getName());
			session.add("modeSessionKey", sessionId);
			// The & is added only when qs had content, which avoids a leading &. For example
			// step=x becomes step=x&sahisid=...&applicationType=...&modeSessionKey=..., and an
			// empty qs gives just the session part.
			body = body.isEmpty() ? session.toString() : body + "&" + session;
		}
		try {
			// Host, port and command are joined into a Driver_<command> path; URI.create throws
			// IllegalArgumentException, not IOException, when the resulting text is not a valid
			// URI.
			URL url = URI.create("http://" + host + ":" + port + "/_s_/dyn/Driver_" + command).toURL();
			// Proxy.NO_PROXY sends the request straight to host:port and ignores any proxy
			// settings of the JVM.
			HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod("POST");
			// This must be set before getOutputStream, which HttpURLConnection refuses on a
			// connection without output enabled.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The output stream is closed before getResponseCode, so the whole body has been
			// written when the answer is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			byte[] data;
			// Answers with status 400 or more are read from getErrorStream, because getInputStream
			// throws for those statuses.
			try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
				// getErrorStream can return null when there is no body; that becomes an empty
				// array, so the exception message can be empty.
				data = in == null ? new byte[0] : Utils.getBytes(in, -1);
			}
			// The server's error text becomes the exception message.
			if (status >= 400) throw new ExecutionException(new String(data, StandardCharsets.UTF_8));
			return data;
		} catch (IOException e) {
			logger.warning(Utils.getStackTraceString(e));
			// Connection and read failures end up here with host, port and command in the message,
			// and their trace was logged just before.
			throw new ExecutionException("No answer from " + host + ":" + port + " to " + command + ": " + e.getMessage());
		}
	}

	/**
	 * A value as script text: null, a number or a boolean as it is, a string JSON-quoted, an
	 * element as its accessor (not quoted), arrays and lists as arrays, a map as an object.
	 */
	public static String quoted(Object obj) {
		// The checks run in this order, and the element check comes before the generic cases so
		// that an element becomes its accessor text rather than a quoted string.
		if (obj == null) return "null";
		if (obj instanceof ElementStubBase) return obj.toString();
		// Numbers and booleans are written with toString, so 3 gives 3 and Boolean.TRUE gives
		// true.
		if (obj instanceof Number || obj instanceof Boolean) return obj.toString();
		// An int[] is not an Object[], so it needs its own branch; new int[]{1, 2} gives [1, 2].
		if (obj instanceof int[]) return Arrays.toString((int[]) obj);
		// Object arrays, including String[] and Integer[], are turned into a list and quoted item
		// by item.
		if (obj instanceof Object[]) return quoted(Arrays.asList((Object[]) obj));
		if (obj instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (Collection) obj) {
				// The builder holds only "[" before the first item, so a comma goes in front of
				// each later item only; a list of "x" and 2 gives ["x", 2].
				if (sb.length() > 1) sb.append(", ");
				// The recursion turns nested lists into nested arrays, as with the rows of
				// elements passed by verifyLayout.
				sb.append(quoted(item));
			}
			return sb.append("]").toString();
		}
		// Properties is a Map, so the capture options passed to the screenshot methods are written
		// through Utils.toJSON.
		if (obj instanceof Map) return Utils.toJSON((Map) obj);
		// Any other value, such as a String, is quoted from its toString.
		return Utils.quoted(obj.toString());
	}

	/** The step name(arg, ...), each argument quoted, run in the session. */
	private JSON2Java run(String name, Object... args) throws ExecutionException {
		// run("_setValue", stub, "2") builds _setValue(accessor text, "2"), and a call with no
		// arguments builds name().
		StringBuilder sb = new StringBuilder(name).append("(");
		for (int i = 0; i < args.length; i++) {
			if (i > 0) sb.append(", ");
			// A null argument, such as a missing element passed to takePageScreenShot, is written
			// as null, so the arguments after it keep their positions.
			sb.append(quoted(args[i]));
		}
		return executeSahi(sb.append(")").toString());
	}

	public ElementStub createElementStub(String apiName, BrowserAutoGen browser, Object[] args) {
		// Every accessor below builds its stub through this method, with this object as the
		// browser the stub belongs to.
		return new ElementStub(apiName, browser, args);
	}

	/**
	 * This session's browser, its steps going to the popup window of this name; in translation
	 * mode they join this browser's steps.
	 */
	public Browser popup(String popupName) {
		// The popup is built from this object's host, session id and port, so its commands go to
		// the same session.
		Browser popup = new Browser(host, sessionId, port);
		popup.setApplicationType(applicationType);
		// The runner is shared, so popup steps take the same path as this browser's steps.
		popup.rhinoScriptRunner = rhinoScriptRunner;
		popup.setTranslationMode(translationMode);
		((BrowserAutoGen) popup).steps = steps;
		((BrowserAutoGen) popup).popupName = popupName;
		return popup;
	}

	public void navigateTo(String url) throws ExecutionException {
		// The URL is sent as a quoted string argument of _navigateTo.
		run("_navigateTo", url);
	}

	public void selectWindow(String windowName) throws ExecutionException {
		run("_selectWindow", windowName);
	}

	public void focusWindow() throws ExecutionException {
		// With no arguments the step is _focusWindow().
		run("_focusWindow");
	}

	/** A window action such as "focus", or "resize" with the width and height. */
	public void windowAction(String action) throws ExecutionException {
		run("_windowAction", action);
	}

	public void windowAction(String action, int width, int height) throws ExecutionException {
		// Width and height go as numbers, giving a step such as _windowAction("resize", 800, 600).
		run("_windowAction", action, width, height);
	}

	public Boolean isFF() throws ExecutionException {
		// The step's value is read as a Boolean through toBoolean.
		return run("_isFF").toBoolean();
	}

	public String userAgent() throws ExecutionException {
		return run("_userAgent").toString();
	}

	/** A screenshot of the screen, written by the server to fileName. */
	public void takeScreenShot(String fileName) throws ExecutionException {
		run("_takeScreenShot", fileName);
	}

	public void takeScreenShot(String fileName, boolean isFullScreen, Properties captureOptions) throws ExecutionException {
		// captureOptions is a Map, so it goes into the step as a JSON object after the boolean.
		run("_takeScreenShot", fileName, isFullScreen, captureOptions);
	}

	/** A screenshot of the page, or of the element when one is given, written by the server to outputPath. */
	public void takePageScreenShot(ElementStub elementStub, String outputPath) throws ExecutionException {
		run("_takePageScreenShot", elementStub, outputPath);
	}

	public void takePageScreenShot(ElementStub elementStub, String outputPath, boolean isFullPage, Properties captureOptions) throws ExecutionException {
		run("_takePageScreenShot", elementStub, outputPath, isFullPage, captureOptions);
	}

	/** The attribute of every element that the accessor and identifier find, within the relations (script text, as ElementStub.getRelationsOnly gives them). */
	public List<String> collectAttributes(String apiName, String identifier, String attributeName, String relations) throws ExecutionException {
		// relations is appended directly after the quoted attribute name with no separator, so it
		// must be empty or begin with its own comma. The expression goes through libEval and takes
		// the same path as a step.
		String[] values = libEval("_collectAttributes(" + quoted(apiName) + ", " + quoted(identifier) + ", " + quoted(attributeName) + relations + ")").toStringArray();
		// A null array gives a new empty list; otherwise Arrays.asList gives a fixed-size list
		// backed by the returned array.
		return values == null ? new ArrayList<String>() : Arrays.asList(values);
	}

	/** Whether the rows of elements are laid out as given, allowing this many errors. */
	public Boolean verifyLayout(List<List<ElementStub>> listOfList, Integer errors) throws ExecutionException {
		// listOfList becomes nested arrays of accessor text and errors becomes a number, giving a
		// step such as _verifyLayout([[a, b], [c]], 0).
		return run("_verifyLayout", listOfList, errors).toBoolean();
	}

	// ---- accessors ----

	public ElementStub button(Object... params) {
		// The accessors differ only in the api name they give createElementStub, and their params
		// are passed on unchanged.
		return createElementStub("button", this, params);
	}

	public ElementStub checkbox(Object... params) {
		return createElementStub("checkbox", this, params);
	}

	public ElementStub textbox(Object... params) {
		return createElementStub("textbox", this, params);
	}

	public ElementStub image(Object... params) {
		return createElementStub("image", this, params);
	}

	public ElementStub radio(Object... params) {
		return createElementStub("radio", this, params);
	}

	public ElementStub label(Object... params) {
		return createElementStub("label", this, params);
	}

	// ---- actions on an element: each one the step _name(element, arg, ...) ----

	public void click(ElementStub elementStub, String options) {
		// options is a String, so it is quoted and reaches the step as a script string, not as an
		// object.
		run("_click", elementStub, options);
	}

	public void click(ElementStub elementStub) {
		// Without options the step holds only the element, as in _click(accessor text).
		run("_click", elementStub);
	}

	public void doubleClick(ElementStub elementStub, String options) {
		run("_doubleClick", elementStub, options);
	}

	public void doubleClick(ElementStub elementStub) {
		run("_doubleClick", elementStub);
	}

	public void rightClick(ElementStub elementStub, String options) {
		run("_rightClick", elementStub, options);
	}

	public void rightClick(ElementStub elementStub) {
		run("_rightClick", elementStub);
	}

	public void mouseDown(ElementStub elementStub, Boolean altKey, String button) {
		// altKey and button follow the element in that order, and the shorter overloads leave the
		// trailing arguments out of the step instead of passing null.
		run("_mouseDown", elementStub, altKey, button);
	}

	public void mouseDown(ElementStub elementStub, Boolean altKey) {
		run("_mouseDown", elementStub, altKey);
	}

	public void mouseDown(ElementStub elementStub) {
		run("_mouseDown", elementStub);
	}

	public void mouseUp(ElementStub elementStub, Boolean altKey, String button) {
		run("_mouseUp", elementStub, altKey, button);
	}

	public void mouseUp(ElementStub elementStub, Boolean altKey) {
		run("_mouseUp", elementStub, altKey);
	}

	public void mouseUp(ElementStub elementStub) {
		run("_mouseUp", elementStub);
	}

	public void mouseOver(ElementStub elementStub, String options) {
		run("_mouseOver", elementStub, options);
	}

	public void mouseOver(ElementStub elementStub) {
		run("_mouseOver", elementStub);
	}

	public void check(ElementStub elementStub) {
		run("_check", elementStub);
	}

	public void uncheck(ElementStub elementStub) {
		run("_uncheck", elementStub);
	}

	public void choose(ElementStub elementStub, String value, Boolean force) {
		// force comes after the value, so choose with a String and true gives _choose(element,
		// "v", true).
		run("_choose", elementStub, value, force);
	}

	public void choose(ElementStub elementStub, String value) {
		run("_choose", elementStub, value);
	}

	public void choose(ElementStub elementStub, Integer value, Boolean force) {
		run("_choose", elementStub, value, force);
	}

	public void choose(ElementStub elementStub, Integer value) {
		run("_choose", elementStub, value);
	}

	public void choose(ElementStub elementStub, String[] value, Boolean force) {
		// A String[] becomes one script array, so several options are chosen in a single step, as
		// in _choose(element, ["a", "b"]).
		run("_choose", elementStub, value, force);
	}

	public void choose(ElementStub elementStub, String[] value) {
		run("_choose", elementStub, value);
	}

	public void choose(ElementStub elementStub, Integer[] value, Boolean force) {
		// An Integer[] goes through the Object[] branch of quoted and gives an array of numbers.
		run("_choose", elementStub, value, force);
	}

	public void choose(ElementStub elementStub, Integer[] value) {
		run("_choose", elementStub, value);
	}

	public void dragDrop(ElementStub elementStub, ElementStub stub, String options) {
		// Both elements are written as accessor text, with the dragged element first.
		run("_dragDrop", elementStub, stub, options);
	}

	public void dragDrop(ElementStub elementStub, ElementStub stub) {
		run("_dragDrop", elementStub, stub);
	}

	public void dragDropXY(ElementStub elementStub, Integer x, Integer y, Boolean force) {
		// x and y are written as numbers after the element and before force.
		run("_dragDropXY", elementStub, x, y, force);
	}

	public void dragDropXY(ElementStub elementStub, Integer x, Integer y) {
		run("_dragDropXY", elementStub, x, y);
	}

	public void tap(ElementStub elementStub, Integer count) {
		run("_tap", elementStub, count);
	}

	public void tap(ElementStub elementStub) {
		run("_tap", elementStub);
	}

	public void touch(ElementStub elementStub, Integer count) {
		run("_touch", elementStub, count);
	}

	public void touch(ElementStub elementStub) {
		run("_touch", elementStub);
	}

	public void touchStart(ElementStub elementStub) {
		run("_touchStart", elementStub);
	}

	public void touchEnd(ElementStub elementStub) {
		run("_touchEnd", elementStub);
	}

	public void touchCancel(ElementStub elementStub) {
		run("_touchCancel", elementStub);
	}

	public void touchMove(ElementStub elementStub, Integer x, Integer y, Boolean force) {
		run("_touchMove", elementStub, x, y, force);
	}

	public void touchMove(ElementStub elementStub, Integer x, Integer y) {
		run("_touchMove", elementStub, x, y);
	}

	public void swipe(ElementStub elementStub, Integer x, Integer y, Boolean force) {
		run("_swipe", elementStub, x, y, force);
	}

	public void setValue(ElementStub elementStub, String value, Object force) {
		// force is an Object, so quoted decides how it is written: a Boolean appears bare and a
		// String is quoted.
		run("_setValue", elementStub, value, force);
	}

	public void setValue(ElementStub elementStub, String value) {
		run("_setValue", elementStub, value);
	}

	public void keyDown(ElementStub elementStub, String text, String options) {
		run("_keyDown", elementStub, text, options);
	}

	public void keyDown(ElementStub elementStub, String text) {
		run("_keyDown", elementStub, text);
	}

	public void keyDown(ElementStub elementStub, Integer charCode, String key) {
		// charCode is written as a number and key as a string; Java picks among these overloads by
		// the argument types.
		run("_keyDown", elementStub, charCode, key);
	}

	public void keyDown(ElementStub elementStub, Integer charCode) {
		run("_keyDown", elementStub, charCode);
	}

	public void keyDown(ElementStub elementStub, Integer charCode, Integer keyCode, String key) {
		run("_keyDown", elementStub, charCode, keyCode, key);
	}

	public void keyDown(ElementStub elementStub, Integer charCode, Integer keyCode) {
		run("_keyDown", elementStub, charCode, keyCode);
	}

	public void keyUp(ElementStub elementStub, String text, String options) {
		run("_keyUp", elementStub, text, options);
	}

	public void keyUp(ElementStub elementStub, String text) {
		run("_keyUp", elementStub, text);
	}

	public void keyUp(ElementStub elementStub, Integer charCode, String key) {
		run("_keyUp", elementStub, charCode, key);
	}

	public void keyUp(ElementStub elementStub, Integer charCode) {
		run("_keyUp", elementStub, charCode);
	}

	public void keyUp(ElementStub elementStub, Integer charCode, Integer keyCode, String key) {
		run("_keyUp", elementStub, charCode, keyCode, key);
	}

	public void keyUp(ElementStub elementStub, Integer charCode, Integer keyCode) {
		run("_keyUp", elementStub, charCode, keyCode);
	}

	public void keyPress(ElementStub elementStub, String text, String options) {
		run("_keyPress", elementStub, text, options);
	}

	public void keyPress(ElementStub elementStub, String text) {
		run("_keyPress", elementStub, text);
	}

	public void keyPress(ElementStub elementStub, Integer charCode, String key) {
		run("_keyPress", elementStub, charCode, key);
	}

	public void keyPress(ElementStub elementStub, Integer charCode) {
		run("_keyPress", elementStub, charCode);
	}

	public void keyPress(ElementStub elementStub, Integer[] charCode, String key) {
		// An Integer[] of char codes is written as a single array argument.
		run("_keyPress", elementStub, charCode, key);
	}

	public void keyPress(ElementStub elementStub, Integer[] charCode) {
		run("_keyPress", elementStub, charCode);
	}

	public void type(ElementStub elementStub, String text) {
		run("_type", elementStub, text);
	}

	public void setPassword(ElementStub elementStub, String text) {
		run("_setPassword", elementStub, text);
	}

	public void focus(ElementStub elementStub) {
		run("_focus", elementStub);
	}

	public void removeFocus(ElementStub elementStub) {
		run("_removeFocus", elementStub);
	}

	public void blur(ElementStub elementStub) {
		run("_blur", elementStub);
	}

	public void selectRange(ElementStub elementStub, Integer startIndex, Integer endIndex) {
		run("_selectRange", elementStub, startIndex, endIndex);
	}

	public void selectTextRange(ElementStub elementStub, String startText, String endText) {
		run("_selectTextRange", elementStub, startText, endText);
	}

	public void selectTextRange(ElementStub elementStub, String startText) {
		run("_selectTextRange", elementStub, startText);
	}

	public void clickNative(ElementStub elementStub, String propName, Boolean scrollIntoView, Boolean shift) {
		run("_clickNative", elementStub, propName, scrollIntoView, shift);
	}

	public void clickNative(ElementStub elementStub, String propName, Boolean scrollIntoView) {
		run("_clickNative", elementStub, propName, scrollIntoView);
	}

	public void clickNative(ElementStub elementStub, String propName) {
		run("_clickNative", elementStub, propName);
	}

	public void clickNative(ElementStub elementStub) {
		run("_clickNative", elementStub);
	}

	public void rightClickNative(ElementStub elementStub, String propName) {
		run("_rightClickNative", elementStub, propName);
	}

	public void rightClickNative(ElementStub elementStub) {
		run("_rightClickNative", elementStub);
	}

	public void doubleClickNative(ElementStub elementStub, String propName) {
		run("_doubleClickNative", elementStub, propName);
	}

	public void doubleClickNative(ElementStub elementStub) {
		run("_doubleClickNative", elementStub);
	}

	public void mouseOverNative(ElementStub elementStub, String propName) {
		run("_mouseOverNative", elementStub, propName);
	}

	public void mouseOverNative(ElementStub elementStub) {
		run("_mouseOverNative", elementStub);
	}

	public void dragDropNative(ElementStub elementStub, ElementStub stub) {
		run("_dragDropNative", elementStub, stub);
	}

	public void setFile(ElementStub elementStub, String fileinput, String value) {
		run("_setFile", elementStub, fileinput, value);
	}

	public void setFile(ElementStub elementStub, String fileinput) {
		run("_setFile", elementStub, fileinput);
	}

	public void setFile2(ElementStub elementStub, String fileinput, String value, Boolean force, Boolean validate) {
		run("_setFile2", elementStub, fileinput, value, force, validate);
	}

	public void setFile2(ElementStub elementStub, String fileinput, String value, Boolean force) {
		run("_setFile2", elementStub, fileinput, value, force);
	}

	public void setFile2(ElementStub elementStub, String fileinput, String value) {
		run("_setFile2", elementStub, fileinput, value);
	}

	public void setFile2(ElementStub elementStub, String fileinput) {
		run("_setFile2", elementStub, fileinput);
	}

	public void setFile2(ElementStub elementStub, String[] fileinput, String value, Boolean force, Boolean validate) {
		// A String[] of file inputs is written as a single array argument; each shorter overload
		// below drops one more trailing argument.
		run("_setFile2", elementStub, fileinput, value, force, validate);
	}

	public void setFile2(ElementStub elementStub, String[] fileinput, String value, Boolean force) {
		run("_setFile2", elementStub, fileinput, value, force);
	}

	public void setFile2(ElementStub elementStub, String[] fileinput, String value) {
		run("_setFile2", elementStub, fileinput, value);
	}

	public void setFile2(ElementStub elementStub, String[] fileinput) {
		run("_setFile2", elementStub, fileinput);
	}

	public Boolean scrollLeftMost(ElementStub elementStub, Integer delay) {
		// The step's value is read through toBoolean, and delay is written as a number after the
		// element.
		return run("_scrollLeftMost", elementStub, delay).toBoolean();
	}

	public Boolean scrollLeftMost(ElementStub elementStub) {
		return run("_scrollLeftMost", elementStub).toBoolean();
	}

	public Boolean scrollRightMost(ElementStub elementStub, Integer delay) {
		return run("_scrollRightMost", elementStub, delay).toBoolean();
	}

	public Boolean scrollRightMost(ElementStub elementStub) {
		return run("_scrollRightMost", elementStub).toBoolean();
	}

	public Boolean scrollTopMost(ElementStub elementStub, Integer delay) {
		return run("_scrollTopMost", elementStub, delay).toBoolean();
	}

	public Boolean scrollTopMost(ElementStub elementStub) {
		return run("_scrollTopMost", elementStub).toBoolean();
	}

	public Boolean scrollBottomMost(ElementStub elementStub, Integer delay) {
		return run("_scrollBottomMost", elementStub, delay).toBoolean();
	}

	public Boolean scrollBottomMost(ElementStub elementStub) {
		return run("_scrollBottomMost", elementStub).toBoolean();
	}

	public Boolean scrollLeft(ElementStub elementStub, Object elementAt, Integer delay) {
		// elementAt is an Object, so quoted writes it as accessor text, a number or a quoted
		// string, depending on its type.
		return run("_scrollLeft", elementStub, elementAt, delay).toBoolean();
	}

	public Boolean scrollLeft(ElementStub elementStub, Object elementAt) {
		return run("_scrollLeft", elementStub, elementAt).toBoolean();
	}

	public Boolean scrollLeft(ElementStub elementStub) {
		return run("_scrollLeft", elementStub).toBoolean();
	}

	public Boolean scrollRight(ElementStub elementStub, Object elementAt, Integer delay) {
		return run("_scrollRight", elementStub, elementAt, delay).toBoolean();
	}

	public Boolean scrollRight(ElementStub elementStub, Object elementAt) {
		return run("_scrollRight", elementStub, elementAt).toBoolean();
	}

	public Boolean scrollRight(ElementStub elementStub) {
		return run("_scrollRight", elementStub).toBoolean();
	}

	public Boolean scrollUp(ElementStub elementStub, Object elementAt, Integer delay) {
		return run("_scrollUp", elementStub, elementAt, delay).toBoolean();
	}

	public Boolean scrollUp(ElementStub elementStub, Object elementAt) {
		return run("_scrollUp", elementStub, elementAt).toBoolean();
	}

	public Boolean scrollUp(ElementStub elementStub) {
		return run("_scrollUp", elementStub).toBoolean();
	}

	public Boolean scrollDown(ElementStub elementStub, Object elementAt, Integer delay) {
		return run("_scrollDown", elementStub, elementAt, delay).toBoolean();
	}

	public Boolean scrollDown(ElementStub elementStub, Object elementAt) {
		return run("_scrollDown", elementStub, elementAt).toBoolean();
	}

	public Boolean scrollDown(ElementStub elementStub) {
		return run("_scrollDown", elementStub).toBoolean();
	}

	public void highlight(ElementStub elementStub) {
		run("_highlight", elementStub);
	}

	public void expand(ElementStub elementStub) {
		run("_expand", elementStub);
	}

	public void collapse(ElementStub elementStub) {
		run("_collapse", elementStub);
	}

	public String getValue(ElementStub elementStub) {
		// The step's value is returned as text through JSON2Java.toString.
		return run("_getValue", elementStub).toString();
	}

	public String getText(ElementStub elementStub) {
		return run("_getText", elementStub).toString();
	}

	public String[] getOptions(ElementStub elementStub, String type) {
		// The step's value is converted by toStringArray.
		return run("_getOptions", elementStub, type).toStringArray();
	}

	public String[] getOptions(ElementStub elementStub) {
		return run("_getOptions", elementStub).toStringArray();
	}

	public String[] getSelectedText(ElementStub elementStub) {
		return run("_getSelectedText", elementStub).toStringArray();
	}

	public String getAttribute(ElementStub elementStub, String attribute) {
		return run("_getAttribute", elementStub, attribute).toString();
	}

	public Boolean exists(ElementStub elementStub) {
		return run("_exists", elementStub).toBoolean();
	}

	public Boolean isVisible(ElementStub elementStub, Boolean checkOnScreen, Boolean checkFullyInView) {
		return run("_isVisible", elementStub, checkOnScreen, checkFullyInView).toBoolean();
	}

	public Boolean isVisible(ElementStub elementStub, Boolean checkOnScreen) {
		return run("_isVisible", elementStub, checkOnScreen).toBoolean();
	}

	public Boolean isVisible(ElementStub elementStub) {
		return run("_isVisible", elementStub).toBoolean();
	}

	public Boolean isChecked(ElementStub elementStub) {
		return run("_isChecked", elementStub).toBoolean();
	}

	public Boolean isEnabled(ElementStub elementStub) {
		return run("_isEnabled", elementStub).toBoolean();
	}

	public Boolean containsText(ElementStub elementStub, String text) {
		return run("_containsText", elementStub, text).toBoolean();
	}

	public Boolean containsHTML(ElementStub elementStub, String html) {
		return run("_containsHTML", elementStub, html).toBoolean();
	}

	public Boolean contains(ElementStub elementStub, ElementStub child) {
		return run("_contains", elementStub, child).toBoolean();
	}

	public String style(ElementStub elementStub, String stylePropertyExpr) {
		return run("_style", elementStub, stylePropertyExpr).toString();
	}

	public Integer[] position(ElementStub elementStub, Boolean frameRelative) {
		// The step's value is read as an Integer array by toIntegerArray.
		return run("_position", elementStub, frameRelative).toIntegerArray();
	}

	public Integer[] position(ElementStub elementStub) {
		return run("_position", elementStub).toIntegerArray();
	}

	public Integer[] positionNative(ElementStub elementStub) {
		return run("_positionNative", elementStub).toIntegerArray();
	}

	public void twoFingerTap(ElementStub elementStub) {
		run("_twoFingerTap", elementStub);
	}

	public void tapWithNumberOfTapsNumberOfTouches(ElementStub elementStub, Integer noOfTaps, Integer noOfTouches) {
		run("_tapWithNumberOfTapsNumberOfTouches", elementStub, noOfTaps, noOfTouches);
	}

	public void rotate(ElementStub elementStub, Object touches, Object options) {
		// touches and options are Objects, so quoted writes a Map as a JSON object and a list as
		// an array.
		run("_rotate", elementStub, touches, options);
	}

	public Boolean isSelected(ElementStub elementStub) {
		return run("_isSelected", elementStub).toBoolean();
	}

	public void dragNative(ElementStub elementStub) {
		run("_dragNative", elementStub);
	}

	public void dropNative(ElementStub elementStub) {
		run("_dropNative", elementStub);
	}

	public void longClick(ElementStub elementStub, Integer delay) {
		run("_longClick", elementStub, delay);
	}

	public void longClick(ElementStub elementStub) {
		run("_longClick", elementStub);
	}

	public void pinchOpen(ElementStub elementStub, Object scaleFactor, Integer delay) {
		run("_pinchOpen", elementStub, scaleFactor, delay);
	}

	public void pinchOpen(ElementStub elementStub, Object scaleFactor, Object location) {
		// Java picks the overload from the static type of the third argument: an Integer selects
		// the delay form and any other object selects this one. Both build the same step shape.
		run("_pinchOpen", elementStub, scaleFactor, location);
	}

	public void pinchClose(ElementStub elementStub, Object scaleFactor, Integer delay) {
		run("_pinchClose", elementStub, scaleFactor, delay);
	}

	public void pinchClose(ElementStub elementStub, Object scaleFactor, Object location) {
		run("_pinchClose", elementStub, scaleFactor, location);
	}

	public String rteText(ElementStub elementStub) {
		return run("_rteText", elementStub).toString();
	}

	public String rteHTML(ElementStub elementStub) {
		return run("_rteHTML", elementStub).toString();
	}

	public void rteWrite(ElementStub elementStub, String content) {
		// content is written as a quoted string argument.
		run("_rteWrite", elementStub, content);
	}

	public void setCell(ElementStub elementStub, String content) {
		run("_setCell", elementStub, content);
	}

	public void typeCell(ElementStub elementStub, String content) {
		run("_typeCell", elementStub, content);
	}

	public void drag(ElementStub elementStub) {
		run("_drag", elementStub);
	}

	public void drop(ElementStub elementStub) {
		// Like drag, this sends a step with the element as its only argument, so dragging and
		// dropping are two separate steps.
		run("_drop", elementStub);
	}
}
