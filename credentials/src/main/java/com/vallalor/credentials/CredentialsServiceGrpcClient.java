/*
 * Client for the remote credentials and OAuth gRPC services: each public method builds a protobuf
 * request, sends one unary call through GrpcCall, and converts the reply into the domain types.
 * Both blocking stubs are created lazily on first use and share one managed channel, which the
 * shutdown hook closes when the Spring bean is destroyed. Writes and the single-model lookup run
 * under the actor through ActorHelper. Reads and the OAuth calls go through RetryableRequest with
 * a retry policy built per RPC from configuration. Most methods log failures and map them to
 * CredentialsServiceException through grpcToDomainException.
 */
package com.vallalor.credentials;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.connect.oauthservice.OAuthServiceProto;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.credentials.v1.CredentialsServiceGrpc;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;
import com.vallalor.standard.grpc.VallalorGrpc;
import com.vallalor.standard.grpc.client.GrpcCall;
import com.vallalor.standard.grpc.config.SecretsConfigProvider;
import com.vallalor.standard.microservices.context.v1.IActor;
import com.vallalor.standard.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.standard.microservices.status.client.RemoteOperationPermissionDeniedException;
import com.vallalor.standard.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.vallalor.standard.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.standard.microservices.status.service.OperationNotImplementedException;
import com.vallalor.standard.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.standard.microservices.status.service.ServiceInternalErrorException;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;
import com.elverel.credentials.grpc.ActorHelper;
import com.elverel.credentials.grpc.RetryableRequest;
import com.elverel.credentials.interfaces.CredentialMessage;
import com.elverel.credentials.interfaces.CredentialModel;
import com.elverel.credentials.interfaces.ICredentialModel;
import com.elverel.credentials.interfaces.ICredentialTarget;
import com.elverel.credentials.interfaces.ISecrets;
import com.elverel.credentials.interfaces.exceptions.CredentialsServiceException;
import com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;
import com.elverel.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.elverel.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.elverel.credentials.interfaces.oauthservice.ValidateCustomOAuthConfigResponse;
import com.elverel.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.elverel.credentials.util.CredentialsServiceProtoConverter;
import com.elverel.credentials.util.KeychainValueUtil;
import com.elverel.credentials.util.OAuthServiceProtoConverter;

import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;

import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Class used to call the CredentialsService's gRPC endpoints.
 */
@Lazy
@Component
public class CredentialsServiceGrpcClient {

    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    /**
     * Null until the first stub is requested and then shared by both stubs, so calling shutdown
     * before any RPC has been made does nothing. It is volatile so that the unlocked null checks
     * in the stub getters see a fully published reference.
     */
    private volatile ManagedChannel m_channel;
    /**
     * Volatile because getCredentialsStub reads it outside the lock in its double-checked
     * initialisation.
     */
    private volatile CredentialsServiceGrpc.CredentialsServiceBlockingStub m_credentialsStub;
    /**
     * Volatile for the same double-checked initialisation in getOAuthStub. It is built on the same
     * channel as the credentials stub.
     */
    private volatile OAuthServiceGrpc.OAuthServiceBlockingStub m_oauthStub;

    /**
     * Source of the retry settings, which are read each time getRetryPolicy builds a policy rather
     * than once at startup.
     */
    private IAppConfig m_appConfig;

    /**
     * Logical service name passed both to the channel builder and to every GrpcCall.unary
     * invocation.
     */
    private static final String SERVICE_NAME = "credentials_service";

    /**
     * Allow-list of filter keys that listCredentialsByFilters forwards. Any other key is logged
     * and left out of the request.
     */
    private static final List<String> LIST_CRED_FILTERS = Arrays.asList("class", "username", "instanceUrl", "role",
            "oauthConfigId", "subclass", "port", "session");

