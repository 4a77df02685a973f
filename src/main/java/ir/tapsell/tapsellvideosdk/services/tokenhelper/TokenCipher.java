package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a 128-bit key and IV taken from the SHA-256 of the given strings; the output is
 * Base64 with line breaks.
 */
public class TokenCipher {
    private final byte[] iv;
    private final byte[] key;

    public TokenCipher(String iv, String key) {
        this.iv = derive(iv);
        this.key = derive(key);
    }

    /**
     * The first 16 bytes of the SHA-256 digest serve as both the 128-bit AES key and the 16-byte
     * CBC IV. Equal strings give equal bytes.
     */
    private static byte[] derive(String s) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value with the time it expires at, expirySeconds after the given date.
     */
    public String encrypt(Date date, String value, int expirySeconds) throws Exception {
        // The 1000L keeps the multiplication in long. For example, 180 seconds adds 180 000 ms to
        // the date.
        return encrypt(value, date.getTime() + expirySeconds * 1000L);
    }

    public String encrypt(String value, long time) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The plaintext is the value, then ":::", then the time in milliseconds.
        byte[] out = cipher.doFinal((value + ":::" + time).getBytes(StandardCharsets.UTF_8));
        // DEFAULT wraps lines and ends with a newline, so callers that need a single line must
        // strip them.
        return Base64.encodeToString(out, Base64.DEFAULT);
    }
}
