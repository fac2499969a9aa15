/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as exactly 32 lowercase hex
 * digits. A missing encoding or algorithm is rethrown wrapped in a RuntimeException, so callers
 * handle no checked exceptions.
 */
package ru.cyvatix.core.search.params;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides a method for md5 computing.
 */
public class Md5Util {
    private static final String ENCODING = "UTF-8";
    private static final String ALGORITHM = "MD5";

    public static String md5(String text) {
        byte[] bytes;
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            digest.reset();
            bytes = digest.digest(text.getBytes(ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        String hexdigest = toHex(bytes);
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0A prints as only 31
        // digits; zeros are prepended until the text is 32 long.
        while (32 - hexdigest.length() > 0) {
            hexdigest = "0" + hexdigest;
        }
        return hexdigest;
    }

    private static String toHex(final byte[] buf) {
        // Signum 1 reads the bytes as a non-negative number, so a high first bit never yields a
        // minus sign.
        return new BigInteger(1, buf).toString(16).toLowerCase();
    }
}
