package com.vallalor.standard.microservices.status.service;

/**
 * Stand-in for the framework's exception for a remote UNAVAILABLE status.
 */
public class ServiceUnavailableException extends RuntimeException {

    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
