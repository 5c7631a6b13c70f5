package com.elverel.credentials.grpc;

import com.vallalor.standard.microservices.context.v1.IActor;

import java.util.concurrent.Callable;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

/**
 * A call made on behalf of an actor and retried as its policy says.
 *
 * @param <T> The type of the call's result
 */
public class RetryableRequest<T> {

    private final IActor m_actor;
    private final RetryPolicy m_retryPolicy;
    private final Callable<T> m_callable;

    public RetryableRequest(IActor actor, RetryPolicy retryPolicy, Callable<T> callable) {
        m_actor = actor;
        m_retryPolicy = retryPolicy;
        m_callable = callable;
    }

    /**
     * Runs the call, with the actor in its context, until it succeeds or the policy gives up.
     *
     * @return The call's result
     */
    public T call() {
        // An unchecked exception of the last attempt is rethrown as it is; a checked one comes
        // wrapped in a FailsafeException.
        return Failsafe.with(m_retryPolicy).get(() -> ActorHelper.withActor(m_actor).call(m_callable));
    }
}
