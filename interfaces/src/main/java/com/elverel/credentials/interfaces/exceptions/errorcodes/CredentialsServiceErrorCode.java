package com.elverel.credentials.interfaces.exceptions.errorcodes;

public enum CredentialsServiceErrorCode {
    /**
     * NONE is the code of an exception built with no arguments.
     */
    NONE(0),
    // The service could not find the passed credential
    CREDENTIAL_NOT_FOUND(185000),
    // The credential already exists
    CREDENTIAL_ALREADY_EXISTS(185001),
    // The service does not have the passed identity permissions to create a credential
    PERMISSION_DENIED(185002),
    // Invalid argument supplied
    INVALID_ARGUMENT(185003),
    // Credentials Service internal error
    CREDENTIALS_SERVICE_INTERNAL_ERROR(150004),
    // Secret Data is incorrect format
    SECRET_DATA_INCORRECT_FORMAT(150005)
    ;


    /*
        Instance variables for this enum class
     */
    private int m_errorCode;

    /*
        Constructor for the enum
     */
    CredentialsServiceErrorCode(final int errorCode) {
        // These numbers appear in exception messages and error metadata. Changing one changes what
        // callers see.
        this.m_errorCode = errorCode;
    }

    /**
     * Getter for error code of this specified error
     *
     * @return The numeric error code
     */
    public int getErrorCode() {
        return m_errorCode;
    }
}
