package com.vallalor.standard.grpc;

import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.microservices.context.v1.IActor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ChannelCredentials;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Grpc;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Stand-in for the channel builder of the framework: builds a channel to the target named by the
 * setting {@code <serviceName>.target} and sends the actor of the current gRPC context as
 * metadata.
 */
public final class VallalorGrpc {

    public static final Metadata.Key<String> SITE_LUID_HEADER = Metadata.Key.of("x-actor-site-luid", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> USER_LUID_HEADER = Metadata.Key.of("x-actor-user-luid", Metadata.ASCII_STRING_MARSHALLER);

    private VallalorGrpc() {
    }

    /**
     * @param serviceName The service to reach, e.g. "credentials_service" for the setting
     *                    "credentials_service.target"
     * @param credentials The channel credentials
     * @return A channel builder for the service's target
     * @throws IllegalStateException when the target setting is not set
     */
    public static ManagedChannelBuilder<?> newChannelBuilder(String serviceName, ChannelCredentials credentials) {
        String setting = serviceName + ".target";
        String target = SecretsConfigProvider.getProperty(setting);
        if (target == null || target.isEmpty()) {
            throw new IllegalStateException("The setting " + setting + " is not set");
        }
        return Grpc.newChannelBuilder(target, credentials).intercept(new ActorInterceptor());
    }

    /**
     * Sends the site and user LUIDs of the context's actor with each call.
     */
    private static final class ActorInterceptor implements ClientInterceptor {
        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                                   CallOptions callOptions, Channel next) {
            IActor actor = IActor.CONTEXT_KEY.get();
            return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
                @Override
                public void start(Listener<RespT> responseListener, Metadata headers) {
                    if (actor != null && actor.getSiteLuid() != null) {
                        headers.put(SITE_LUID_HEADER, actor.getSiteLuid());
                    }
                    if (actor != null && actor.getUserLuid() != null) {
                        headers.put(USER_LUID_HEADER, actor.getUserLuid());
                    }
                    super.start(responseListener, headers);
                }
            };
        }
    }
}
