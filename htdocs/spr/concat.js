/*
 * The page side of playback and recording. The server injects this file (through /_s_/sprc/) and
 * sahiconfig.js (SessionState_config) into every HTML page; sahiconfig.js calls _sahi.setConfig
 * with the page's session id. Once the page has loaded, its top window polls SessionState_getState
 * for the session's state and, while a script plays, the next step for this window: script text
 * that calls this object, such as _sahi._click(_sahi._link("Login")). The page marks the step in
 * progress, runs it and reports it done (Player_markStepDone) as a success, a failure (a failed
 * assertion) or an error; an error is tried again while Player_markRetry allows it. While the
 * session records, the user's clicks and changed values go to Recorder_record as steps.
 * CTRL-ALT-double-click opens the session's controller (ControllerUI). While it is open, the
 * user's steps, and the accessor of an element pointed at with CTRL held, go to the controller
 * (ControllerUI_setMessageToController), and the page runs the controller's messages (msgFromC).
 * Frames define _sahi but take no steps and record nothing.
 */
(function () {
	if (window._sahi) return;
	var _sahi = window._sahi = {};
	var isTop = window.top === window;
	var sessionId = null;
	var interval = 100;
	var loaded = false;
	var started = false;
	var pingerId = new Date().getTime();
	var info = {};
	var busy = false;
	var leaving = false;
	var recording = false;
	var controllerOpen = false;
	var listening = false;
	var retries = {};
	var waits = {};
	var windowUUID = null;

	// ---- the server ----

	function encode(params) {
		var parts = [];
		for (var key in params) {
			if (params.hasOwnProperty(key) && params[key] != null) {
				parts.push(encodeURIComponent(key) + "=" + encodeURIComponent(params[key]));
			}
		}
		return parts.join("&");
	}

	/** Runs /_s_/dyn/command. With a callback it does not wait; without one it returns the answer. */
	function send(command, params, callback) {
		params.sahisid = sessionId;
		var xhr = new XMLHttpRequest();
		xhr.open("POST", "/_s_/dyn/" + command, !!callback);
		xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		if (callback) {
			xhr.onreadystatechange = function () {
				if (xhr.readyState === 4) callback(xhr.status === 200 ? xhr.responseText : null, xhr);
			};
		}
		try {
			xhr.send(encode(params));
		} catch (e) {
			return null;
		}
		return callback ? null : xhr.responseText;
	}

	/** Called by sahiconfig.js. */
	_sahi.setConfig = function (config) {
		sessionId = config.sessionId;
		setSessionCookie();
		if (config.timeBetweenSteps > 0) interval = config.timeBetweenSteps;
		start();
	};

	/** The page's own later requests (its fetches, the pages it opens) carry the session too, as the sahisid cookie of its site. */
	function setSessionCookie() {
		document.cookie = "sahisid=" + sessionId + "; path=/";
	}

	function start() {
		if (!isTop || started || !loaded || sessionId == null) return;
		started = true;
		poll();
	}

	window.addEventListener("load", function () {
		loaded = true;
		start();
	});
	// A page that navigates away takes no more steps; one that stays (a download, a cancelled
	// navigation) takes them again after a while.
	window.addEventListener("beforeunload", function () {
		leaving = true;
		setTimeout(function () { leaving = false; }, 5000);
	});

	/**
	 * The window's id in the session, kept across its pages in sessionStorage. A window opened
	 * by another starts with a copy of its opener's sessionStorage, so it makes an id of its own.
	 */
	function getWindowUUID() {
		if (windowUUID) return windowUUID;
		try {
			windowUUID = sessionStorage.getItem("sahiWindowUUID");
			if (windowUUID && window.opener && window.opener._sahi && window.opener._sahi._windowUUID() === windowUUID) windowUUID = null;
		} catch (e) {}
		if (!windowUUID) {
			windowUUID = new Date().getTime() + "_" + Math.floor(Math.random() * 1e9);
			try {
				sessionStorage.setItem("sahiWindowUUID", windowUUID);
			} catch (e) {}
		}
		return windowUUID;
	}
	_sahi._windowUUID = getWindowUUID;

	/** The window as the session's window list knows it; a popup is named by its name or title. */
	function popupName() {
		return window.opener ? (window.name || document.title || location.href) : "";
	}

	function windowInfo() {
		return {applicationType: "BROWSER", derivedName: popupName(), windowName: window.name, windowTitle: document.title,
			windowURL: location.href, domain: "", wasOpened: window.opener ? "1" : "0", appName: "", pingerId: pingerId,
			windowNameUUID: getWindowUUID(), isIFrame: "0"};
	}

	function poll() {
		send("SessionState_getState", windowInfo(), function (text) {
			if (text === "KILL") {
				window.close();
				return;
			}
			if (text) {
				try {
					onState(JSON.parse(text));
				} catch (e) {
					if (window.console) console.log("_sahi: " + e);
				}
			}
			// An idle window pings twice a second, so it counts as open (ControllerUI_getSessions: active in the last second).
			setTimeout(poll, info.isPlaying || busy ? interval : 500);
		});
	}

	function onState(state) {
		info = state;
		if (state.browserJSDelta) {
			try {
				(0, eval)(state.browserJSDelta);
			} catch (e) {
				if (window.console) console.log("_sahi: " + e);
			}
		}
		recording = !!state.isRecording;
		controllerOpen = !!state.isControllerOpen;
		if ((recording || controllerOpen) !== listening) setListening(!listening);
		if (state.msgFromC) onControllerMessage(state.msgFromC);
		if (state.stepInfo && !busy && !leaving) {
			busy = true;
			send("Player_markStepInProgress", {stepId: state.stepInfo.stepId});
			runStep(state.stepInfo);
		}
	}

	// ---- steps ----

	var evalStep = new Function("_sahi", "__step", "return eval(__step);");

	function AssertionFailure(message) {
		this.message = message;
	}

	/** The step is logged as this type, such as "info" or "failure", instead of success. */
	function Logged(type, failureMsg) {
		this.type = type;
		this.failureMsg = failureMsg;
	}

	/** _log(message, type): a line of the report, of the type given ("info" when none). */
	_sahi._log = function (message, type) {
		return new Logged(type || "info");
	};
	_sahi._logExceptionAsFailure = function (e) {
		return new Logged("failure", e && e.message ? e.message : String(e));
	};

	function Wait(ms, hasCondition) {
		this.ms = ms;
		this.hasCondition = hasCondition;
	}

	function runStep(stepInfo) {
		var id = stepInfo.stepId;
		var result;
		try {
			result = evalStep(_sahi, stepInfo.step);
		} catch (e) {
			if (e instanceof AssertionFailure) return done(stepInfo, "failure", e.message);
			retries[id] = (retries[id] || 0) + 1;
			if (send("Player_markRetry", {stepId: id, retries: retries[id]}) === "true") {
				busy = false;
				return;
			}
			return done(stepInfo, "error", e && e.message ? e.message : String(e));
		}
		if (result instanceof Logged) return done(stepInfo, result.type, result.failureMsg);
		if (result instanceof ServerStep) {
			send(result.command, result.params, function (text, xhr) {
				done(stepInfo, text != null ? "success" : "error", text != null ? null : xhr.responseText || "No answer from the server");
			});
			return;
		}
		if (result instanceof Wait) {
			var now = new Date().getTime();
			if (!waits[id]) waits[id] = now + result.ms;
			if (now < waits[id]) {
				setTimeout(function () { runStep(stepInfo); }, result.hasCondition ? interval : waits[id] - now);
				return;
			}
			result = null;
		}
		done(stepInfo, "success", null, result);
	}

	function done(stepInfo, type, failureMsg, value) {
		send("Player_markStepDone", {stepId: stepInfo.stepId, type: type, msg: stripSahi(stepInfo.step),
			failureMsg: failureMsg, value: toValue(value), coverage: takeCoverage()});
		busy = false;
	}

	// ---- steps that the server carries out ----

	/** The step is done when the server has answered command, an error when it answers with one. */
	function ServerStep(command, params) {
		this.command = command;
		this.params = params;
	}

	/** This window's screenshot, written by the server to path; options (such as format) as the capture takes them. */
	function screenShot(path, options, isPage) {
		return new ServerStep("Driver_takeScreenShot", {filePath: path, windowContext: location.href, isPage: isPage,
			options: options ? JSON.stringify(options) : null});
	}
	_sahi._takeScreenShot = function (path, isFullScreen, options) {
		return screenShot(path, options, false);
	};
	_sahi._takePageScreenShot = function (el, path, isFullPage, options) {
		return screenShot(path, options, true);
	};

	/** The DevTools address of this page, which the server uses for this session's screenshots. */
	_sahi.setDevToolsEndPointToSession = function (endPoint) {
		send("Driver_setDevToolsEndPoint", {endPoint: endPoint}, function () {});
	};

	// ---- code coverage ----

	var coverage = null;

	/** The page's scripts, instrumented by the server, count each visit of their code here. */
	_sahi.instrument = function (position, hash) {
		if (!coverage) coverage = {};
		var counts = coverage[hash] || (coverage[hash] = {});
		counts[position] = (counts[position] || 0) + 1;
	};

	/** The counts since the last step done, as JSON, or null. */
	function takeCoverage() {
		var counts = coverage;
		coverage = null;
		return counts ? JSON.stringify(counts) : null;
	}

	function stripSahi(step) {
		return step.replace(/_sahi\.(?=_[a-zA-Z])/g, "");
	}

	function toValue(value) {
		if (value == null || value.nodeType) return null;
		return typeof value === "object" ? JSON.stringify(value) : String(value);
	}

	// ---- finding elements ----

	function ignoreCase() {
		return info.isAccessorIgnoreCase === true;
	}

	function strictVisibility() {
		return String(info.strictVisibilityCheck).split(",")[0] === "true";
	}

	function collapse(s) {
		return String(s).replace(/\s+/g, " ").replace(/^ | $/g, "");
	}

	function textOf(el) {
		if (el.tagName === "INPUT") return el.value;
		if (el.tagName === "OPTION") return collapse(el.text);
		return collapse(el.innerText != null ? el.innerText : el.textContent);
	}

	/** FN: an image's file name (the last part of its src, without the query), else the text of the field's label. */
	function fileNameOrLabel(el) {
		if (el.tagName === "IMG" || el.type === "image") {
			var src = el.getAttribute("src");
			return src == null ? null : src.split("?")[0].split("/").pop();
		}
		if (!el.labels || !el.labels.length) return null;
		var label = el.labels[0].cloneNode(true);
		var fields = label.querySelectorAll("input,select,textarea,button");
		for (var i = 0; i < fields.length; i++) fields[i].parentNode.removeChild(fields[i]);
		return collapse(label.textContent);
	}

	function attr(el, name) {
		if (name === "text") return textOf(el);
		if (name === "FN") return fileNameOrLabel(el);
		if (name === "className") return el.getAttribute("class");
		return el.getAttribute(name);
	}

	function same(value, identifier) {
		if (value == null) return false;
		if (identifier instanceof RegExp) {
			identifier.lastIndex = 0;
			return identifier.test(value);
		}
		return ignoreCase() ? String(value).toLowerCase() === String(identifier).toLowerCase() : String(value) === String(identifier);
	}

	function isVisible(el) {
		return el.getClientRects().length > 0 && getComputedStyle(el).visibility !== "hidden";
	}

	function filter(list, test) {
		var out = [];
		for (var i = 0; i < list.length; i++) {
			if (test(list[i])) out.push(list[i]);
		}
		return out;
	}

	var apis = [];

	/**
	 * An accessor such as _link("Login"), _textbox("q[1]"), _cell(3) or _cell("x", _under(...)): the
	 * elements of the selector that pass test, narrowed by the relations, then the one whose first
	 * identifying attribute (ids, in order) equals the identifier (string or RegExp), "[n]" picking
	 * the n-th such element from 0; a number picks the n-th element of them all. null if none.
	 */
	function accessor(name, selector, test, ids, kind) {
		var def = {name: name, selector: selector, test: test, ids: ids, kind: kind};
		apis.push(def);
		_sahi[name] = function (identifier) {
			var list = candidates(def);
			for (var i = 1; i < arguments.length; i++) {
				if (arguments[i] instanceof Relation) list = arguments[i].narrow(list);
			}
			return pick(def, list, identifier);
		};
	}

	function candidates(def) {
		var all = document.querySelectorAll(def.selector);
		var strict = strictVisibility();
		return filter(all, function (el) {
			return def.test(el) && (!strict || isVisible(el));
		});
	}

	function pick(def, list, identifier) {
		if (typeof identifier === "number") return list[identifier] || null;
		var index = 0;
		var m = typeof identifier === "string" ? /^(.*)\[(\d+)\]$/.exec(identifier) : null;
		if (m) {
			identifier = m[1];
			index = parseInt(m[2], 10);
		}
		for (var i = 0; i < def.ids.length; i++) {
			var matches = filter(list, function (el) { return same(attr(el, def.ids[i]), identifier); });
			if (matches.length > index) return matches[index];
		}
		return null;
	}

	function any() {
		return true;
	}

	function inputOf(types) {
		return function (el) { return el.tagName === "INPUT" && types.test(el.type); };
	}

	var textTypes = /^(text|email|number|search|tel|url)$/;
	accessor("_textbox", "input", inputOf(textTypes), ["name", "id", "placeholder", "FN"], "typed");
	accessor("_password", "input", inputOf(/^password$/), ["name", "id", "placeholder", "FN"], "typed");
	accessor("_textarea", "textarea", any, ["name", "id", "placeholder", "FN"], "typed");
	accessor("_hidden", "input", inputOf(/^hidden$/), ["name", "id"]);
	accessor("_checkbox", "input", inputOf(/^checkbox$/), ["name", "id", "value", "FN"]);
	accessor("_radio", "input", inputOf(/^radio$/), ["id", "name", "value", "FN"]);
	accessor("_submit", "input", inputOf(/^submit$/), ["text", "name", "id"]);
	accessor("_reset", "input", inputOf(/^reset$/), ["text", "name", "id"]);
	accessor("_imageSubmitButton", "input", inputOf(/^image$/), ["alt", "title", "name", "id", "FN"]);
	accessor("_button", "input,button", function (el) { return el.tagName === "BUTTON" || el.type === "button"; }, ["text", "name", "id"]);
	accessor("_select", "select", any, ["name", "id", "FN"], "selected");
	accessor("_option", "option", any, ["text", "value", "id"], "selected");
	accessor("_link", "a", any, ["text", "id", "title"]);
	accessor("_image", "img", any, ["alt", "title", "id", "name", "FN"]);
	accessor("_label", "label", any, ["text", "id", "className"]);
	accessor("_cell", "td", any, ["text", "id", "className"]);
	accessor("_tableHeader", "th", any, ["text", "id", "className"]);
	accessor("_row", "tr", any, ["id", "className", "text"]);
	accessor("_table", "table", any, ["id", "className"]);
	for (var h = 1; h <= 6; h++) accessor("_heading" + h, "h" + h, any, ["text", "id", "className"]);
	accessor("_listItem", "li", any, ["text", "id", "className"]);
	accessor("_paragraph", "p", any, ["text", "id", "className"]);
	accessor("_div", "div", any, ["text", "id", "className"]);
	accessor("_span", "span", any, ["text", "id", "className"]);
	accessor("_spandiv", "span,div", any, ["text", "id", "className"]);

	_sahi._byId = function (id) {
		return document.getElementById(id);
	};

	/** The step runs in the window the server chose by these, so they change nothing here. */
	_sahi._popup = _sahi._domain = function () {
		return _sahi;
	};

	// ---- relations: the last arguments of an accessor ----

	/**
	 * _in(el): the elements inside el. _near(el): all elements, the ones that share a closer
	 * ancestor with el first. _under, _above, _aboveOrUnder: those in el's column below, above or
	 * either, the closest first; _leftOf, _rightOf, _leftOrRightOf: the same in el's row.
	 * offsets [a, b] widen the column or row by a pixels before it and b after it; index keeps
	 * only the element at that place of the order.
	 */
	function Relation(name, anchor, offsets, index) {
		this.name = name;
		this.anchor = anchor;
		this.offsets = offsets || [0, 0];
		this.index = index;
	}

	Relation.prototype.narrow = function (list) {
		var a = this.anchor;
		if (!a) return [];
		list = filter(list, function (el) { return el !== a; });
		var ordered = this.name === "in" ? filter(list, function (el) { return a.contains(el); })
				: this.name === "near" ? byNearness(list, a) : byPlace(list, a, this.name, this.offsets);
		if (this.index == null) return ordered;
		return ordered[this.index] ? [ordered[this.index]] : [];
	};

	function depthToCommonAncestor(a, el) {
		var depth = 0;
		for (var p = a.parentNode; p && !p.contains(el); p = p.parentNode) depth++;
		return depth;
	}

	function sortBy(list, key) {
		var keyed = [];
		for (var i = 0; i < list.length; i++) keyed.push({el: list[i], key: key(list[i]), i: i});
		keyed.sort(function (x, y) { return x.key - y.key || x.i - y.i; });
		var out = [];
		for (var j = 0; j < keyed.length; j++) out.push(keyed[j].el);
		return out;
	}

	function byNearness(list, a) {
		return sortBy(list, function (el) { return depthToCommonAncestor(a, el); });
	}

	function byPlace(list, a, name, offsets) {
		var ar = a.getBoundingClientRect();
		var vertical = /^(under|above|aboveOrUnder)$/.test(name);
		var distance = function (el) {
			var r = el.getBoundingClientRect();
			if (vertical) {
				if (r.left >= ar.right + offsets[1] || r.right <= ar.left - offsets[0]) return -1;
				if (name !== "above" && r.top >= ar.bottom - 1) return r.top - ar.bottom;
				if (name !== "under" && r.bottom <= ar.top + 1) return ar.top - r.bottom;
			} else {
				if (r.top >= ar.bottom + offsets[1] || r.bottom <= ar.top - offsets[0]) return -1;
				if (name !== "leftOf" && r.left >= ar.right - 1) return r.left - ar.right;
				if (name !== "rightOf" && r.right <= ar.left + 1) return ar.left - r.right;
			}
			return -1;
		};
		var placed = filter(list, function (el) { return isVisible(el) && distance(el) >= 0; });
		return sortBy(placed, distance);
	}

	function relation(name) {
		_sahi["_" + name] = function (anchor, offsets, index) {
			return new Relation(name, anchor, offsets, index);
		};
	}
	relation("in");
	relation("near");
	relation("under");
	relation("above");
	relation("aboveOrUnder");
	relation("leftOf");
	relation("rightOf");
	relation("leftOrRightOf");

	// ---- events ----

	function fire(el, type) {
		var e = document.createEvent("HTMLEvents");
		e.initEvent(type, true, true);
		return el.dispatchEvent(e);
	}

	function fireMouse(el, type, button) {
		var r = el.getBoundingClientRect();
		return el.dispatchEvent(new MouseEvent(type, {bubbles: true, cancelable: true, view: window, button: button || 0,
			clientX: r.left + r.width / 2, clientY: r.top + r.height / 2}));
	}

	var keyNames = {8: "Backspace", 9: "Tab", 13: "Enter", 27: "Escape", 32: " ", 37: "ArrowLeft", 38: "ArrowUp",
		39: "ArrowRight", 40: "ArrowDown", 46: "Delete"};

	/** key is a character or [keyCode, charCode]; combo names modifiers, such as "CTRL|SHIFT". */
	function fireKey(el, type, key, combo) {
		var keyCode, charCode;
		if (typeof key === "string") {
			charCode = key.charCodeAt(0);
			keyCode = key.toUpperCase().charCodeAt(0);
		} else {
			keyCode = key[0];
			charCode = key[1] || 0;
		}
		combo = combo || "";
		var e = new KeyboardEvent(type, {bubbles: true, cancelable: true, view: window,
			key: charCode ? String.fromCharCode(charCode) : (keyNames[keyCode] || ""),
			ctrlKey: combo.indexOf("CTRL") !== -1, shiftKey: combo.indexOf("SHIFT") !== -1,
			altKey: combo.indexOf("ALT") !== -1, metaKey: combo.indexOf("META") !== -1});
		var code = type === "keypress" ? charCode : keyCode;
		Object.defineProperty(e, "keyCode", {value: code});
		Object.defineProperty(e, "which", {value: code});
		Object.defineProperty(e, "charCode", {value: type === "keypress" ? charCode : 0});
		return el.dispatchEvent(e);
	}

	function isTyped(el) {
		return el.tagName === "TEXTAREA" || (el.tagName === "INPUT" && (textTypes.test(el.type) || el.type === "password"));
	}

	/** Key events for each character; the characters whose keypress the page lets through go in. */
	function typeText(el, text) {
		var typed = el.value;
		for (var i = 0; i < text.length; i++) {
			var ch = text.charAt(i);
			if (fireKey(el, "keydown", ch) && fireKey(el, "keypress", ch) && !(el.maxLength >= 0 && typed.length >= el.maxLength)) {
				typed += ch;
				el.value = typed;
				fire(el, "input");
			}
			fireKey(el, "keyup", ch);
		}
	}

	function focus(el) {
		if (el.focus) el.focus();
	}

	// ---- actions ----

	/** An action on an element; a missing element is an error, tried again while retries allow. */
	function action(name, fn) {
		_sahi[name] = function (el) {
			if (!el) throw new Error(name + ": element not found");
			return fn.apply(null, arguments);
		};
	}

	function click(el) {
		fireMouse(el, "mouseover");
		fireMouse(el, "mousedown");
		focus(el);
		fireMouse(el, "mouseup");
		if (el.click) el.click();
		else fireMouse(el, "click");
	}

	action("_click", click);
	action("_doubleClick", function (el) {
		click(el);
		click(el);
		fireMouse(el, "dblclick");
	});
	action("_rightClick", function (el) {
		fireMouse(el, "mousedown", 2);
		fireMouse(el, "mouseup", 2);
		fireMouse(el, "contextmenu", 2);
	});
	action("_mouseOver", function (el) {
		fireMouse(el, "mouseover");
		fireMouse(el, "mousemove");
	});
	action("_mouseDown", function (el) {
		fireMouse(el, "mousedown");
	});
	action("_mouseUp", function (el) {
		fireMouse(el, "mouseup");
	});
	action("_check", function (el) {
		if (!el.checked) click(el);
	});
	action("_uncheck", function (el) {
		if (el.checked) click(el);
	});
	action("_focus", focus);
	action("_blur", function (el) {
		el.blur();
	});
	_sahi._removeFocus = _sahi._blur;
	action("_highlight", function (el) {
		el.style.outline = "2px solid red";
	});
	action("_dragDrop", function (el, target) {
		if (!target) throw new Error("_dragDrop: target not found");
		fireMouse(el, "mousedown");
		fireMouse(target, "mousemove");
		fireMouse(target, "mouseover");
		fireMouse(target, "mouseup");
	});

	action("_setValue", function (el, value) {
		value = value == null ? "" : String(value);
		focus(el);
		if (isTyped(el)) {
			el.value = "";
			typeText(el, value);
		} else if (el.isContentEditable) {
			el.textContent = value;
		} else {
			el.value = value;
			fire(el, "input");
		}
		fire(el, "change");
	});

	_sahi._setPassword = _sahi._setValue;

	/** Types text after what the field holds, key by key. */
	action("_type", function (el, text) {
		focus(el);
		typeText(el, text == null ? "" : String(text));
		fire(el, "change");
	});

	/** Drags el to the point x, y of the page (the mouse goes down on el and up there). */
	action("_dragDropXY", function (el, x, y) {
		var point = {bubbles: true, cancelable: true, view: window, clientX: x - window.pageXOffset, clientY: y - window.pageYOffset};
		fireMouse(el, "mousedown");
		el.dispatchEvent(new MouseEvent("mousemove", point));
		el.dispatchEvent(new MouseEvent("mouseup", point));
	});
	/** _drag(el) then _drop(target): _dragDrop in two steps. */
	var dragged = null;
	action("_drag", function (el) {
		dragged = el;
		fireMouse(el, "mousedown");
	});
	action("_drop", function (target) {
		if (!dragged) throw new Error("_drop: nothing was dragged");
		fireMouse(target, "mousemove");
		fireMouse(target, "mouseover");
		fireMouse(target, "mouseup");
		dragged = null;
	});

	/** Selects the characters from start to end of a field, or of an element's text. */
	function selectRange(el, start, end) {
		focus(el);
		if (isTyped(el)) {
			el.setSelectionRange(start, end);
			return;
		}
		var node = el.firstChild;
		while (node && node.nodeType !== 3) node = node.nextSibling;
		if (!node) throw new Error("_selectRange: no text");
		var range = document.createRange();
		range.setStart(node, start);
		range.setEnd(node, Math.min(end, node.length));
		var selection = window.getSelection();
		selection.removeAllRanges();
		selection.addRange(range);
	}
	action("_selectRange", selectRange);
	/** Selects from startText to the end of endText, or startText alone. */
	action("_selectTextRange", function (el, startText, endText) {
		var text = isTyped(el) ? el.value : el.textContent;
		var start = text.indexOf(startText);
		if (start === -1) throw new Error("_selectTextRange: no " + startText);
		var end = endText == null ? start + startText.length : text.indexOf(endText, start);
		if (end === -1) throw new Error("_selectTextRange: no " + endText);
		selectRange(el, start, endText == null ? end : end + endText.length);
	});

	/** The document a rich text editor edits: an iframe's, else the editable element itself. */
	function rteBody(el) {
		return el.contentDocument ? el.contentDocument.body : el;
	}
	action("_rteWrite", function (el, html) {
		rteBody(el).innerHTML = html;
	});
	getter("_rteHTML", function (el) {
		return rteBody(el).innerHTML;
	});
	getter("_rteText", function (el) {
		return collapse(rteBody(el).textContent);
	});

	_sahi._userAgent = function () {
		return navigator.userAgent;
	};
	_sahi._isFF = function () {
		return /Firefox/.test(navigator.userAgent);
	};
	_sahi._focusWindow = function () {
		window.focus();
	};
	/** "focus", "maximize" (to the screen's size) or "resize" to width and height. */
	_sahi._windowAction = function (action, width, height) {
		if (action === "focus") window.focus();
		else if (action === "maximize") window.resizeTo(screen.availWidth, screen.availHeight);
		else if (action === "resize") window.resizeTo(width, height);
		else throw new Error("_windowAction: no action " + action);
	};

	action("_keyPress", function (el, key, combo) {
		if (fireKey(el, "keydown", key, combo) && fireKey(el, "keypress", key, combo) && typeof key === "string" && isTyped(el)) {
			el.value += key;
			fire(el, "input");
		}
		fireKey(el, "keyup", key, combo);
	});
	action("_keyDown", function (el, key, combo) {
		fireKey(el, "keydown", key, combo);
	});
	action("_keyUp", function (el, key, combo) {
		fireKey(el, "keyup", key, combo);
	});

	function selectOf(el) {
		while (el && el.tagName !== "SELECT") el = el.parentNode;
		return el;
	}

	/**
	 * value: an option's text or value, its index, or an array of them; isMultiple adds to the
	 * options already selected of a multiple select. An option element alone selects itself.
	 */
	action("_setSelected", function (el, value, isMultiple) {
		var select = selectOf(el);
		if (!select) throw new Error("_setSelected: not a select");
		var values = value === undefined && el.tagName === "OPTION" ? [el.index] : (value instanceof Array ? value : [value]);
		if (!isMultiple || !select.multiple) {
			for (var i = 0; i < select.options.length; i++) select.options[i].selected = false;
		}
		for (var j = 0; j < values.length; j++) {
			var v = values[j];
			var option = typeof v === "number" ? select.options[v]
					: filter(select.options, function (o) { return same(collapse(o.text), v) || same(o.value, v); })[0];
			if (!option) throw new Error("_setSelected: no option " + v);
			option.selected = true;
		}
		fire(select, "input");
		fire(select, "change");
	});
	_sahi._choose = _sahi._setSelected;

	function absoluteURL(url) {
		var a = document.createElement("a");
		a.href = url;
		return a.href;
	}

	/** Goes to url unless the page is there already; forceReload loads it again. */
	_sahi._navigateTo = function (url, forceReload) {
		if (forceReload || absoluteURL(url) !== location.href) location.href = url;
	};

	_sahi._openWindow = function (url, name, size) {
		window.open(url, name || "", size ? "width=" + size[0] + ",height=" + size[1] : "");
	};

	/** Waits ms, or until condition (evaluated again with the step) holds, whichever comes first. */
	_sahi._wait = function (ms, condition) {
		if (arguments.length > 1 && condition) return true;
		return new Wait(ms, arguments.length > 1);
	};

	_sahi._fetch = function (value) {
		return value;
	};

	// ---- getters ----

	function getter(name, fn) {
		action(name, fn);
	}

	getter("_getValue", function (el) {
		return el.value;
	});
	getter("_getText", function (el) {
		return textOf(el);
	});
	function attributeOf(el, name) {
		var property = el[name];
		if (property != null && typeof property !== "object" && typeof property !== "function") return property;
		return el.getAttribute(name);
	}
	getter("_getAttribute", attributeOf);
	getter("_getSelectedText", function (el) {
		var texts = [];
		for (var i = 0; i < el.options.length; i++) {
			if (el.options[i].selected) texts.push(collapse(el.options[i].text));
		}
		return el.multiple ? texts : (texts[0] || "");
	});
	getter("_getOptions", function (el, type) {
		var out = [];
		for (var i = 0; i < el.options.length; i++) out.push(type === "value" ? el.options[i].value : collapse(el.options[i].text));
		return out;
	});
	getter("_isChecked", function (el) {
		return !!el.checked;
	});
	getter("_isEnabled", function (el) {
		return !el.disabled;
	});
	getter("_isSelected", function (el) {
		return !!(el.selected || el.checked);
	});
	getter("_containsText", function (el, text) {
		return contains(textOf(el), text);
	});
	getter("_containsHTML", function (el, html) {
		return contains(el.innerHTML, html);
	});
	getter("_contains", function (parent, child) {
		return !!child && parent !== child && parent.contains(child);
	});
	getter("_position", function (el) {
		var r = el.getBoundingClientRect();
		return [Math.round(r.left + window.pageXOffset), Math.round(r.top + window.pageYOffset)];
	});
	getter("_style", function (el, property) {
		var style = getComputedStyle(el);
		return style.getPropertyValue(property) || style[property];
	});

	/**
	 * All the elements that the accessor named apiName (such as "_link") finds for identifier
	 * within the relations: those of the first identifying attribute that matches, or all of them
	 * for an index or no identifier.
	 */
	function allFound(apiName, identifier, relations) {
		var def = filter(apis, function (d) { return d.name === apiName; })[0];
		if (!def) throw new Error(apiName + " is not an accessor");
		var list = candidates(def);
		for (var i = 0; i < relations.length; i++) {
			if (relations[i] instanceof Relation) list = relations[i].narrow(list);
		}
		if (identifier == null || typeof identifier === "number") return list;
		for (var j = 0; j < def.ids.length; j++) {
			var matches = filter(list, function (el) { return same(attr(el, def.ids[j]), identifier); });
			if (matches.length) return matches;
		}
		return [];
	}

	/** _count(apiName, identifier, relation...): how many elements the accessor finds. */
	_sahi._count = function (apiName, identifier) {
		return allFound(apiName, identifier, Array.prototype.slice.call(arguments, 2)).length;
	};

	/** _collectAttributes(apiName, identifier, attributeName, relation...): that attribute of each element found. */
	_sahi._collectAttributes = function (apiName, identifier, attributeName) {
		var found = allFound(apiName, identifier, Array.prototype.slice.call(arguments, 3));
		var out = [];
		for (var i = 0; i < found.length; i++) out.push(attributeName === "text" ? textOf(found[i]) : attributeOf(found[i], attributeName));
		return out;
	};

	_sahi._exists = function (el) {
		return el != null;
	};
	_sahi._isVisible = function (el) {
		return el != null && isVisible(el);
	};
	_sahi._getSelectionText = function () {
		return String(window.getSelection());
	};

	function contains(s, text) {
		if (text instanceof RegExp) {
			text.lastIndex = 0;
			return text.test(s);
		}
		return ignoreCase() ? s.toLowerCase().indexOf(String(text).toLowerCase()) !== -1 : s.indexOf(text) !== -1;
	}

	// ---- assertions: a failed one fails the step ----

	function fail(message, userMessage) {
		throw new AssertionFailure(message + (userMessage ? " (" + userMessage + ")" : ""));
	}

	function show(value) {
		return value instanceof Array ? JSON.stringify(value) : String(value);
	}

	function equal(expected, actual) {
		if (expected instanceof Node || actual instanceof Node) return expected === actual;
		if (expected instanceof RegExp) {
			expected.lastIndex = 0;
			return expected.test(String(actual));
		}
		if (expected instanceof Array && actual instanceof Array) {
			if (expected.length !== actual.length) return false;
			for (var i = 0; i < expected.length; i++) {
				if (!equal(expected[i], actual[i])) return false;
			}
			return true;
		}
		return show(expected) === show(actual);
	}

	_sahi._assertEqual = function (expected, actual, message) {
		if (!equal(expected, actual)) fail("Expected [" + show(expected) + "] but was [" + show(actual) + "]", message);
		return true;
	};
	_sahi._assertNotEqual = function (expected, actual, message) {
		if (equal(expected, actual)) fail("Expected a value other than [" + show(expected) + "]", message);
		return true;
	};
	_sahi._assertTrue = _sahi._assert = function (condition, message) {
		if (!condition) fail("Expected true but was [" + condition + "]", message);
		return true;
	};
	_sahi._assertFalse = _sahi._assertNotTrue = function (condition, message) {
		if (condition) fail("Expected false but was [" + condition + "]", message);
		return true;
	};
	_sahi._assertExists = function (el, message) {
		if (el == null) fail("The element does not exist", message);
		return true;
	};
	_sahi._assertNotExists = function (el, message) {
		if (el != null) fail("The element exists", message);
		return true;
	};
	_sahi._assertVisible = function (el, message) {
		if (el == null || !isVisible(el)) fail("The element is not visible", message);
		return true;
	};
	_sahi._assertNotVisible = function (el, message) {
		if (el != null && isVisible(el)) fail("The element is visible", message);
		return true;
	};
	_sahi._assertNull = function (value, message) {
		if (value != null) fail("Expected null but was [" + show(value) + "]", message);
		return true;
	};
	_sahi._assertNotNull = function (value, message) {
		if (value == null) fail("Expected a value but was null", message);
		return true;
	};
	_sahi._assertEqualArrays = function (expected, actual, message) {
		if (!(expected instanceof Array && actual instanceof Array) || !equal(expected, actual)) {
			fail("Expected [" + show(expected) + "] but was [" + show(actual) + "]", message);
		}
		return true;
	};
	_sahi._assertContainsText = function (text, el, message) {
		if (el == null) throw new Error("_assertContainsText: element not found");
		if (!contains(textOf(el), text)) fail("[" + textOf(el) + "] does not contain [" + text + "]", message);
		return true;
	};
	_sahi._assertNotContainsText = function (text, el, message) {
		if (el == null) throw new Error("_assertNotContainsText: element not found");
		if (contains(textOf(el), text)) fail("[" + textOf(el) + "] contains [" + text + "]", message);
		return true;
	};

	// ---- recording, and the controller ----

	function setListening(on) {
		listening = on;
		var method = on ? "addEventListener" : "removeEventListener";
		document[method]("click", onClick, true);
		document[method]("change", onChange, true);
		document[method]("mouseover", onMouseOver, true);
	}

	document.addEventListener("dblclick", function (e) {
		if (e.ctrlKey && e.altKey && sessionId != null) {
			window.open("/_s_/dyn/ControllerUI?sahisid=" + encodeURIComponent(sessionId), "_sahiController", "width=700,height=800");
		}
	}, true);

	/** The server fills in the accessor, step or assertions of a command's scriptObject. */
	function toController(msg) {
		send("ControllerUI_setMessageToController", {applicationType: "BROWSER", ts: new Date().getTime(), msg: JSON.stringify(msg)}, function () {});
	}

	function formatted(command, found, event, value) {
		return {command: command, accessor: "$__SAHI_REPLACE_ACCESSOR__", arkey: "$__SAHI_REPLACE_ARKEY__", step: "$__SAHI_REPLACE_STEP__",
			popup: "$__SAHI_REPLACE_POPUP__", scriptObject: {event: event, type: found.def.name, shortHand: identifierOf(found.el, found.def),
			value: value, popup: popupName()}};
	}

	/** "eval" runs a step and answers its result; "assert" answers the assertions that fit the accessor's element. */
	function onControllerMessage(msg) {
		if (msg.command === "eval") {
			var result;
			try {
				result = toValue(evalStep(_sahi, msg.step));
			} catch (e) {
				result = "Error: " + (e && e.message ? e.message : e);
			}
			toController({command: "showResult", result: result});
		} else if (msg.command === "assert") {
			var el = evalStep(_sahi, msg.accessor);
			if (!el) return toController({command: "showResult", result: "Error: element not found"});
			var value = el.type === "checkbox" || el.type === "radio" ? String(el.checked) : el.tagName === "SELECT" ? _sahi._getSelectedText(el) : textOf(el);
			var def = apiOf(el);
			toController({command: "$__GETASSERTIONS_AND_SHOWSTEPS__", assertions: "$__SAHI_REPLACE_ASSERTIONS__",
				scriptObject: {accessor: stripSahi(msg.accessor), value: String(value), type: def ? def.name : el.tagName.toLowerCase()}});
		}
	}

	function onMouseOver(e) {
		if (!controllerOpen || !e.ctrlKey || !e.isTrusted || !(e.target instanceof Element)) return;
		var found = elementOf(e.target);
		if (found) toController(formatted("$__FORMATSCRIPT_AND_SHOWACCESSOR__", found, "click"));
	}

	/** A step goes to the recorder while the session records, else to the controller. */
	function record(found, event, value) {
		if (!recording) return toController(formatted("$__FORMATSCRIPT_AND_SHOWSTEPS__", found, event, value));
		var step = "_" + event + "(" + accessorOf(found.el, found.def) + (value === undefined ? "" : ", " + JSON.stringify(value)) + ");";
		send("Recorder_record", {step: step, popup: popupName(), domain: "", webcontext: "", applicationType: "BROWSER"});
	}

	function apiOf(el) {
		for (var i = 0; i < apis.length; i++) {
			if (el.matches(apis[i].selector) && apis[i].test(el)) return apis[i];
		}
		return null;
	}

	/** The identifier that finds el again: the first identifying attribute (FN aside) that does, else its index. */
	function identifierOf(el, def) {
		var list = candidates(def);
		for (var i = 0; i < def.ids.length; i++) {
			if (def.ids[i] === "FN") continue;
			var value = attr(el, def.ids[i]);
			if (value == null || value === "") continue;
			var n = filter(list, function (e) { return same(attr(e, def.ids[i]), value); }).indexOf(el);
			var identifier = n > 0 ? value + "[" + n + "]" : value;
			if (pick(def, list, identifier) === el) return identifier;
		}
		return list.indexOf(el);
	}

	function accessorOf(el, def) {
		return def.name + "(" + JSON.stringify(identifierOf(el, def)) + ")";
	}

	/** A field or link is the node's own; another node goes to the nearest element with an accessor. */
	function elementOf(node) {
		var field = node.closest("a,button,input,select,textarea");
		var el = field || node;
		var def = apiOf(el);
		while (!def && !field && el.parentElement) {
			el = el.parentElement;
			def = apiOf(el);
		}
		return def ? {el: el, def: def} : null;
	}

	function onClick(e) {
		if (!e.isTrusted || !(e.target instanceof Element)) return;
		var found = elementOf(e.target);
		// Typed fields and selects record their change; a label passes its click to its field.
		if (!found || found.def.kind || (found.el.tagName === "LABEL" && found.el.control)) return;
		record(found, "click");
	}

	function onChange(e) {
		if (!e.isTrusted) return;
		var el = e.target;
		var def = apiOf(el);
		if (!def) return;
		if (def.kind === "typed") {
			record({el: el, def: def}, "setValue", el.value);
		} else if (def.name === "_select") {
			record({el: el, def: def}, "setSelected", _sahi._getSelectedText(el));
		}
	}
})();
