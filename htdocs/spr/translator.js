/*
 * ControllerUI_translateJavaToSahi: Java steps of the client library, such as
 * browser.link("Login").near(browser.span("x")).click();, put in place of the java_string slot
 * below and run by Rhino against a browser that writes each step as script instead of
 * running it: _click(_link("Login", _near(_span("x"))));. The result is the steps, one a line.
 */
var steps = [];
var ACCESSORS = /^(textbox|password|textarea|hidden|checkbox|radio|submit|reset|imageSubmitButton|button|select|option|link|image|label|cell|tableHeader|row|table|heading[1-6]|listItem|paragraph|div|span|spandiv|byId)$/;
var RELATIONS = /^(near|in|under|above|aboveOrUnder|leftOf|rightOf|leftOrRightOf)$/;
var GETTERS = /^(get[A-Z]\w*|is[A-Z]\w*|exists|contains\w*|position|style|rte(HTML|Text))$/;
var SHOWS = {assertValue: "_getValue", assertText: "_getText", assertSelectedText: "_getSelectedText"};

/** A piece of script: an element's accessor, or a getter's expression. */
function Expr(name, args) {
	this.name = name;
	this.args = args;
}
Expr.prototype.toString = function () {
	var args = [];
	for (var i = 0; i < this.args.length; i++) {
		var a = this.args[i];
		args.push(a instanceof Expr ? a.toString() : typeof a === "string" ? JSON.stringify(a) : String(a));
	}
	return "_" + this.name + "(" + args.join(", ") + ")";
};
Expr.prototype.__noSuchMethod__ = function (name, args) {
	var all = [this].concat(Array.prototype.slice.call(args));
	if (RELATIONS.test(name)) {
		this.args.push(new Expr(name, Array.prototype.slice.call(args)));
		return this;
	}
	if (GETTERS.test(name)) return new Expr(name, all);
	if (SHOWS[name]) return step("assertEqual", [args[0], new Expr(SHOWS[name].substring(1), [this])]);
	if (name === "assertChecked" || name === "assertNotChecked") return step(name === "assertChecked" ? "assertTrue" : "assertFalse", [new Expr("isChecked", [this])].concat(Array.prototype.slice.call(args)));
	return step(name, all);
};

function step(name, args) {
	steps.push(new Expr(name, args) + ";");
}

var browser = {
	__noSuchMethod__: function (name, args) {
		args = Array.prototype.slice.call(args);
		return ACCESSORS.test(name) ? new Expr(name, args) : step(name, args);
	}
};

(function () {
<java_string>
})();
steps.join("\n");
