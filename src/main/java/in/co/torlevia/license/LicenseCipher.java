/*
 * Encrypts and decrypts license traffic and the saved license with triple-DES in CBC mode with
 * PKCS5 padding. crypt rebuilds the same 24-byte key on every call from the MD5 digest of a fixed
 * embedded string, so its two directions always pair up. decrypt and encrypt only convert between
 * UTF-8 text and the bytes crypt works on. LicenseServerClient calls crypt directly for requests
 * and replies, and uses encrypt for the license it writes to disk.
 */
package in.co.torlevia.license;

import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LicenseCipher
{
    LicenseCipher()
    {}

    static byte[] crypt(final byte[] bytes, final int mode)
    throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
    	final Cipher cipher;
        final MessageDigest instance;
        // MD5 gives 16 bytes, and copyOf widens the array to 24, so bytes 16 to 23 stay zero until
        // the loop below fills them.
        byte[] digest = Arrays.copyOf(digest = (instance = MessageDigest.getInstance("md5")).digest(new ObfuscatedString(new long[] {3637821493527587923L, 6659668986259403845L, -5429027941014246700L}).toString().getBytes("utf-8")), 24);
        // Fill the last 8 key bytes with the first 8 to form a 24-byte triple-DES key
        int i = 0;
        int j = 16;
        while(i < 8)
        {
            digest[j++] = digest[i++];
        }
        final SecretKey key2 = new SecretKeySpec(digest, "DESede");
        final IvParameterSpec params = new IvParameterSpec(new byte[8]);
        (cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")).init(mode, key2, params);
        return cipher.doFinal(bytes);
    }

    String decrypt(final byte[] bytes)
    throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // Mode 2 is Cipher.DECRYPT_MODE. Input made with a different key, or corrupted input,
        // usually fails here with BadPaddingException.
        return new String(crypt(bytes, 2), "UTF-8");
    }

    byte[] encrypt(final String text)
    throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // Mode 1 is Cipher.ENCRYPT_MODE. Padding rounds the output up to a whole 8-byte block, so
        // 10 UTF-8 bytes give 16 and 16 bytes give 24.
        return crypt(text.getBytes("utf-8"), 1);
    }

    /**
     * The byte argument is ignored. This constructor only delegates to the no-argument one.
     */
    LicenseCipher(byte b)
    {
        this();
    }
}
