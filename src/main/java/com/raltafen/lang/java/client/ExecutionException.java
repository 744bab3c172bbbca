package com.raltafen.lang.java.client;

/**
 * A step that the browser could not carry out (an error, such as an element not found), an
 * assertion that failed, or a server that could not be reached. It carries the message that the
 * server or the page gave. Unchecked, so that a test need not declare it.
 */
public class ExecutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ExecutionException(String message) {
		super(message);
	}
}
