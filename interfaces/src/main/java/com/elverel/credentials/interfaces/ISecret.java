package com.elverel.credentials.interfaces;

/**
 * A single secret value, held either as text or as binary data.
 */
public interface ISecret {

    /**
     * @return The secret as text; throws CredentialsServiceException when the secret is binary
     */
    String getString();

    /**
     * @return A copy of the secret data, or null if there is none
     */
    byte[] getBytes();

    /**
     * @return true if the secret holds binary data
     */
    boolean isBinary();

    /**
     * @return true if the secret holds text
     */
    boolean isString();
}
