/*
 * Checks how CredentialsServiceException builds its message, error code and metadata from each of
 * its constructors.
 */
package com.elverel.credentials.interfaces.exceptions;

import static org.junit.jupiter.api.Assertions.*;

import com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CredentialsServiceExceptionTest {

    @Test
    void messageCarriesTheErrorCodeSuffix() {
        // The message is the given text followed by " (errorCode=N)", where N is the code's
        // number.
        assertEquals("bad (errorCode=185003)",
                new CredentialsServiceException(CredentialsServiceErrorCode.INVALID_ARGUMENT, "bad").getMessage());
        assertEquals(" (errorCode=185000)",
                new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIAL_NOT_FOUND).getMessage());
        // A null message becomes empty, and a null code prints as "unknown" instead of failing.
        assertEquals(" (errorCode=unknown)", new CredentialsServiceException(null, (String) null).getMessage());

        IllegalStateException cause = new IllegalStateException("down");
        CredentialsServiceException fromCause =
                new CredentialsServiceException(CredentialsServiceErrorCode.PERMISSION_DENIED, cause);
        // With both a code and a cause, the message starts from the cause's toString and the same
        // cause object is kept.
        assertEquals(cause.toString() + " (errorCode=185002)", fromCause.getMessage());
        assertSame(cause, fromCause.getCause());

        CredentialsServiceException bare = new CredentialsServiceException(cause);
        // A cause alone adds no suffix and falls back to the internal error code; the no-argument
        // form has code NONE.
        assertEquals(cause.toString(), bare.getMessage());
        assertEquals(CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR, bare.getErrorCode());
        assertEquals(CredentialsServiceErrorCode.NONE, new CredentialsServiceException().getErrorCode());
    }

    @Test
    void metadataNamesTheCodeAndItsNumber() {
        assertEquals(Map.of("domainErrorCode", "150005", "domainErrorCodeName", "SECRET_DATA_INCORRECT_FORMAT"),
                new CredentialsServiceException(CredentialsServiceErrorCode.SECRET_DATA_INCORRECT_FORMAT, "x")
                        .getErrorMetaData());
    }
}
