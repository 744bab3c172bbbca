/*
 * Encrypts and decrypts license traffic and stored lease data with Triple DES in CBC mode and
 * PKCS5 padding. The static cipher method rebuilds the same key on every call from an MD5 digest
 * of a string produced by LongArrayString. The instance methods convert between UTF-8 text and
 * bytes around it. Both directions share that key and an all-zero IV, so the output of encrypt
 * decrypts back to the original text through decrypt.
 */
package in.co.torlevia.license;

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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LeaseCipher {
  LeaseCipher() {

  }

  static byte[] cipher(byte[] data, int cipherMode) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    MessageDigest md = MessageDigest.getInstance("md5");

    byte[] digestOfPassword = md.digest((new LongArrayString(new long[]{3637821493527587923L, 6659668986259403845L, -5429027941014246700L})).toString().getBytes("utf-8"));
    // MD5 gives 16 bytes, so copying to 24 leaves bytes 16 to 23 as zeros until the loop below
    // fills them.
    byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24); // use only first 192 bit
    // Copies bytes 0 to 7 into 16 to 23, so the 24-byte DESede key has the form K1,K2,K1. For
    // example keyBytes[16] becomes keyBytes[0] and keyBytes[23] becomes keyBytes[7].
    for (int j = 0, k = 16; j < 8; ) {
      keyBytes[k++] = keyBytes[j++];
    }

    SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
    IvParameterSpec iv = new IvParameterSpec(new byte[8]);
    Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    cipher.init(cipherMode, key, iv);

    // On encrypt, doFinal adds padding up to a multiple of 8 bytes. On decrypt, input whose length
    // is not a multiple of 8 raises IllegalBlockSizeException, and padding that does not check out
    // raises BadPaddingException.
    return cipher.doFinal(data);
  }

  String decrypt(byte[] data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return new String(cipher(data, Cipher.DECRYPT_MODE), "UTF-8");
  }

  byte[] encrypt(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return cipher(text.getBytes("utf-8"), Cipher.ENCRYPT_MODE);
  }
}
