package com.vallalor.standard.microservices.status.service;

/**
 * Stand-in for the framework's exception for any other failed remote status.
 */
public class ServiceInternalErrorException extends RuntimeException {

    public ServiceInternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
