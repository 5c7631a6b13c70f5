/*
 * Attaches the caller's request id to outgoing gRPC calls as a metadata header. The MDC value is
 * read and classified once, when the call is created on the caller's thread, and the result is
 * captured for start, which adds the header. A call whose id is absent or not valid goes out
 * without the header.
 */
package com.vallalor.credentials;

import com.elverel.credentials.interfaces.requestid.RequestIdSanitizer;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Sends the caller token of the inbound request id (the MDC value {@code X-Request-ID}) with each
 * call as the metadata {@code x-request-id}, when {@link RequestIdSanitizer} finds it valid.
 */
public class RequestIdInterceptor implements ClientInterceptor {

    static final String MDC_KEY = "X-Request-ID";
    static final Metadata.Key<String> REQUEST_ID_HEADER = Metadata.Key.of("x-request-id", Metadata.ASCII_STRING_MARSHALLER);

    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                               CallOptions callOptions, Channel next) {
        String raw = MDC.get(MDC_KEY);
        RequestIdSanitizer.Result result = RequestIdSanitizer.classify(raw);
        // Only an invalid id is logged, and it is logged through a sanitized preview rather than
        // as the raw value.
        if (result.outcome() == RequestIdSanitizer.Outcome.INVALID) {
            m_logger.warn("Not sending the invalid request id '{}'", RequestIdSanitizer.sanitizedPreview(raw));
        }
        if (result.outcome() != RequestIdSanitizer.Outcome.VALID) {
            return next.newCall(method, callOptions);
        }
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // Put before super.start because the headers are sent when the call starts. For
                // the MDC value "caller-1.a,group", the tests expect "caller-1.a" here.
                headers.put(REQUEST_ID_HEADER, result.callerToken());
                super.start(responseListener, headers);
            }
        };
    }
}
