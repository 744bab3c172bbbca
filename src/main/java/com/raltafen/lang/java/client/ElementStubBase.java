package com.raltafen.lang.java.client;

/**
 * An element accessor: its type (such as "textbox" for _textbox) and its identifiers, the first
 * being the main one and relations (_near(...), _under(...)) coming after it.
 */
public class ElementStubBase {
	protected String type;
	protected Object[] identifiers;

	public ElementStubBase(String type) {
		this(type, new Object[0]);
	}

	public ElementStubBase(String type, Object... args) {
		this.type = type;
		this.identifiers = args == null ? new Object[0] : args;
	}

	/** The stub that browser actions receive: this one. */
	protected ElementStub getElementStub() {
		return (ElementStub) this;
	}
}
