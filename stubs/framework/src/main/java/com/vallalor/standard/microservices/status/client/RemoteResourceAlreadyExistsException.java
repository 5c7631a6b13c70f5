package com.vallalor.standard.microservices.status.client;

/**
 * Stand-in for the framework's exception for a remote ALREADY_EXISTS status.
 */
public class RemoteResourceAlreadyExistsException extends RuntimeException {

    public RemoteResourceAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
