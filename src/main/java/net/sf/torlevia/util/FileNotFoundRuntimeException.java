package net.sf.torlevia.util;

/**
 * Thrown when a file to be read does not exist. Unchecked, so file readers can be called
 * anywhere; callers that fall back on a missing file catch it.
 */
public class FileNotFoundRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FileNotFoundRuntimeException(String message) {
		super(message);
	}
}
