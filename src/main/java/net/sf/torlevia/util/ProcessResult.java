package net.sf.torlevia.util;

/**
 * What a finished command left behind: its standard output, its error output and its exit value.
 */
public class ProcessResult {
	private byte[] data;
	private String error;
	private int exitValue;

	public ProcessResult(byte[] data, String error, int exitValue) {
		this.data = data;
		this.error = error;
		this.exitValue = exitValue;
	}

	public byte[] getData() {
		return data;
	}

	public String getError() {
		return error;
	}

	public int getExitValue() {
		return exitValue;
	}
}
