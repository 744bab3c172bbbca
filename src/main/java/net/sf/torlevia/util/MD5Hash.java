/*
 * Both public methods turn their input into bytes and pass them to the private byte-array
 * overload, which takes a new MessageDigest on every call, so calls share no state.
 */
package net.sf.torlevia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests as 32 lower-case hex digits. Strings are hashed as their UTF-8 bytes.
 */
public class MD5Hash {

	public static String getMD5Hex(String s) throws NoSuchAlgorithmException {
		return getMD5Hex(s.getBytes(StandardCharsets.UTF_8));
	}

	public String getMD5HexForFile(String filePath) throws NoSuchAlgorithmException {
		// The file's bytes are hashed as read, with no charset conversion.
		return getMD5Hex(Utils.readFile(filePath));
	}

	private static String getMD5Hex(byte[] bytes) throws NoSuchAlgorithmException {
		// MD5 yields 16 bytes, and each becomes two hex digits, giving 32 characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
	}
}
