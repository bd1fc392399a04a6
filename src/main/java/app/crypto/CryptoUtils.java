/*
 * Produces two string digests of text: a keyed HMAC-SHA256 result in Base64 and a lowercase hex
 * string from a MessageDigest. Both methods are static and keep no state, and they print failures
 * and return a fallback value instead of throwing.
 */
package app.crypto;

import android.text.TextUtils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static String hmacSha256(String message, String secretKey) {
        // Stays null if the algorithm or key is rejected, so callers get null rather than an
        // exception.
        String digest = null;
        try {
            SecretKeySpec key = new SecretKeySpec((secretKey).getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);

            byte[] bytes = mac.doFinal(message.getBytes());

            // NO_WRAP keeps the Base64 text on one line with no trailing newline.
            digest = Base64.encodeToString(bytes, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return digest;
    }

    public static String sha256Hex(String data) {
        String hex = "";
        // Null or empty input returns the empty string without hashing.
        if (TextUtils.isEmpty(data)) {
            return hex;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("");
            byte[] digest = instance.digest(data.getBytes());
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255: byte -1 becomes 255, giving
                // "ff", and byte 10 gives "a", which is padded below to "0a" so every byte takes
                // two characters.
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                hex = hex + hexString;
            }
            return hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return hex;
        }
    }
}
