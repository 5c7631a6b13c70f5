/*
 * Serves the OAuthService gRPC calls. Each handler copies its request fields into a map of
 * connection attributes and picks a requestor by the "class" attribute. The work then runs inside
 * serve, which logs the attributes, sends exactly one response and completes, or maps the thrown
 * exception to a gRPC status. Configs are looked up in OAuthConfigRegistry, and
 * validateCustomOAuthConfig adds to that registry, so later calls naming the new config id find
 * it. Beyond the injected requestors and the registry's static maps, calls share no state.
 */
package com.elverel.oauth.service;

import com.google.api.client.http.HttpResponseException;
import com.google.common.base.Strings;
import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.connect.oauthservice.OAuthServiceProto;
import com.elverel.credentials.interfaces.constants.ConnectionConstants;
import com.elverel.oauth.constants.DatasourceClassNames;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.requestors.BaseOAuthRequestor;
import com.elverel.oauth.requestors.GoogleRequestor;
import com.elverel.oauth.requestors.SalesforceOAuthRequestor;
import com.elverel.oauth.requestors.SlackOAuthRequestor;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.OAuthAttrsHelper;
import com.elverel.oauth.utils.ValidateCustomOAuthConfigResponseImpl;
import com.elverel.oauth.utils.ValidateOrRefreshTokenResponseWrapper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The OAuthService gRPC API: serves each call through the requestor of the connection's class.
 */
