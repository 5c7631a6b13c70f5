package com.elverel.credentials.grpc;

import com.vallalor.standard.microservices.context.v1.IActor;

import io.grpc.Context;

/**
 * Puts the actor of a call into the gRPC context, where the channel's interceptor reads it.
 */
public final class ActorHelper {

    private ActorHelper() {
    }

    /**
     * @param actor The actor on whose behalf calls are made
     * @return The current context with the actor under {@link IActor#CONTEXT_KEY}; run calls in
     * it with {@link Context#call}
     */
    public static Context withActor(IActor actor) {
        return Context.current().withValue(IActor.CONTEXT_KEY, actor);
    }
}
