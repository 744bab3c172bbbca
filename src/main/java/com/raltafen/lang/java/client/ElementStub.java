package com.raltafen.lang.java.client;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of the page as script text: toString gives its accessor, such as _textbox("q") or
 * _link("a", _near(_div("x"))), which steps carry to the page.
 */
public class ElementStub extends ElementStubAutoGen {

	public ElementStub(String type, BrowserAutoGen browser, Object... args) {
		super(type, browser, args);
	}

	/** The accessor's name, such as "_textbox"; a type that starts with "_" is the name itself. */
	public String getSahiApiName() {
		return type.startsWith("_") ? type : "_" + type;
	}

	/** The first identifier, such as "q" of _textbox("q"); null when there is none. */
	public Object getMainIdentifier() {
		return identifiers.length == 0 ? null : identifiers[0];
	}

	/** The relations after the main identifier as script text, such as ", _near(_div("x"))"; empty when none. */
	public String getRelationsOnly() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < identifiers.length; i++) {
			if (identifiers[i] instanceof ElementStub) sb.append(", ").append(identifiers[i]);
		}
		return sb.toString();
	}

	/**
	 * A stub for each element that this accessor's main identifier finds, counted in the page with
	 * _count: a text identifier with "[0]", "[1]" and so on, else the index alone, each keeping
	 * this stub's relations.
	 */
	public List<ElementStub> collectSimilar() {
		Object main = getMainIdentifier();
		Integer count = browser.libEval("_count(" + browser.quoted(getSahiApiName()) + ", " + browser.quoted(main) + getRelationsOnly() + ")").toInteger();
		List<ElementStub> stubs = new ArrayList<ElementStub>();
		for (int i = 0; count != null && i < count; i++) {
			Object[] idents = identifiers.length == 0 ? new Object[1] : identifiers.clone();
			idents[0] = main instanceof String ? main + "[" + i + "]" : Integer.valueOf(i);
			stubs.add(new ElementStub(type, browser, idents));
		}
		return stubs;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getSahiApiName()).append("(");
		for (int i = 0; i < identifiers.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(BrowserAutoGen.quoted(identifiers[i]));
		}
		return sb.append(")").toString();
	}
}
