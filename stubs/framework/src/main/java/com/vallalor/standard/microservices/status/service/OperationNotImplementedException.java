package com.vallalor.standard.microservices.status.service;

/**
 * Stand-in for the framework's exception for a remote UNIMPLEMENTED status.
 */
public class OperationNotImplementedException extends RuntimeException {

    public OperationNotImplementedException(String message, Throwable cause) {
        super(message, cause);
    }
}