    @Autowired
    public CredentialsServiceGrpcClient(Environment env, IAppConfig appConfig) {
        // Registers the Spring Environment's property lookup with SecretsConfigProvider here in
        // the constructor, before any channel can exist, because channels are only built later on
        // first stub use.
        SecretsConfigProvider.install(env::getProperty);
        m_appConfig = appConfig;
    }

    /**
     * Get the gRPC stub, creating the channel and stub if necessary.
     *
     * @return the gRPC blocking stub
     */
    private CredentialsServiceGrpc.CredentialsServiceBlockingStub getCredentialsStub() {
        // Double-checked initialisation: the unlocked read is the fast path once the stub exists,
        // and the second check under the lock stops two threads from each building a stub.
        if (m_credentialsStub == null) {
            synchronized (this) {
                if (m_credentialsStub == null) {
                    // Called while holding the lock on this, which is the same lock getOAuthStub
                    // uses, so the shared channel is created at most once even when both stubs are
                    // first requested at the same time.
                    ensureChannel();
                    m_credentialsStub = CredentialsServiceGrpc.newBlockingStub(m_channel);
                }
            }
        }
        return m_credentialsStub;
    }

    /**
     * Same lazy double-checked pattern as getCredentialsStub, but for the OAuth service, reusing
     * the shared channel.
     */
    private OAuthServiceGrpc.OAuthServiceBlockingStub getOAuthStub() {
        if (m_oauthStub == null) {
            synchronized (this) {
                if (m_oauthStub == null) {
                    ensureChannel();
                    m_oauthStub = OAuthServiceGrpc.newBlockingStub(m_channel);
                }
            }
        }
        return m_oauthStub;
    }

    /**
     * Creates and caches the managed channel to the remote CredentialsService gRPC, this is important for closing
     * the channel later.
     */
    private void ensureChannel() {
        // Not synchronized itself; it relies on both stub getters calling it while holding the
        // lock on this.
        if (m_channel == null) {
            // Builds the channel with InsecureChannelCredentials and a RequestIdInterceptor, so
            // every call made through either stub passes through that interceptor.
            m_channel = VallalorGrpc.newChannelBuilder(SERVICE_NAME, InsecureChannelCredentials.create())
                    .intercept(new RequestIdInterceptor())
                    .build();
        }
    }

