/*
 * Builds and sends an OAuth 2.0 refresh_token grant request, then stamps the response with the
 * attributes callers read back. The builder carries the transport, JSON factory, token URL, client
 * credentials, refresh token and scopes. The constructor copies these into request parameters, and
 * execute posts them and passes the response through markGrant.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.utils.OAuthAttrsHelper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specializes TokenRequest for OAuth 2.0 Access Token Requests using the "refresh_token" grant.
 *
 */
public class RefreshTokenRequest extends TokenRequest {
    private static final Logger LOGGER = LoggerFactory.getLogger(
        RefreshTokenRequest.class);

    /**
     * RefreshTokenRequest builder
     */
    public static class RefreshTokenRequestBuilder extends TokenRequestBuilder {
        public RefreshTokenRequestBuilder(HttpTransport httpTransport, JsonFactory jsonFactory,
                                          GenericUrl tokenUrl, String redirectUri,
                                          String refreshToken) {
            super(httpTransport, jsonFactory, tokenUrl, redirectUri, refreshToken);
        }

        public RefreshTokenRequest build() {
            return new RefreshTokenRequest(this);
        }
    }

    public RefreshTokenRequest(RefreshTokenRequestBuilder builder){
        super(
            builder.getHttpTransport(),
            builder.getJsonFactory(),
            builder.getTokenUrl(),
            "refresh_token");

        // set up authentication
        LOGGER.info("Constructing a new refresh token request.");
        setRequestInitializer(
            builder.getHttpTransport().createRequestFactory().getInitializer());
        setClientAuthentication(builder.getClientAuthentication());
        LOGGER.info("Client id/secret set in request header? {}",
            getClientAuthentication() != null);

        // Client id and secret go into the form body whenever the builder has them, even when
        // client authentication was also set above, so both may be sent.
        if (builder.getClientSecret() != null) {
            LOGGER.info("Set client Secret into request param.");
            set("client_secret", builder.getClientSecret());
        }
        if (builder.getClientId() != null) {
            LOGGER.info("Set client id into request param.");
            set("client_id", builder.getClientId());
        }

        //set refresh token
        set("refresh_token", builder.getAuthCodeOrRefreshToken());

        //set scopes
        List<String> scopes = builder.getScopes();
        // Scopes are joined with spaces into one parameter, e.g. ["read", "write"] becomes "read
        // write"; a null or empty list sends no scope parameter.
        if (scopes != null && !scopes.isEmpty()) {
            LOGGER.info("Add scope {} to http request.", scopes);
            set("scope", String.join(" ", scopes));
        }
    }

    @Override
    public TokenResponse execute() throws IOException {
        LOGGER.info("Executing RefreshTokenRequest(http POST) to refresh access token. "
                + "TokenUri = {}", getTokenServerUrl().toString());
        TokenResponse response = super.execute();

        LOGGER.info("Got http response from IdP for RefreshTokenRequest: {}",
            OAuthAttrsHelper.getSecuritySerializedHttpResponse(response));
        // Every response leaving execute carries the REFRESH_TOKEN grant marker together with
        // expiry and issue-time entries.
        return markGrant(response, OAuthConstants.GrantType.REFRESH_TOKEN);
    }

    /**
     * Marks a token response with the grant type it answered, and with its expiry and issue time
     * under the connection attribute keys.
     */
    static TokenResponse markGrant(TokenResponse response, OAuthConstants.GrantType grantType) {
        // expires_in is copied as a string under the attribute key only when the response had one;
        // otherwise that key is left unset.
        if (response.getExpiresInSeconds() != null) {
            response.set("access-token-expires-in",
                Long.toString(response.getExpiresInSeconds()));
        }
        // Stored as the GrantType enum itself, not as a string; SalesforceOAuthRequestor casts the
        // entry back to GrantType.
        response.set("grant_type", grantType);

        String tokenIssueTime = (String) response.get("issued_at");
        // The server's issued_at is kept when present and non-empty; otherwise the local time in
        // epoch milliseconds is used.
        if (tokenIssueTime == null || tokenIssueTime.isEmpty()) {
            tokenIssueTime = Long.toString(System.currentTimeMillis());
        }
        return response.set("access-token-issue-time", tokenIssueTime);
    }
}
