package com.vallalor.standard.grpc.client;

import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.client.RemoteOperationPermissionDeniedException;
import com.vallalor.standard.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.vallalor.standard.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.standard.microservices.status.service.OperationNotImplementedException;
import com.vallalor.standard.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.standard.microservices.status.service.ServiceInternalErrorException;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;

import io.grpc.StatusRuntimeException;

import java.util.function.Supplier;

/**
 * Stand-in for the framework's gRPC call helper: runs a call and turns a failed status into the
 * framework's exception for its code.
 */
public final class GrpcCall {

    private GrpcCall() {
    }

    /**
     * Runs one unary call.
     *
     * @param service The name of the called service
     * @param method The name of the called method
     * @param call The call
     * @return The call's answer
     */
    public static <T> T unary(String service, String method, Supplier<T> call) {
        try {
            return call.get();
        } catch (StatusRuntimeException e) {
            String message = service + "." + method + " failed: " + e.getMessage();
            switch (e.getStatus().getCode()) {
                case NOT_FOUND:
                    throw new RemoteResourceNotFoundException(message, e);
                case ALREADY_EXISTS:
                    throw new RemoteResourceAlreadyExistsException(message, e);
                case PERMISSION_DENIED:
                    throw new RemoteOperationPermissionDeniedException(message, e);
                case INVALID_ARGUMENT:
                    throw new RemoteOperationArgumentInvalidException(message, e);
                case UNIMPLEMENTED:
                    throw new OperationNotImplementedException(message, e);
                case DEADLINE_EXCEEDED:
                    throw new ServiceDeadlineExceededException(message, e);
                case UNAVAILABLE:
                    throw new ServiceUnavailableException(message, e);
                default:
                    throw new ServiceInternalErrorException(message, e);
            }
        }
    }
}
