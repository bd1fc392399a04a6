/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as uppercase hex. makeAesKey pads or cuts a text key to 32 characters. encryptAes goes from
 * UTF-8 bytes through aesEncryptBytes to toHex, and decryptAes reverses this through hexToBytes,
 * aesDecryptBytes and UTF-8 decoding. The byte-level methods catch every exception and return
 * null, so failures show up as null instead of exceptions.
 */
package app.prefs;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {

    public static String toHex(byte[] bytes) {
        StringBuffer hexBuffer = new StringBuffer(2 * bytes.length);
        int i = 0;

        while (i < bytes.length) {
            // Masking with 0xFF keeps negative bytes in 0–255, and a single digit gets a leading
            // zero, so 0x0A becomes "0A".
            String str = Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() == 1) {
                hexBuffer.append("0");
            }
            hexBuffer.append(str);
            i += 1;
        }
        return hexBuffer.toString().toUpperCase();
    }

    public static SecretKeySpec makeAesKey(String keyStr) {
        if (null == keyStr) {
            keyStr = "";
        }
        // pad the key with "0" up to 32 characters
        StringBuffer keyBuffer = new StringBuffer(32);
        // Appends the key once, then "0" until there are 32 characters: "abc" gets 29 zero
        // characters after it, and a longer key is cut to 32.
        while (true) {
            keyBuffer.append(keyStr);
            if (keyBuffer.length() >= 32) {
                break;
            }
            keyStr = "0";
        }
        if (keyBuffer.length() > 32) {
            keyBuffer.setLength(32);
        }

        byte[] keyBytes = null;
        try {
            // 32 ASCII characters give a 32-byte, 256-bit key; non-ASCII characters encode to
            // extra bytes, the key length becomes invalid, and both cipher methods return null.
            keyBytes = keyBuffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SecretKeySpec sKeySpec = new SecretKeySpec(keyBytes, "AES");

        return sKeySpec;
    }

    /**
     * Returns "" for null or empty input but null when decryption fails, for instance with bad
     * padding or a length that is not a multiple of 16 bytes, so callers can tell the two cases
     * apart.
     */
    public static String decryptAes(String key, String srcString) {
        if ((null == srcString) || (srcString.isEmpty())) {
            return "";
        }

        byte[] srcBytes = null;
        try {
            // A non-hex character makes parseInt throw; srcBytes then stays null, and
            // aesDecryptBytes returns null.
            srcBytes = hexToBytes(srcString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] resultBytes = StringCipher.aesDecryptBytes(srcBytes, key);
        if (null == resultBytes) {
            return null;
        }

        String resultString = null;
        try {
            resultString = new String(resultBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return resultString;
    }

    public static byte[] aesDecryptBytes(byte[] contentBytes, String keyStr) {
        byte[] decryptBytes = null;

        try {
            SecretKeySpec key = makeAesKey(keyStr);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptBytes = cipher.doFinal(contentBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptBytes;
    }

    public static String encryptAes(String key, String srcString) {
        byte[] srcBytes = null;
        try {
            srcBytes = srcString.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] resultBytes = StringCipher.aesEncryptBytes(srcBytes, key);
        return toHex(resultBytes);
    }

    public static byte[] aesEncryptBytes(byte[] contentBytes, String keyStr) {
        byte[] encryptBytes = null;

        try {
            SecretKeySpec key = makeAesKey(keyStr);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptBytes = cipher.doFinal(contentBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptBytes;
    }

    /**
     * Needs at least two characters and ignores an odd trailing one: "0a1B" gives 0x0A and 0x1B,
     * and "abc" gives only 0xAB.
     */
    public static byte[] hexToBytes(String hexStr) {
        if ((hexStr == null) || (hexStr.length() < 2)) {
            return new byte[0];
        }

        hexStr = hexStr.toLowerCase();
        byte[] outBytes = new byte[hexStr.length() / 2];
        for (int index = 0; index < outBytes.length; index++) {
            String tempStr = hexStr.substring(index * 2, (index + 1) * 2);
            int tempByte = Integer.parseInt(tempStr, 16) & 0xff;
            outBytes[index] = (byte) tempByte;
        }
        return outBytes;
    }

}