@Component
public class OAuthServiceHandler extends OAuthServiceGrpc.OAuthServiceImplBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceHandler.class);

    /**
     * These keys match the names that BaseOAuthRequestor's RESPONSE_KEYS gives the token response
     * fields, so a refreshed map can be read back with the same keys.
     */
    private static final String ISSUE_TIME = "access-token-issue-time";
    private static final String EXPIRES_IN = "access-token-expires-in";

    /**
     * Every provider requestor is returned as a BaseOAuthRequestor, so the qualifier on the
     * constructor picks the base bean by name among them.
     */
    private final BaseOAuthRequestor m_baseRequestor;
    private final GoogleRequestor m_googleRequestor;
    private final SalesforceOAuthRequestor m_salesforceRequestor;
    private final SlackOAuthRequestor m_slackRequestor;

    public OAuthServiceHandler(@Qualifier("baseOAuthRequestor") BaseOAuthRequestor baseRequestor,
                               GoogleRequestor googleRequestor,
                               SalesforceOAuthRequestor salesforceRequestor,
                               SlackOAuthRequestor slackRequestor) {
        m_baseRequestor = baseRequestor;
        m_googleRequestor = googleRequestor;
        m_salesforceRequestor = salesforceRequestor;
        m_slackRequestor = slackRequestor;
    }

    @Override
    public void getAuthorizationCodeRequestUrl(OAuthServiceProto.AuthorizationCodeRequestUrlRequest request,
            StreamObserver<OAuthServiceProto.AuthorizationCodeRequestUrlResponse> responseObserver) {
        // The put helper skips empty strings, and protobuf returns "" for unset fields, so fields
        // the caller left out become absent keys rather than empty attributes.
        Map<String, String> attrs = new HashMap<>();
        put(attrs, ConnectionConstants.CLASS, request.getDbClass());
        put(attrs, ConnectionConstants.STATE, request.getState());
        put(attrs, ConnectionConstants.AUDIENCE, request.getAudience());
        put(attrs, ConnectionConstants.SERVER, request.getServer());
        put(attrs, ConnectionConstants.CONNECTION, request.getConnection());
        put(attrs, ConnectionConstants.OAUTH_CONFIG_ID, request.getOauthConfigId());
        put(attrs, ConnectionConstants.OAUTH_CLIENT, request.getOauthEntity());
        put(attrs, ConnectionConstants.OAUTH_SCOPES, request.getOauthScopes());
        put(attrs, ConnectionConstants.USER_SCOPES, request.getUserScopes());
        put(attrs, ConnectionConstants.CLIENTID, request.getClientId());
        put(attrs, ConnectionConstants.REDIRECT_URI, request.getRedirectUri());
        put(attrs, ConnectionConstants.INSTANCEURL, request.getInstanceUrl());
        put(attrs, ConnectionConstants.ROLE, request.getRole());
        // The config lookup runs inside the callable, so a missing config throws
        // IllegalArgumentException there and the caller gets INVALID_ARGUMENT instead of an
        // uncaught error.
        serve("getAuthorizationCodeRequestUrl", attrs, responseObserver, () -> {
            AuthorizationCodeRequestUrlWrapper url = requestorFor(attrs).createAuthorizationCodeRequestUrl(
                    attrs, OAuthConfigRegistry.getOAuthConfig(attrs), request.getRedirectUri());
            // The caller must keep the code verifier and send it back as the code verifier
            // attribute when exchanging the code; the exchange adds it to the token request only
            // when it is non-empty.
            return OAuthServiceProto.AuthorizationCodeRequestUrlResponse.newBuilder()
                    .setAuthorizationCodeRequestUrl(url.getRequestUrl().build())
                    .setCodeVerifier(url.getCodeVerifier())
                    .build();
        });
    }

    @Override
    public void getOAuthTokensFromAuthCode(OAuthServiceProto.OAuthTokenRequest request,
            StreamObserver<OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
        // The requestors get a plain HashMap, not the proto's read-only map view.
        Map<String, String> attrs = new HashMap<>(request.getRequiredConnectionAttrsMap());
        serve("getOAuthTokensFromAuthCode", attrs, responseObserver, () ->
                OAuthServiceProto.OAuthAttrsResponse.newBuilder()
                        .putAllOauthTokens(requestorFor(attrs).getOAuthTokensFromAuthCode(attrs))
                        .build());
    }

    /**
     * Hands back an unexpired access token as it came and refreshes an expired one. A token counts
     * as expired when the request says so, when it is empty, or when its issue time plus its
     * expires-in has passed.
     */
    @Override
    public void validateOrRefreshAccessToken(OAuthServiceProto.ValidateOrRefreshTokenRequest request,
            StreamObserver<OAuthServiceProto.ValidateOrRefreshTokenResponse> responseObserver) {
        OAuthServiceProto.AccessTokenInfo tokenInfo = request.getAccessTokenInfo();
        OAuthServiceProto.OAuthConfigInfo configInfo = request.getOauthConfigInfo();
        Map<String, String> attrs = new HashMap<>();
        // These three keys are stored even when empty, unlike the fields below. Whether an empty
        // value counts as present is left to OAuthAttrsHelper's checks in isExpired.
        attrs.put("ACCESSTOKEN", tokenInfo.getAccessToken());
        attrs.put(ISSUE_TIME, tokenInfo.getAccessTokenIssueTime());
        attrs.put(EXPIRES_IN, tokenInfo.getAccessTokenExpiresIn());
        put(attrs, ConnectionConstants.CLASS, request.getDataSourceClass());
        put(attrs, ConnectionConstants.OAUTH_CLIENT, request.getOauthEntity());
        put(attrs, ConnectionConstants.INSTANCEURL, request.getInstanceUrl());
        put(attrs, "REFRESHTOKEN", request.getRefreshToken());
        put(attrs, ConnectionConstants.OAUTH_CONFIG_ID, configInfo.getOauthConfigId());
        put(attrs, ConnectionConstants.CLIENTID, configInfo.getClientId());
        // The client secret goes into the same map that serve logs through
        // getSecuritySerializedOAuthAttrs.
        put(attrs, "CLIENTSECRET", configInfo.getClientSecret());
        put(attrs, ConnectionConstants.USERNAME, request.getUsername());
        put(attrs, ConnectionConstants.ROLE, request.getRole());
        serve("validateOrRefreshAccessToken", attrs, responseObserver, () -> {
            // If the request already says the token has expired, isExpired does not run. Only an
            // expired token triggers a network refresh.
            boolean expired = tokenInfo.getAccessTokenExpired() || isExpired(attrs);
            // When the token has not expired, the wrapper holds the request's own attributes, so
            // the response echoes the token, issue time and expires-in as given.
            ValidateOrRefreshTokenResponseWrapper result = new ValidateOrRefreshTokenResponseWrapper(expired,
                    expired ? requestorFor(attrs).refreshToken(attrs) : attrs);
            // After a refresh, the map holds only the keys the config requests for the refresh
            // token grant. Missing entries become "", except the refresh token, which falls back
            // to the request's so an answer without a new one keeps the old.
            Map<String, String> tokens = result.getRefreshedAccessTokenMap();
            return OAuthServiceProto.ValidateOrRefreshTokenResponse.newBuilder()
                    .setAccessTokenInfo(OAuthServiceProto.AccessTokenInfo.newBuilder()
                            .setAccessToken(tokens.getOrDefault("ACCESSTOKEN", ""))
                            .setAccessTokenIssueTime(tokens.getOrDefault(ISSUE_TIME, ""))
                            .setAccessTokenExpiresIn(tokens.getOrDefault(EXPIRES_IN, ""))
                            .setAccessTokenExpired(result.getAccessTokenExpired()))
                    .setRefreshToken(tokens.getOrDefault("REFRESHTOKEN", request.getRefreshToken()))
                    .setIdToken(tokens.getOrDefault("id-token", ""))
                    .build();
        });
    }

    @Override
    public void validateCustomOAuthConfig(OAuthServiceProto.ValidateCustomOAuthConfigRequest request,
            StreamObserver<OAuthServiceProto.ValidateCustomOAuthConfigResponse> responseObserver) {
        // Only the class is logged: the config JSON may hold a client secret.
        serve("validateCustomOAuthConfig", Map.of(ConnectionConstants.CLASS, request.getDbClass()), responseObserver, () -> {
            // A valid config is stored under its id, replacing any config with the same id. An
            // invalid one throws IllegalArgumentException before anything is stored.
            IOAuthConfig config = OAuthConfigRegistry.registerCustomOAuthConfig(request.getCustomOAuthConfig(),
                    request.getDbClass());
            ValidateCustomOAuthConfigResponseImpl result = new ValidateCustomOAuthConfigResponseImpl(
                    config.getOAuthConfigId(), config.getConfigLabel());
            // Protobuf setters reject null, so a config with no label is sent back as "".
            return OAuthServiceProto.ValidateCustomOAuthConfigResponse.newBuilder()
                    .setCustomOauthConfigId(result.getCustomOAuthConfigId())
                    .setConfigLabel(Strings.nullToEmpty(result.getConfigLabel()))
                    .build();
        });
    }

    /**
     * getOrDefault turns a missing class into "", which avoids a null switch and falls through to
     * the base requestor. BigQuery connections use the Google requestor.
     */
    private BaseOAuthRequestor requestorFor(Map<String, String> attrs) {
        switch (attrs.getOrDefault(ConnectionConstants.CLASS, "")) {
            case DatasourceClassNames.SALESFORCE:
                return m_salesforceRequestor;
            case DatasourceClassNames.BIGQUERY:
                return m_googleRequestor;
            case DatasourceClassNames.SLACK:
                return m_slackRequestor;
            default:
                return m_baseRequestor;
        }
    }

    /**
     * The issue time is in epoch milliseconds and expires-in is in seconds. For example, issue
     * 1700000000000 with expires-in 3600 gives 1700003600000; from that instant on, the token
     * counts as expired. If either value is judged absent, the token counts as unexpired.
     */
    private static boolean isExpired(Map<String, String> attrs) {
        if (!OAuthAttrsHelper.hasOAuthAccessToken(attrs)) {
            return true;
        }
        String issueTime = attrs.get(ISSUE_TIME);
        String expiresIn = attrs.get(EXPIRES_IN);
        // A value that passes the helper checks but is not a number throws NumberFormatException.
        // That is an IllegalArgumentException, so the call ends with INVALID_ARGUMENT.
        return OAuthAttrsHelper.hasAccessTokenIssueTime(issueTime) && OAuthAttrsHelper.hasAccessTokenExpiresIn(expiresIn)
                && Long.parseLong(issueTime) + Long.parseLong(expiresIn) * 1000L <= System.currentTimeMillis();
    }

    /**
     * The value must not be null; protobuf string getters never return null.
     */
    private static void put(Map<String, String> attrs, String key, String value) {
        if (!value.isEmpty()) {
            attrs.put(key, value);
        }
    }

    /**
     * Runs one call and answers it, mapping a failure to its gRPC status.
     */
    private static <T> void serve(String rpc, Map<String, String> attrs, StreamObserver<T> responseObserver,
                                  Callable<T> call) {
        // The attributes are logged before the work starts, so a failed call is also traced.
        LOGGER.info("{} for {}", rpc, OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(attrs));
        T response;
        try {
            response = call.call();
        } catch (Exception e) {
            // Only INTERNAL failures are logged with a stack trace; the expected kinds get a
            // one-line warning.
            Status status = toStatus(e);
            if (status.getCode() == Status.Code.INTERNAL) {
                LOGGER.error("{} failed", rpc, e);
            } else {
                LOGGER.warn("{} failed with {}: {}", rpc, status.getCode(), e.toString());
            }
            // The exception's message becomes the status description seen by the caller. The
            // handler returns without calling onNext, because a stream must not get a value after
            // an error.
            responseObserver.onError(status.withDescription(e.getMessage()).withCause(e).asRuntimeException());
            return;
        }
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }

    private static Status toStatus(Exception e) {
        // HttpResponseException is an IOException, so it must be tested before the IOException
        // branch. This way a provider's HTTP error answer maps to INVALID_ARGUMENT, not
        // UNAVAILABLE.
        if (e instanceof IllegalArgumentException || e instanceof HttpResponseException) {
            return Status.INVALID_ARGUMENT;
        }
        // A GeneralSecurityException, such as a failed state check in the code exchange, maps to
        // PERMISSION_DENIED.
        if (e instanceof GeneralSecurityException) {
            return Status.PERMISSION_DENIED;
        }
        // Any other IOException, such as a failed connection, maps to UNAVAILABLE. Anything not
        // listed, for example a NullPointerException, maps to INTERNAL.
        if (e instanceof IOException) {
            return Status.UNAVAILABLE;
        }
        return Status.INTERNAL;
    }
}
