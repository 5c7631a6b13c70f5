package com.elverel.credentials.interfaces.exceptions;

import com.google.common.collect.ImmutableMap;
import com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;

import java.util.Map;

public class CredentialsServiceException extends RuntimeException {

    /**
     * Default constructor
     */
    public CredentialsServiceException() {
        // This leaves the message null, and the error code is NONE rather than unset.
        m_errorCode = CredentialsServiceErrorCode.NONE;
    }

    /**
     * Constructs a message using the error code.
     * @param error {@link CredentialsServiceErrorCode}
     */
    public CredentialsServiceException(final CredentialsServiceErrorCode error) {
        // With no message, the text is only the suffix, for example " (errorCode=185003)".
        super(CredentialsServiceException.constructMessageWithErrorCode(error, (String) null));
        this.m_errorCode = error;

    }

    /**
     * Constructs a message with the message string passed.
     * @param error {@link CredentialsServiceErrorCode}
     * @param message Error message.
     */
    public CredentialsServiceException(final CredentialsServiceErrorCode error, final String message) {
        // For example, INVALID_ARGUMENT with "bad" gives "bad (errorCode=185003)".
        super(CredentialsServiceException.constructMessageWithErrorCode(error, message));
        this.m_errorCode = error;
    }

    /**
     * Constructs a message with the message string passed and keeps the cause
     * @param error {@link CredentialsServiceErrorCode}
     * @param message Error message
     * @param cause The causing exception
     */
    public CredentialsServiceException(final CredentialsServiceErrorCode error, final String message, final Throwable cause) {
        super(CredentialsServiceException.constructMessageWithErrorCode(error, message), cause);
        this.m_errorCode = error;
    }

    /**
     * Constructs a message from the string representation of the cause
     * @param error {@link CredentialsServiceErrorCode}
     * @param cause The causing exception.
     */
    public CredentialsServiceException(final CredentialsServiceErrorCode error, final Throwable cause) {
        // The message is the cause's toString followed by the error code suffix.
        super(CredentialsServiceException.constructMessageWithErrorCode(error, cause), cause);
        this.m_errorCode = error;
    }

    public CredentialsServiceException(final Throwable cause) {
        super(cause);
        // A cause with no error code counts as an internal error. The message is the cause's
        // toString, with no code suffix.
        this.m_errorCode = CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR;
    }

    /**
     * Getter for error code.
     * @return Error code.
     */
    public CredentialsServiceErrorCode getErrorCode() {
        return m_errorCode;
    }

    /**
     * Returns the error code and its name as metadata.
     * @return a map of tag name to tag value.
     */
    public Map<String, String> getErrorMetaData() {

        // Both values come from the error code, so this throws if it is null.
        return ImmutableMap.of("domainErrorCode", Integer.toString(getErrorCode().getErrorCode()), "domainErrorCodeName", m_errorCode.toString());
    }

    private static String constructMessageWithErrorCode(final CredentialsServiceErrorCode error, final Throwable cause) {
        String message = cause == null ? null : cause.toString();
        return CredentialsServiceException.constructMessageWithErrorCode(error, message);
    }

    private static String constructMessageWithErrorCode(final CredentialsServiceErrorCode error, final String message) {
        // A null error code still yields a message, with "unknown" in place of the number.
        final String errorCodeString = error ==null ? " (errorCode=unknown)" : " (errorCode=" + error.getErrorCode() +")";
        return message == null ? errorCodeString : message + errorCodeString;
    }

    /**
     * Error code of this exception; NONE when none was given.
     */
    private CredentialsServiceErrorCode m_errorCode;
}
