package net.sf.torlevia.script;

import net.sf.torlevia.playback.ApplicationType;

/**
 * A recorded step as Ruby code: the calls of JavaFormat on @browser, with snake_case method names
 * and no statement end, e.g. @browser.textbox("q").set_value("abc").
 */
public class RubyFormat extends JavaFormat {
	private final ScriptObject scriptObject;

	public RubyFormat(ScriptObject scriptObject, ApplicationType applicationType) {
		super(scriptObject, applicationType);
		this.scriptObject = scriptObject;
		receiver = "@" + receiver;
	}

	public String format() {
		return convert(new SahiFormat(scriptObject).format());
	}

	@Override
	protected String method(String name) {
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}
}
