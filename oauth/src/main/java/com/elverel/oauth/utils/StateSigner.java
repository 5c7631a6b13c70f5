package com.elverel.oauth.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and verifies signed OAuth state tokens for connector binding.
 *
 * <p>Tampering with the state results in an authentication failure, preventing an attacker from
 * changing the minted connectorId in the state string.
 *
 */
public final class StateSigner {
  private static final Logger LOGGER = LoggerFactory.getLogger(StateSigner.class);

  private static final String HMAC_ALGORITHM = "HmacSHA256";
  private static final String VERSION = "v1";
  private static final String DELIMITER = ".";

  /** In-memory per-JVM secret used to validity check the state connector binding. */
  private static final byte[] SECRET = generateSecret();

  private StateSigner() {}

  /**
   * 32 bytes match the 256-bit HMAC-SHA256 size. The key exists only in this JVM, so a state
   * signed before a restart or by another instance fails verification.
   */
  private static byte[] generateSecret() {
    final byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    return secret;
  }

  /**
   * Generates a signed state string binding the connectorId to the random state token.
   *
   * @param connectorId the connector id to bind to
   * @param randomToken the random token from {@link PKCEHelper#createState()}
   * @return the full signed state string
   */
  public static String sign(final String connectorId, final String randomToken) {
    // '.' separates the fields, and rejecting it in both inputs keeps the result splitting into
    // exactly four parts. Empty strings are allowed. Example: sign("c1", "abc") gives
    // "v1.c1.abc.<mac>".
    if (connectorId == null || connectorId.contains(DELIMITER)) {
      throw new IllegalArgumentException("connectorId must be non-null and must not contain '.'");
    }
    if (randomToken == null || randomToken.contains(DELIMITER)) {
      throw new IllegalArgumentException("randomToken must be non-null and must not contain '.'");
    }
    // The version is inside the signed payload, so changing it breaks the MAC.
    final String payload = VERSION + DELIMITER + connectorId + DELIMITER + randomToken;
    final String hmac = hmac(payload);
    return payload + DELIMITER + hmac;
  }

  /**
   * Verifies the signed state by checking the HMAC, then checks the connector binding.
   *
   * @param state the full signed state string
   * @param expectedConnectorId the connector id from the completing flow
   * @return the original randomToken
   * @throws GeneralSecurityException if the HMAC check fails or if the connector ID in the state
   *     does not match the expected value
   */
  public static String verifyAndExtractToken(final String state, final String expectedConnectorId)
      throws GeneralSecurityException {
    if (state == null || state.isEmpty()) {
      throw new GeneralSecurityException(
          "State connector binding failed: state is null or empty.");
    }
    // Limit -1 keeps trailing empty fields. "v1.c1.abc." therefore counts as four parts with an
    // empty MAC, not three parts.
    final String[] parts = state.split("\\" + DELIMITER, -1);
    if (parts.length != 4) {
      throw new GeneralSecurityException(
          "State connector binding failed: expected 4 parts, got " + parts.length + ".");
    }
    final String version = parts[0];
    final String connectorId = parts[1];
    final String randomToken = parts[2];
    final String receivedHmac = parts[3];

    // The version is checked before the MAC, so an unknown version fails with its own message.
    if (!VERSION.equals(version)) {
      throw new GeneralSecurityException(
          "State connector binding failed: unknown version '" + version + "'.");
    }

    // The payload is rebuilt exactly as sign builds it, so any change to connectorId or
    // randomToken changes the expected MAC.
    final String payload = VERSION + DELIMITER + connectorId + DELIMITER + randomToken;
    final String expectedHmac = hmac(payload);
    // The MAC is checked before the connector id, so an unsigned or altered state fails here
    // whatever connector it names.
    if (!ConstantTimeComparison.equalsConstantTime(
        expectedHmac.getBytes(StandardCharsets.UTF_8), receivedHmac.getBytes(StandardCharsets.UTF_8))) {
      LOGGER.error("State connector binding failed: HMAC mismatch.");
      throw new GeneralSecurityException("State connector binding failed: HMAC mismatch.");
    }

    // This runs only after the MAC passes, so a mismatch means a validly signed state minted for
    // another connector. A null expectedConnectorId always fails.
    if (!connectorId.equals(expectedConnectorId)) {
      LOGGER.error(
          "State connector binding failed: connector id mismatch. "
              + "Expected the flow's connector but the signed state was minted for a different connector.");
      throw new GeneralSecurityException(
          "State connector binding failed: connector id in state does not match the completing"
              + " connector.");
    }

    return randomToken;
  }

  /**
   * A new Mac is created on each call with the per-JVM SECRET. The output is 43 base64url
   * characters (32 bytes, no padding) and never contains '.'.
   */
  private static String hmac(final String data) {
    try {
      final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(new SecretKeySpec(SECRET, HMAC_ALGORITHM));
      final byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    } catch (GeneralSecurityException e) {
      // The error is rethrown unchecked because every Java platform must provide HmacSHA256.
      throw new IllegalStateException("Failed to compute HMAC for state connector binding.", e);
    }
  }
}
