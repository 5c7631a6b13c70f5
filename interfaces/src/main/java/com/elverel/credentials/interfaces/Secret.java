package com.elverel.credentials.interfaces;

import com.google.common.base.Objects;
import com.elverel.credentials.interfaces.exceptions.CredentialsServiceException;
import com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Implementation of the ISecret interface. This class represents a Secret that could either be
 * a string or byte[].
 *
 * You create instances of this using the public static methods
 *   Secret.newSecret(byte[] data)
 *   Secret.newSecret(String data)
 *
 * Once created, the secret of this instance can be accessed but not changed.
 */
public final class Secret implements ISecret {

  /**
   * Create an ISecret from a String.
   *
   * @param data String secret
   * @return An ISecret implementation that holds this data
   */
  public static Secret newSecret(String data) {
    // A null string gives a text secret with no data, which getString turns into "" rather than
    // throwing.
    if (data != null) {
      // getBytes always returns a new array, so no caller can reach the stored bytes.
      return new Secret(data.getBytes(StandardCharsets.UTF_8), true);
    }
    return new Secret(null, true);
  }

  /**
   * Create an ISecret from binary data. The data is copied.
   *
   * @param data Byte[] secret
   * @return An ISecret implementation that holds this data
   */
  public static Secret newSecret(byte[] data) {
    if (data != null) {
      // Copying stops later changes to the caller's array from altering this secret.
      return new Secret(Arrays.copyOf(data, data.length), false);
    }
    return new Secret(null, false);
  }

  /*
     The private instance variables, as you can see we're really doing the same thing between
     text and data except one is encoded and one is raw. We're converting text
     strings into byte[] and treating things the same with the exception of getBytes and
     getString which will operate a bit differently based on the ISecret
   */
  private final byte[] m_data;
  /**
   * This flag decides whether getString is allowed; it also takes part in equals and hashCode.
   */
  private final boolean m_isUtf8;

  /**
   * Create a class that either represents binary or textual data. Since the internal structure
   * we're storing this in is just data, we can convert text to data for internal purposes and
   * then convert data back to text on request.
   *
   * @param data Some bytes perhaps expected to be UTF-8 encoded, in which case convert when getString() is called
   * @param isUtf8 True to treat this as text, False to treat as binary
   */
  private Secret(byte[] data, boolean isUtf8) {
    m_data = data;
    m_isUtf8 = isUtf8;
  }

  /**
   * Support equality checking between secret instances. Secrets are equal only if both
   * are of the same kind (text or binary) and hold the same data.
   *
   * @param o The other object
   * @return True if this obj is understood to be equivalent, false otherwise.
   */
  @Override
  public boolean equals(Object o) {

    // Same object? That's easy
    if (this == o) return true;

    // Invalid instance always returns false
    if (o == null || getClass() != o.getClass()) return false;

    // We have some understanding of this instance, compare based on data
    Secret secret = (Secret) o;
    // The kind must match too: "abc" as text is not equal to the same three bytes made binary.
    return m_isUtf8 == secret.m_isUtf8 && Arrays.equals(m_data, secret.m_data);
  }

  /**
   * Support hash based data types (HashMap etc) for this class
   * @return The object's computed hashcode
   */
  @Override
  public int hashCode() {
    // The kind flag is hashed with the bytes so that equals and hashCode stay consistent.
    return Objects.hashCode(Arrays.hashCode(m_data), Objects.hashCode(m_isUtf8));
  }

  /**
   * Return the sentry toString() string for a Secret
   *
   * @return A 8 asterisk String
   */
  @Override
  public String toString() {
    // The value is always masked so that logging a secret never prints its data.
    return "********";
  }

  /**
   * If we're a String Secret, then get the password string
   *
   * @return The string secret if available, or a CredentialsServiceException is thrown
   */
  @Override
  public String getString() {
    // Shouldn't construct this way but okay...
    if (m_data == null) {
      // This check comes before the kind check, so a binary secret with no data also returns ""
      // instead of throwing.
      return "";
    }

    // I have text, so just send this back as a String
    if (m_isUtf8) {
      return new String(m_data, StandardCharsets.UTF_8);
    }

    // I'm binary, so you can't call me please
    throw new CredentialsServiceException(
        CredentialsServiceErrorCode.SECRET_DATA_INCORRECT_FORMAT,
        "Secret was binary, expected text.");
  }

  /**
   * Get a copy of the secret bytes
   *
   * @return A copy of the secret data, or null if there is none
   */
  @Override
  public byte[] getBytes() {
    // This returns a copy, so changes by the caller cannot affect this secret.
    return m_data != null ? Arrays.copyOf(m_data, m_data.length) : null;
  }

  /**
   * Is this a binary ISecret?
   * @return true if it is, false otherwise
   */
  @Override
  public boolean isBinary() {
    return !m_isUtf8;
  }

  /**
   * Is this a String ISecret?
   * @return true if it is, false otherwise
   */
  @Override
  public boolean isString() {
    return m_isUtf8;
  }
}
