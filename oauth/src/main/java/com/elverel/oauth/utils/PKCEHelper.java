package com.elverel.oauth.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Helper class for PKCE (Proof Key for Code Exchange) authorization code flow.
 * Provides state and code_verifier generation for the OAuth flow.
 *
 */
public class PKCEHelper {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Create code verifier for PKCE (Proof Key for Code Exchange)
     * @return String code verifier
     */
    public static String createCodeVerifier() {
        // 64 random bytes encode to 86 base64url characters without padding, inside the 43 to 128
        // characters PKCE allows for a verifier.
        byte[] code = new byte[64];
        SECURE_RANDOM.nextBytes(code);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(code);
    }

    /**
     * Generate PKCE code_challenge using SHA-256.
     * @param codeVerifier  the code_verifier generated earlier
     * @return base64url-encoded SHA-256 hash (no padding)
     * @throws NoSuchAlgorithmException if SHA-256 is not available
     */
    public static String generateCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The verifier is base64url text, so ASCII encoding loses nothing. This is the S256
        // challenge derived from that exact verifier string.
        byte[] encodedhash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(encodedhash);
    }

    /**
     * Creates a state string
     * @return String state
     */
    public static String createState() {
        // 130 random bits in base 32 give at most 26 characters from 0-9 and a-v, fewer when the
        // leading bits are zero. A '.' can never appear, which StateSigner.sign requires of its
        // token.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
}