    /**
     * Runs on bean destruction: a graceful shutdown first, then a forced one if calls are still in
     * flight.
     */
    @PreDestroy
    public void shutdown() {
        // Skips the channel if it was never created or has already been shut down, so the method
        // can be called more than once.
        if (m_channel != null && !m_channel.isShutdown()) {
            m_channel.shutdown();

            try {
                // Waits up to 5 seconds for in-flight calls. Counting the forced phase, shutdown
                // can block for roughly 7 seconds in the worst case.
                if (!m_channel.awaitTermination(5, TimeUnit.SECONDS)) {
                    // graceful shutdown did not finish in time; force it and wait briefly
                    m_channel.shutdownNow();
                    m_channel.awaitTermination(2, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ie) {
                // If the thread is interrupted while waiting, the channel is forced closed and the
                // interrupt flag is set again so callers can still see the interruption.
                m_channel.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds a new Failsafe policy on each call from three settings. The timeout key is per RPC,
     * e.g. credentials_service.totalSeconds.listCredentials, and defaults to 5 seconds. The
     * backoff defaults to 50 ms and maxRetries defaults to 0, so by default one attempt is made.
     * For example, with maxRetries set to 3, up to 4 attempts are made 50 ms apart, all within 5
     * seconds. Only the three listed exception types trigger a retry.
     */
    private RetryPolicy getRetryPolicy(String rpcName) {
        int totalTimeoutSeconds = m_appConfig.getProperty("credentials_service.totalSeconds." + rpcName, Integer.class).orElse(5);
        int delayMs = m_appConfig.getProperty("credentials_service.grpcBackoffMs", Integer.class).orElse(50);
        int maxRetries = m_appConfig.getProperty("credentials_service.maxRetries", Integer.class).orElse(0);
        return new RetryPolicy()
                .withMaxRetries(maxRetries)
                .withDelay(delayMs, TimeUnit.MILLISECONDS)
                .withMaxDuration(totalTimeoutSeconds, TimeUnit.SECONDS)
                .retryOn(Lists.newArrayList(ServiceUnavailableException.class, ServiceDeadlineExceededException.class, IllegalStateException.class));
    }

    /**
     * Create a credential resource via the credentials service.
     *
     * @param actor the actor
     * @param target target resource to create a credential contact with
     * @param secrets credential data
     * @param principalType type of principal to create a credential on behalf of
     * @param sessionId tdsclient session ID that is credential owner, if any
     *
     * @return a LUID of the credential resource created
     */
    public String createCredential(IActor actor, ICredentialTarget target, ISecrets secrets,
                                          CredentialsServiceProtobuf.Principal.PrincipalType principalType, String sessionId) {
        // The try also covers building the message, so a failure in conversion or in
        // secrets.asStringMap is mapped through grpcToDomainException like an RPC error.
        try {
            CredentialsServiceProtobuf.CredentialMessage credentialMessage =
                    buildCredentialMessageProtobuf(actor, target, secrets.asStringMap(), principalType, sessionId);

            // Runs under the actor through ActorHelper rather than RetryableRequest, so no retry
            // policy from getRetryPolicy applies to this write.
            CredentialsServiceProtobuf.CredentialId responseLuid =
                    ActorHelper.withActor(actor).call(() -> GrpcCall.unary(SERVICE_NAME, "createCredential", () -> getCredentialsStub().createCredential(credentialMessage)));

            // Returns only the LUID the service assigned; no other part of the created credential
            // is returned.
            return responseLuid.getLuid();
        } catch (Exception e) {
            throw grpcToDomainException("createCredential", e);
        }
    }

    /**
     * Update a credential via the credentials service.
     *
     * @param actor the actor
     * @param credentialLuid LUID of the credential being updated
     * @param secrets secrets data for the new version of the credential
     */
    public void updateCredential(IActor actor, String credentialLuid, ISecrets secrets) {
        try {
            // The request carries just the LUID and the serialized secrets; the target and owner
            // stored with the credential are not sent.
            CredentialsServiceProtobuf.UpdateCredentialRequest request =
                    buildUpdateCredentialRequestProtobuf(credentialLuid, secrets.asStringMap());

            ActorHelper.withActor(actor).call(() -> GrpcCall.unary(SERVICE_NAME, "updateCredential", () -> getCredentialsStub().updateCredential(request)));
        } catch (Exception e) {
            throw grpcToDomainException("updateCredential", e);
        }
    }

    /**
     * Sends a bare CredentialId built from luid and returns nothing; a missing credential arrives
     * as CREDENTIAL_NOT_FOUND when the remote raises RemoteResourceNotFoundException.
     */
    public void deleteCredential(IActor actor, String luid) {
        try {
            ActorHelper.withActor(actor).call(() -> GrpcCall.unary(SERVICE_NAME, "deleteCredential", () -> getCredentialsStub().deleteCredential(
                    CredentialsServiceProtobuf.CredentialId.newBuilder().setLuid(luid).build())));
        } catch (Exception e) {
            throw grpcToDomainException("deleteCredential", e);
        }
    }

    public List<ICredentialModel> listCredentials(IActor actor, String targetClass) {
        try {

            // Filters on the "class" key alone, with targetClass as its single value.
            CredentialsServiceProtobuf.ListCredentialsRequest listCredentialsRequest =
                    CredentialsServiceProtobuf.ListCredentialsRequest.newBuilder()
                            .putFilters("class", CredentialsServiceProtobuf.ListCredentialsRequest.FilterValues.newBuilder().addData(targetClass).build())
                            .build();

            // Wrapped in RetryableRequest under the "listCredentials" policy. The lambda calls
            // getCredentialsStub on every attempt, so the stub is resolved lazily on the first
            // try.
            RetryableRequest<CredentialsServiceProtobuf.ListCredentialsResponse> request = new RetryableRequest<>(
                    actor, getRetryPolicy("listCredentials"),
                    () -> GrpcCall.unary(SERVICE_NAME, "listCredentials", () -> getCredentialsStub().listCredentials(listCredentialsRequest))
            );

            CredentialsServiceProtobuf.ListCredentialsResponse response = request.call();

            // Each protobuf model is converted one by one; an empty reply gives an empty list, not
            // null.
            return response.getModelsList().stream()
                    .map(cm -> CredentialsServiceProtoConverter.protobufCredentialModelToCredentialModel(cm))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw grpcToDomainException("listCredentials", e);
        }
    }

    public List<ICredentialModel> listCredentialsForSession(IActor user, String sessionId) {
        // Shortcut for listCredentialsByFilters with only the "session" key holding the single
        // session ID.
        return listCredentialsByFilters(user, Map.of("session", Collections.singletonList(sessionId)));
    }

    public List<ICredentialModel> listCredentialsByFilters(IActor user, Map<String, List<String>> filters) {
        try {
            // Copies the keys first, so that removeAll below does not change the caller's map.
            Set<String> filterKeys = new HashSet<>(filters.keySet());
            // What remains after removing the supported keys is the set of unsupported ones. For
            // {"class":[x], "foo":[y]} this leaves [foo], which is logged as a warning.
            filterKeys.removeAll(LIST_CRED_FILTERS);
            if (!filterKeys.isEmpty()) {
                m_logger.warn("Unsupported filter type {} for listCredentialsByFilters.", filterKeys);
            }

            CredentialsServiceProtobuf.ListCredentialsRequest.Builder requestBuilder =
                    CredentialsServiceProtobuf.ListCredentialsRequest.newBuilder();
            // Iterates the allow-list rather than the caller's map, so unsupported keys never
            // reach the request. Keys whose list is missing or empty are skipped, so an empty map
            // produces a request with no filters.
            LIST_CRED_FILTERS.forEach(filter -> {
                List<String> values = filters.get(filter);
                if (values != null && !values.isEmpty()) {
                    CredentialsServiceProtobuf.ListCredentialsRequest.FilterValues.Builder filterBuilder =
                            CredentialsServiceProtobuf.ListCredentialsRequest.FilterValues.newBuilder();
                    // Every value in a list goes into the same FilterValues entry, so a key can
                    // match several values, e.g. two session IDs.
                    values.forEach(v -> filterBuilder.addData(v));
                    requestBuilder.putFilters(filter, filterBuilder.build());
                }
            });
            CredentialsServiceProtobuf.ListCredentialsRequest listCredentialsRequest = requestBuilder.build();

            // Uses the same "listCredentials" retry policy as listCredentials.
            RetryableRequest<CredentialsServiceProtobuf.ListCredentialsResponse> request = new RetryableRequest<>(
                    user, getRetryPolicy("listCredentials"),
                    () -> GrpcCall.unary(SERVICE_NAME, "listCredentials", () -> getCredentialsStub().listCredentials(listCredentialsRequest))
            );

            CredentialsServiceProtobuf.ListCredentialsResponse response = request.call();

            return response.getModelsList().stream()
                    .map(cm -> CredentialsServiceProtoConverter.protobufCredentialModelToCredentialModel(cm))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw grpcToDomainException("listCredentials", e);
        }
    }

    /**
     * Fetches through the retrying getCredentialImpl, then converts the whole protobuf message,
     * secrets included, into a CredentialMessage.
     */
    public CredentialMessage getCredential(IActor actor, String credentialLuid) {
        try {
            final CredentialsServiceProtobuf.CredentialMessage response = getCredentialImpl(actor, credentialLuid);
            return CredentialsServiceProtoConverter.protobufCredentialMessageToCredentialMessage(response);
        } catch (Exception e) {
            throw grpcToDomainException("getCredential", e);
        }
    }

    /**
     * Uses the same fetch as getCredential but returns only the data field, the serialized secrets
     * string, without conversion.
     */
    public String getSecrets(IActor user, String credentialLuid) {
        try {
            final CredentialsServiceProtobuf.CredentialMessage cred = getCredentialImpl(user, credentialLuid);
            return cred.getData();
        } catch (Exception e) {
            throw grpcToDomainException("getCredential", e);
        }
    }

    /**
     * Shared fetch for getCredential and getSecrets. It has no try block of its own; its callers
     * map its exceptions.
     */
    private CredentialsServiceProtobuf.CredentialMessage getCredentialImpl(IActor user, String credentialLuid) {
        final CredentialsServiceProtobuf.CredentialId credentialId =
                CredentialsServiceProtobuf.CredentialId.newBuilder().setLuid(credentialLuid).build();
        final RetryableRequest<CredentialsServiceProtobuf.CredentialMessage> request = new RetryableRequest<>(
                user, getRetryPolicy("getCredential"),
                () -> GrpcCall.unary(SERVICE_NAME, "getCredential", () -> getCredentialsStub().getCredential(credentialId))
        );

        return request.call();
    }

    /**
     * Fetches only the model of the credential, under the actor through ActorHelper and not
     * through the retry policy, and converts it to CredentialModel.
     */
    public CredentialModel getCredentialModel(IActor actor, String credentialLuid) {
        try {
            CredentialsServiceProtobuf.CredentialModel model = ActorHelper.withActor(actor).call(() ->
                    GrpcCall.unary(SERVICE_NAME, "getCredentialModel", () ->
                            getCredentialsStub().getCredentialModel(CredentialsServiceProtobuf.CredentialId.newBuilder().setLuid(credentialLuid).build())
                    ));

            return CredentialsServiceProtoConverter.protobufCredentialModelToCredentialModel(model);
        } catch (Exception e) {
            throw grpcToDomainException("getCredentialModel", e);
        }
    }

    public ValidateOrRefreshTokenResponse validateOrRefreshAccessToken(IActor actor, String dataSourceClass,
                                                                       String oauthEntity, String instanceUrl,
                                                                       String refreshToken,
                                                                       AccessTokenInfo accessTokenInfo,
                                                                       OAuthConfigInfo oauthConfigInfo, String username) {

        // Overload that passes an empty role.
        return validateOrRefreshAccessToken(actor, dataSourceClass, oauthEntity, instanceUrl, refreshToken,
                accessTokenInfo, oauthConfigInfo, username, "");
    }

    public ValidateOrRefreshTokenResponse validateOrRefreshAccessToken(IActor actor, String dataSourceClass,
                                                                       String oauthEntity, String instanceUrl,
                                                                       String refreshToken,
                                                                       AccessTokenInfo accessTokenInfo,
                                                                       OAuthConfigInfo oauthConfigInfo, String username,
                                                                       String role) {

        try {
            // Building the request sits inside the try, so a null argument rejected by a protobuf
            // setter is mapped like a remote failure.
            final OAuthServiceProto.ValidateOrRefreshTokenRequest validateOrRefreshTokenRequest =
                    buildValidateOrRefreshTokenRequest(dataSourceClass, oauthEntity, instanceUrl, refreshToken,
                            accessTokenInfo, oauthConfigInfo, username, role);
            RetryableRequest<OAuthServiceProto.ValidateOrRefreshTokenResponse> request
                    = new RetryableRequest<>(actor, getRetryPolicy("validateOrRefreshAccessToken"),
                    () -> GrpcCall.unary(SERVICE_NAME, "validateOrRefreshAccessToken",
                            () -> getOAuthStub().validateOrRefreshAccessToken(validateOrRefreshTokenRequest)));
            // Sent on the OAuth stub under the "validateOrRefreshAccessToken" retry policy.
            OAuthServiceProto.ValidateOrRefreshTokenResponse response = request.call();

            return OAuthServiceProtoConverter.protobufVRTResponseToVRTResponse(response);
        } catch (Exception e) {
            throw grpcToDomainException("validateOrRefreshAccessToken", e);
        }
    }

    private OAuthServiceProto.ValidateOrRefreshTokenRequest buildValidateOrRefreshTokenRequest(
            String dataSourceClass, String oauthEntity, String instanceUrl, String refreshToken,
            AccessTokenInfo accessTokenInfo, OAuthConfigInfo oauthConfigInfo, String username, String role) {

        final OAuthServiceProto.ValidateOrRefreshTokenRequest.Builder builder =
                OAuthServiceProto.ValidateOrRefreshTokenRequest.newBuilder();
        // Protobuf builder setters throw NullPointerException on null, so every string except role
        // must be non-null. Role alone is replaced by an empty string when it is null.
        return builder.setDataSourceClass(dataSourceClass)
                .setOauthEntity(oauthEntity)
                .setInstanceUrl(instanceUrl)
                .setRefreshToken(refreshToken)
                .setAccessTokenInfo(OAuthServiceProtoConverter.accessTokenInfoToProtobuf(accessTokenInfo))
                .setOauthConfigInfo(OAuthServiceProtoConverter.oauthConfigInfoToProtobufOAuthConfigInfo(oauthConfigInfo))
                .setUsername(username)
                .setRole(role != null ? role : "")
                .build();
    }

    /**
     * Builds the request from a flat attribute map and returns a two-entry map. It has no try
     * block, so failures propagate as RetryableRequest throws them, without being mapped to
     * CredentialsServiceException.
     */
    public Map<String, String> getAuthorizationCodeRequestUrl(IActor user, Map<String, String> attrs) {
        final OAuthServiceProto.AuthorizationCodeRequestUrlRequest.Builder builder = OAuthServiceProto.AuthorizationCodeRequestUrlRequest.newBuilder();
        // "class" and "oauth-client" are read with get, so they must be present, because a null
        // reaching a protobuf setter throws. Every other key falls back to an empty string. Keys
        // must match exactly, including the mixed casing used here such as AUDIENCE and
        // instanceurl.
        final OAuthServiceProto.AuthorizationCodeRequestUrlRequest getAuthUrlRequest = builder
                .setDbClass(attrs.get("class"))
                .setState(attrs.getOrDefault("state", ""))
                .setAudience(attrs.getOrDefault("AUDIENCE", ""))
                .setServer(attrs.getOrDefault("server", ""))
                .setConnection(attrs.getOrDefault("connection", ""))
                .setOauthConfigId(attrs.getOrDefault("oauth-config-id", ""))
                .setOauthEntity(attrs.get("oauth-client"))
                .setOauthScopes(attrs.getOrDefault("oauth-scopes", ""))
                .setUserScopes(attrs.getOrDefault("USERSCOPES", ""))
                .setClientId(attrs.getOrDefault("CLIENTID", ""))
                .setRedirectUri(attrs.getOrDefault("REDIRECT_URI", ""))
                .setInstanceUrl(attrs.getOrDefault("instanceurl", ""))
                .setRole(attrs.getOrDefault("role", ""))
                .build();

        final RetryableRequest<OAuthServiceProto.AuthorizationCodeRequestUrlResponse> request = new RetryableRequest<>(
                user, getRetryPolicy("getAuthorizationCodeRequestUrl"),
                () -> GrpcCall.unary(SERVICE_NAME, "getAuthorizationCodeRequestUrl", () -> getOAuthStub().getAuthorizationCodeRequestUrl(getAuthUrlRequest))
        );

        final OAuthServiceProto.AuthorizationCodeRequestUrlResponse response = request.call();
        // The result always has exactly the keys auth_code_request_url and code_verifier, taken
        // from the response fields.
        final Map<String, String> res = new HashMap<>();
        res.put("auth_code_request_url", response.getAuthorizationCodeRequestUrl());
        res.put("code_verifier", response.getCodeVerifier());
        return res;
    }

    public Map<String, String> getOAuthTokensFromAuthCode(IActor user, Map<String, String> attrs) {
        final OAuthServiceProto.OAuthTokenRequest.Builder builder = OAuthServiceProto.OAuthTokenRequest.newBuilder();
        // Copies the caller's attributes into the request unchanged; interpreting them is left to
        // the remote service.
        final OAuthServiceProto.OAuthTokenRequest getOAuthTokenRequest = builder.putAllRequiredConnectionAttrs(attrs).build();

        final RetryableRequest<OAuthServiceProto.OAuthAttrsResponse> request = new RetryableRequest<>(
                user, getRetryPolicy("getOAuthTokensFromAuthCode"),
                () -> GrpcCall.unary(SERVICE_NAME, "getOAuthTokensFromAuthCode", () -> getOAuthStub().getOAuthTokensFromAuthCode(getOAuthTokenRequest))
        );
        final OAuthServiceProto.OAuthAttrsResponse response = request.call();
        // Returns the token map from the protobuf response as is; protobuf map getters return an
        // unmodifiable view.
        return response.getOauthTokensMap();
    }

    public ValidateCustomOAuthConfigResponse validateCustomOAuthConfig(IActor user, String oauthConfig, String dbClass) {

        // Built before the try block, so a null oauthConfig or dbClass throws from the builder
        // without being mapped by grpcToDomainException.
        final OAuthServiceProto.ValidateCustomOAuthConfigRequest validateCustomOAuthConfigRequest =
                OAuthServiceProto.ValidateCustomOAuthConfigRequest.newBuilder()
                        .setCustomOAuthConfig(oauthConfig)
                        .setDbClass(dbClass)
                        .build();

        try {
            final RetryableRequest<OAuthServiceProto.ValidateCustomOAuthConfigResponse> request =
                    new RetryableRequest<>(
                            user, getRetryPolicy("validateCustomOAuthConfig"),
                            () -> GrpcCall.unary(SERVICE_NAME, "validateCustomOAuthConfig",
                                    () -> getOAuthStub().validateCustomOAuthConfig(validateCustomOAuthConfigRequest))
                    );
            final OAuthServiceProto.ValidateCustomOAuthConfigResponse response = request.call();
            // Converted to the domain response type through OAuthServiceProtoConverter.
            return OAuthServiceProtoConverter.protobufVCOCResponseToVCOCResponse(response);
        } catch (Exception e) {
            throw grpcToDomainException("validateCustomOAuthConfig", e);
        }
    }

    @VisibleForTesting
    CredentialsServiceProtobuf.CredentialMessage buildCredentialMessageProtobuf(IActor actor, ICredentialTarget target,
                                                                                       Map<String, String> secrets,
                                                                                       CredentialsServiceProtobuf.Principal.PrincipalType principalType,
                                                                                       String sessionId) {
        // Overload used when creating a credential: a null credentialLuid leaves the model's LUID
        // unset so the service can assign one.
        return buildCredentialMessageProtobuf(actor, target, secrets, null, principalType, sessionId);
    }

    @VisibleForTesting
    CredentialsServiceProtobuf.CredentialMessage buildCredentialMessageProtobuf(IActor actor, ICredentialTarget target,
                                                                                       Map<String, String> secrets,
                                                                                       String credentialLuid,
                                                                                       CredentialsServiceProtobuf.Principal.PrincipalType principalType,
                                                                                       String sessionId) {
        // The owner defaults to the actor's site LUID and is switched to the user LUID only for
        // the USER principal type. For example, a USER credential is owned by the user while any
        // other type is owned by the site.
        String ownerLuid = actor.getSiteLuid();
        if (principalType == CredentialsServiceProtobuf.Principal.PrincipalType.USER) {
            ownerLuid = actor.getUserLuid();
        }

        CredentialsServiceProtobuf.CredentialModel.Builder credentialModelBuilder = CredentialsServiceProtobuf.CredentialModel.newBuilder()
                .setCredentialTarget(CredentialsServiceProtoConverter.credentialTargetToProtobufCredentialTarget(target))
                .setOwner(CredentialsServiceProtobuf.Principal.newBuilder().setPrincipalType(principalType).setLuid(ownerLuid));

        // Optional fields are set only when given, because protobuf setters reject null and an
        // unset field keeps the default.
        if (credentialLuid != null) {
            credentialModelBuilder.setLuid(credentialLuid);
        }

        if (sessionId != null) {
            credentialModelBuilder.setSessionId(sessionId);
        }

        // The secrets map is flattened to one string by KeychainValueUtil and stored as the
        // message data next to the model.
        return CredentialsServiceProtobuf.CredentialMessage.newBuilder()
                .setData(KeychainValueUtil.toString(secrets))
                .setModel(credentialModelBuilder.build())
                .build();
    }

    /**
     * Logs every failure at error level and then picks an error code by instanceof checks, where
     * the first match wins. Remote not-found, already-exists, permission-denied and
     * invalid-argument each map to their own code, and internal or not-implemented errors share
     * the internal-error code.
     */
    private CredentialsServiceException grpcToDomainException(String operationName, Exception exception) {
        m_logger.error("GRPC call " + operationName + " failed with exception: ", exception);

        if (exception instanceof RemoteResourceNotFoundException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIAL_NOT_FOUND, exception);
        } else if (exception instanceof RemoteResourceAlreadyExistsException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIAL_ALREADY_EXISTS, exception);
        } else if (exception instanceof RemoteOperationPermissionDeniedException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.PERMISSION_DENIED, exception);
        } else if (exception instanceof RemoteOperationArgumentInvalidException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.INVALID_ARGUMENT, exception);
        } else if (exception instanceof ServiceInternalErrorException || exception instanceof OperationNotImplementedException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR, exception);
        } else {
            // Any other type, such as an IllegalStateException left after retries run out or a
            // NullPointerException from a builder, is also logged as a warning and wrapped without
            // an error code.
            m_logger.warn("Remote exception type {} not mapped.", exception.getClass());
            return new CredentialsServiceException(exception);
        }
    }

