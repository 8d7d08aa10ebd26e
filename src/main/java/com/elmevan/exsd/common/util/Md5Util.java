/*
 * Hashes a string with MD5 and returns 32 lowercase hex characters. One lazily created
 * MessageDigest is shared and used inside a synchronized method.
 */
package com.elmevan.exsd.common.util;

import java.security.MessageDigest;

public class Md5Util {

    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    private static MessageDigest digest = null;

    /**
     * Maps the signed byte to 0..255 first: -1 becomes 255, giving digits 15 and 15, so "FF".
     */
    private static String byteToHex(byte value) {
        int v = value;
        if (v < 0) {
            v += 256;
        }
        int d1 = v / 16;
        int d2 = v % 16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }

    public static String md5(String value) throws Exception {
        return computeMd5(value);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(byteToHex(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Replaces the shared digest. computeMd5 calls this on first use, so callers need not.
     */
    public static void init() throws Exception {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /**
     * Synchronized because the shared digest is used across calls. A null value returns null, and
     * the text is encoded with the platform default charset before hashing.
     */
    private static synchronized String computeMd5(String value) throws Exception {
        String result = null;
        if (value != null) {
            if (digest == null) {
                init();
            }
            byte[] bytes = digest.digest(value.getBytes());
            // The hex is built uppercase and lowered here, so byte 0x0A ends as "0a".
            result = bytesToHex(bytes).toLowerCase();
        }
        return result;
    }

}
