package com.vallalor.standard.microservices.status.service;

/**
 * Stand-in for the framework's exception for a remote DEADLINE_EXCEEDED status.
 */
public class ServiceDeadlineExceededException extends RuntimeException {

    public ServiceDeadlineExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
