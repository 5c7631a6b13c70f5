package com.elverel.oauth.utils;

import java.security.MessageDigest;

/**
 * Compares secrets in a time that does not depend on where they differ.
 */
public final class ConstantTimeComparison {

    private ConstantTimeComparison() {}

    /**
     * @return true if both arrays hold the same bytes
     */
    public static boolean equalsConstantTime(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
