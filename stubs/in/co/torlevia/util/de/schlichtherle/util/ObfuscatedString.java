/*
 * Stand-in for outside code: the string-hiding class of a licensing library,
 * repackaged. It keeps the hidden text as given and decodes nothing in this build.
 */
package in.co.torlevia.util.de.schlichtherle.util;

public final class ObfuscatedString {
	private final long[] obfuscated;

	public ObfuscatedString(long[] obfuscated) {
		this.obfuscated = obfuscated.clone();
	}

	public String toString() {
		throw new IllegalStateException("Hidden text is not decoded in this build (" + obfuscated.length + " longs).");
	}
}
