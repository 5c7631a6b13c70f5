package com.vallalor.standard.microservices.status.client;

/**
 * Stand-in for the framework's exception for a remote NOT_FOUND status.
 */
public class RemoteResourceNotFoundException extends RuntimeException {

    public RemoteResourceNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