    /**
     * Builds an UpdateCredentialRequest Protobuf object
     *
     * @param credentialLuid - LUID of the credential to update
     * @param secrets - data for new version of the credential
     *
     * @return - the properly built request object
     */
    @VisibleForTesting
    CredentialsServiceProtobuf.UpdateCredentialRequest buildUpdateCredentialRequestProtobuf(String credentialLuid, Map<String, String> secrets) {
        // As in buildCredentialMessageProtobuf, the secrets are serialized with KeychainValueUtil,
        // so both create and update store the data in the same format.
        return CredentialsServiceProtobuf.UpdateCredentialRequest.newBuilder()
                .setLuid(credentialLuid)
                .setData(KeychainValueUtil.toString(secrets))
                .build();
    }

    /**
     * Sends an empty request and returns the raw protobuf response without conversion, unlike the
     * other read methods.
     */
    public CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse validateOAuthConfigSecrets(IActor actor) {
        try {
            CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest request =
                    CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest.newBuilder().build();

            RetryableRequest<CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse> retryableRequest =
                    new RetryableRequest<>(actor, getRetryPolicy("validateOAuthConfigSecrets"),
                            () -> GrpcCall.unary(SERVICE_NAME, "validateOAuthConfigSecrets",
                            () -> getCredentialsStub().validateOAuthConfigSecrets(request)
                    ));

            return retryableRequest.call();
        } catch (Exception e) {
            throw grpcToDomainException("validateOAuthConfigSecrets", e);
        }
    }
}
