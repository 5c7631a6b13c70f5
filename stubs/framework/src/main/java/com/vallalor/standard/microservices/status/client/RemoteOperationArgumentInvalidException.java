package com.vallalor.standard.microservices.status.client;

/**
 * Stand-in for the framework's exception for a remote INVALID_ARGUMENT status.
 */
public class RemoteOperationArgumentInvalidException extends RuntimeException {

    public RemoteOperationArgumentInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
