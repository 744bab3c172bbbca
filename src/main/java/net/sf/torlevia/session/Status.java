/*
 * Defines a fixed set of named run states as static constants. Each one registers itself by name
 * in a shared map when it is built, so getStatus can look it up from a string. Names compare
 * without regard to case, and isDone marks the final states.
 */
package net.sf.torlevia.session;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class Status {
	private String name = null;
	/**
	 * Must be declared before the constants: static initializers run in text order, so the map
	 * already exists when each constructor adds itself.
	 */
	private static final Map<String, Status> mapStatus = new HashMap<String, Status>();
	public String getName(){
		return name;
	}

	private Status(final String name) {
		this.name = name;
		mapStatus.put(name, this);
	}

	public boolean isDone(){
		// Compares by identity, so only these ten constants count as finished. The retry, wait,
		// running and initial states are not done.
		return this == FAILURE || this == SUCCESS || this == ERROR || this == INTERNAL_ABORTED || this == LOAD_EXHAUSTED || (this == SKIPPED  || this == ABORTED || this == USER_ABORTED || this == HEALED_SUCCESS || this == ABORTED_TIMEOUT);
	}
	/**
	 * A blank or null name gives false. Otherwise case is ignored, so equals("success") is true
	 * for SUCCESS.
	 */
	public boolean equals(String name){
		return !Utils.isBlankOrNull(name) && this.name.equalsIgnoreCase(name);
	}
	@Override
	public boolean equals(Object obj){
		return obj != null && equals(((Status)obj).getName());
	}
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * The name is upper-cased before the lookup, so "running" finds RUNNING. An unknown name gives
	 * null.
	 */
	public static Status getStatus(String name) {
		return mapStatus.get(name.toUpperCase());
	}

	public static final Status RUNNING = new Status("RUNNING");
	public static final Status SUCCESS = new Status("SUCCESS");
	public static final Status FAILURE = new Status("FAILURE");
	public static final Status INTERNAL_ABORTED = new Status("INTERNAL_ABORTED");
	public static final Status ERROR = new Status("ERROR");
	public static final Status INTERNAL_RETRY = new Status("INTERNAL_RETRY");
	public static final Status INITIAL = new Status("INITIAL");
	public static final Status NOT_SUPPORTED = new Status("NOT_SUPPORTED");
	public static final Status SKIPPED = new Status("SKIPPED");
	public static final Status ABORTED = new Status("ABORTED");
	public static final Status USER_ABORTED = new Status("USER_ABORTED");
	public static final Status HEALED_SUCCESS = new Status("HEALED_SUCCESS");
	public static final Status RETRY = new Status("RETRY");
	public static final Status FAILURE_RETRY = new Status("FAILURE_RETRY");
	public static final Status ABORTED_RETRY = new Status("ABORTED_RETRY");
	/**
	 * The key has a space, not an underscore, so getStatus("load_exhausted") returns null.
	 */
	public static final Status LOAD_EXHAUSTED = new Status("LOAD EXHAUSTED");
	public static final Status HEALED = new Status("HEALED");
	public static final Status ABORTED_TIMEOUT = new Status("ABORTED_TIMEOUT");
	public static final Status INTERNAL_ABORTED_RETRY = new Status("INTERNAL_ABORTED_RETRY");
	public static final Status INTERNAL_WAIT = new Status("INTERNAL_WAIT");
	public static final Status NOT_STARTED = new Status("NOT_STARTED");


}
