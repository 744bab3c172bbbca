// The helper functions that a proxy auto-config (PAC) file may call. PacProxySelector evaluates
// them after the PAC file and before it calls FindProxyForURL(url, host). Host names are resolved
// through Java.

function isPlainHostName(host) {
	return host.indexOf(".") == -1;
}

function dnsDomainIs(host, domain) {
	return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
}

function localHostOrDomainIs(host, hostdom) {
	return host == hostdom || hostdom.indexOf(host + ".") == 0;
}

function dnsDomainLevels(host) {
	return host.split(".").length - 1;
}

function dnsResolve(host) {
	try {
		return String(java.net.InetAddress.getByName(host).getHostAddress());
	} catch (e) {
		return null;
	}
}

function isResolvable(host) {
	return dnsResolve(host) != null;
}

function myIpAddress() {
	try {
		return String(java.net.InetAddress.getLocalHost().getHostAddress());
	} catch (e) {
		return "127.0.0.1";
	}
}

// A dotted IPv4 address as a number.
function convert_addr(ipchars) {
	var bytes = ipchars.split(".");
	return ((bytes[0] & 0xff) * 16777216) + ((bytes[1] & 0xff) << 16) + ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
}

function isInNet(host, pattern, mask) {
	var ip = /^\d+\.\d+\.\d+\.\d+$/.test(host) ? host : dnsResolve(host);
	if (ip == null || ip.indexOf(".") == -1) return false;
	return ((convert_addr(ip) & convert_addr(mask)) >>> 0) == ((convert_addr(pattern) & convert_addr(mask)) >>> 0);
}

// A shell expression: * stands for any characters, ? for one.
function shExpMatch(str, shexp) {
	var re = shexp.replace(/[.+^${}()|[\]\\]/g, "\\$&").replace(/\*/g, ".*").replace(/\?/g, ".");
	return new RegExp("^" + re + "$").test(str);
}

// value lies between from and to, both included; a range whose end comes before its start wraps.
function pacInRange(value, from, to) {
	return from <= to ? (from <= value && value <= to) : (value >= from || value <= to);
}

// The arguments without a last "GMT", and whether it was there.
function pacArguments(args) {
	var list = Array.prototype.slice.call(args);
	var gmt = list.length > 0 && list[list.length - 1] == "GMT";
	if (gmt) list.pop();
	return {list: list, gmt: gmt};
}

function weekdayRange(wd1, wd2, gmt) {
	var args = pacArguments(arguments), days = "SUNMONTUEWEDTHUFRISAT", now = new Date();
	var today = args.gmt ? now.getUTCDay() : now.getDay();
	var from = days.indexOf(args.list[0]) / 3;
	return pacInRange(today, from, args.list.length > 1 ? days.indexOf(args.list[1]) / 3 : from);
}

// Days (1 to 31), month names and years (above 31): one value, or a first and a last date of the same fields.
function dateRange() {
	var args = pacArguments(arguments), months = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC", now = new Date();
	var current = {y: args.gmt ? now.getUTCFullYear() : now.getFullYear(), m: args.gmt ? now.getUTCMonth() : now.getMonth(),
		d: args.gmt ? now.getUTCDate() : now.getDate()};
	var weights = {y: 10000, m: 100, d: 1};
	function bound(values) {
		var date = 0, today = 0;
		for (var i = 0; i < values.length; i++) {
			var value = values[i], field = isNaN(value) ? "m" : Number(value) > 31 ? "y" : "d";
			date += weights[field] * (field == "m" ? months.indexOf(String(value).toUpperCase()) / 3 : Number(value));
			today += weights[field] * current[field];
		}
		return {date: date, today: today};
	}
	var half = args.list.length == 1 ? 1 : args.list.length / 2;
	var from = bound(args.list.slice(0, half)), to = bound(args.list.slice(args.list.length - half));
	return pacInRange(from.today, from.date, to.date);
}

// Hours, hours and minutes, or hours, minutes and seconds: one hour, or a first and a last time.
function timeRange() {
	var args = pacArguments(arguments), now = new Date();
	var current = [args.gmt ? now.getUTCHours() : now.getHours(), args.gmt ? now.getUTCMinutes() : now.getMinutes(),
		args.gmt ? now.getUTCSeconds() : now.getSeconds()];
	var half = args.list.length == 1 ? 1 : args.list.length / 2, from = 0, to = 0, today = 0;
	for (var i = 0; i < half; i++) {
		from = from * 60 + Number(args.list[i]);
		to = to * 60 + Number(args.list[args.list.length - half + i]);
		today = today * 60 + current[i];
	}
	return pacInRange(today, from, to);
}

function alert(message) {
	java.lang.System.err.println("PAC: " + message);
}
