package com.elverel.oauth.service;

import static com.elverel.oauth.TestIdp.REQUESTS;
import static com.elverel.oauth.TestIdp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.http.GenericUrl;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AccessTokenInfo;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse;
import com.elverel.oauth.TestIdp;
import com.elverel.oauth.utils.PKCEHelper;
import com.elverel.oauth.utils.StateSigner;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

class OAuthServiceHandlerTest {
    private static final OAuthServiceHandler HANDLER = TestIdp.bean(OAuthServiceHandler.class);

    /** Runs one RPC; its error comes back thrown. */
    private static <Q, T> T call(BiConsumer<Q, StreamObserver<T>> rpc, Q request) {
        Object[] result = new Object[2];
        rpc.accept(request, new StreamObserver<T>() {
            public void onNext(T value) { result[0] = value; }
            public void onError(Throwable t) { result[1] = t; }
            public void onCompleted() { }
        });
        if (result[1] != null) {
            throw (StatusRuntimeException) result[1];
        }
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private static Status.Code failure(Runnable rpc) {
        return assertThrows(StatusRuntimeException.class, rpc::run).getStatus().getCode();
    }

    private static GenericUrl authUrl(AuthorizationCodeRequestUrlRequest.Builder request, String[] verifier) {
        var response = call(HANDLER::getAuthorizationCodeRequestUrl, request.build());
        verifier[0] = response.getCodeVerifier();
        return new GenericUrl(response.getAuthorizationCodeRequestUrl());
    }

    @Test
    void authUrlCarriesPkceChallengeSignedStateAndSlackUserScopes() throws Exception {
        String[] verifier = new String[1];
        GenericUrl url = authUrl(AuthorizationCodeRequestUrlRequest.newBuilder().setDbClass("bigquery")
                .setState("s1").setAudience("aud").setRedirectUri("https://app/cb"), verifier);
        assertEquals(PKCEHelper.generateCodeChallenge(verifier[0]), url.getFirst("code_challenge"));
        assertEquals("S256", url.getFirst("code_challenge_method"));
        assertEquals("s1", StateSigner.verifyAndExtractToken((String) url.getFirst("state"), "bigquery"));
        assertEquals("g-id", url.getFirst("client_id"));
        assertEquals("aud", url.getFirst("audience"));
        assertEquals("email", url.getFirst("scope"));
        url = authUrl(AuthorizationCodeRequestUrlRequest.newBuilder().setDbClass("slack").setUserScopes("a, b"), verifier);
        assertEquals("a b", url.getFirst("user_scope"));
    }

    @Test
    void codeExchangeReturnsRequestedTokensAndRefusesATamperedState() {
        answer("/g/token", 200, "{\"access_token\":\"A\",\"refresh_token\":\"R\",\"id_token\":\"I\",\"expires_in\":9}");
        answer("/g/me", 200, "{\"email\":\"e@x\"}");
        String state = StateSigner.sign("bigquery", "t");
        OAuthTokenRequest.Builder request = OAuthTokenRequest.newBuilder().putAllRequiredConnectionAttrs(Map.of(
                "class", "bigquery", "code", "c9", "state", state, "code_verifier", "v9", "REDIRECT_URI", "https://app/cb"));
        assertEquals(Map.of("ACCESSTOKEN", "A", "REFRESHTOKEN", "R", "username", "e@x"),
                call(HANDLER::getOAuthTokensFromAuthCode, request.build()).getOauthTokensMap());
        assertTrue(REQUESTS.contains("/g/token code=c9&grant_type=authorization_code&redirect_uri=https%3A%2F%2Fapp%2Fcb"
                + "&code_verifier=v9&client_id=g-id&client_secret=g-secret"), REQUESTS.toString());
        request.putRequiredConnectionAttrs("state", state.replace(".t.", ".u."));
        assertEquals(Status.Code.PERMISSION_DENIED, failure(() -> call(HANDLER::getOAuthTokensFromAuthCode, request.build())));
    }

    @Test
    void validateKeepsAnUnexpiredTokenAndRefreshesAnExpiredOne() {
        String now = Long.toString(System.currentTimeMillis());
        ValidateOrRefreshTokenRequest.Builder request = ValidateOrRefreshTokenRequest.newBuilder()
                .setDataSourceClass("bigquery").setRefreshToken("r1").setAccessTokenInfo(AccessTokenInfo.newBuilder()
                        .setAccessToken("old").setAccessTokenIssueTime(now).setAccessTokenExpiresIn("3600"));
        ValidateOrRefreshTokenResponse kept = call(HANDLER::validateOrRefreshAccessToken, request.build());
        assertEquals(request.getAccessTokenInfo(), kept.getAccessTokenInfo());
        assertEquals("r1", kept.getRefreshToken());

        answer("/g/token", 200, "{\"access_token\":\"new\",\"expires_in\":3600,\"issued_at\":\"7\"}");
        request.getAccessTokenInfoBuilder().setAccessTokenIssueTime("0");
        ValidateOrRefreshTokenResponse refreshed = call(HANDLER::validateOrRefreshAccessToken, request.build());
        assertEquals(AccessTokenInfo.newBuilder().setAccessToken("new").setAccessTokenIssueTime("7")
                .setAccessTokenExpiresIn("3600").setAccessTokenExpired(true).build(), refreshed.getAccessTokenInfo());
        assertEquals("r1", refreshed.getRefreshToken());
        assertTrue(REQUESTS.get(REQUESTS.size() - 1).contains("refresh_token=r1"));
    }

    @Test
    void customConfigIsRegisteredForItsClassOnly() {
        String json = "{\"oauthConfigId\":\"mine\",\"configLabel\":\"Mine\",\"dbClass\":\"slack\","
                + "\"authUri\":\"https://idp.example/auth\",\"tokenUri\":\"https://idp.example/token\"}";
        var response = call(HANDLER::validateCustomOAuthConfig, ValidateCustomOAuthConfigRequest.newBuilder()
                .setCustomOAuthConfig(json).setDbClass("slack").build());
        assertEquals("mine", response.getCustomOauthConfigId());
        assertEquals("Mine", response.getConfigLabel());
        GenericUrl url = authUrl(AuthorizationCodeRequestUrlRequest.newBuilder().setDbClass("slack")
                .setOauthConfigId("mine"), new String[1]);
        assertEquals("idp.example", url.getHost());
        assertEquals(Status.Code.INVALID_ARGUMENT, failure(() -> call(HANDLER::validateCustomOAuthConfig,
                ValidateCustomOAuthConfigRequest.newBuilder().setCustomOAuthConfig(json.replace("mine", "other"))
                        .setDbClass("bigquery").build())));
        assertEquals(Status.Code.INVALID_ARGUMENT, failure(() -> authUrl(AuthorizationCodeRequestUrlRequest
                .newBuilder().setDbClass("bigquery").setOauthConfigId("other"), new String[1])));
    }
}
