/*
 * Hashes text with MD5 into a 32-character hex string, which ImageCache lower-cases into file
 * names.
 */
package com.telvenor.ic.base.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signatures.
 */
public final class SignUtil {

    private SignUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes of the input as upper-case hex (callers lower-case it).
     */
    public static String sign(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff reads the byte as 0 to 255, so byte -1 prints FF and every
                // byte takes two digits.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions become unchecked; Java platforms must supply MD5 and UTF-8.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
