package net.sf.torlevia.util;

/**
 * Thrown when a path lies outside the folders it may be read or written in. Unchecked, so the
 * validating helpers can be called anywhere; callers that go on after a refusal catch it.
 */
public class FileAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FileAccessException(String message) {
		super(message);
	}
}
