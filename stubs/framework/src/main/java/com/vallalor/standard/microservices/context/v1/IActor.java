package com.vallalor.standard.microservices.context.v1;

import io.grpc.Context;

/**
 * Stand-in for the framework's actor: the site and user on whose behalf a call is made.
 */
public interface IActor {

    /**
     * The gRPC context key under which the actor of the current call is held.
     */
    Context.Key<IActor> CONTEXT_KEY = Context.key("actor");

    String getSiteLuid();

    String getUserLuid();
}
