package com.vallalor.standard.microservices.status.client;

/**
 * Stand-in for the framework's exception for a remote PERMISSION_DENIED status.
 */
public class RemoteOperationPermissionDeniedException extends RuntimeException {

    public RemoteOperationPermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
