/*
 * Offers one static helper; the checked exception is declared even though every Java platform must
 * supply MD5.
 */
package com.obvifen.commonsdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * The MD5 digest of the UTF-8 bytes of src, as 32 lower-case hex characters.
     */
    public static String md5Digest(String src) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
        StringBuilder buf = new StringBuilder();
        for (byte b : digest) {
            // Bytes are printed as unsigned two-digit hex, so -1 gives ff and 10 gives 0a.
            buf.append(String.format("%02x", b));
        }
        return buf.toString();
    }
}
