package com.melvolio.launcher.wallpaperstore.util;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * Returns the MD5 digest of the text as a lowercase hex string, or null on failure.
     */
    public static String md5(String plainText) {
        // Null input or a missing MD5 algorithm ends in the catch, and the method returns null.
        String re_md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes());
            re_md5 = toHex(md.digest());
        } catch (Exception e) {
            return re_md5;
        }
        return re_md5;
    }

    /**
     * Converts bytes to a lowercase hex string; returns null for null input.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return null;
        final char[] hexDigits = {'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // A 16-byte MD5 digest gives 32 hex characters.
        int j = bytes.length;
        StringBuilder sb = new StringBuilder(2 * j);
        // Masking before the shift stops sign extension on negative bytes. For example, byte 0xAB
        // yields "a" and then "b".
        for (int i = 0; i < j; i++) {
            // high nibble
            sb.append(hexDigits[(bytes[i] & 0xf0) >>> 4]);
            // low nibble
            sb.append(hexDigits[bytes[i] & 0xf]);
        }
        return sb.toString();
    }
}
