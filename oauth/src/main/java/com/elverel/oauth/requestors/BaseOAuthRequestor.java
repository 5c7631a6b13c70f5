package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.common.base.Strings;
import com.elverel.credentials.interfaces.constants.ConnectionConstants;
import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.constants.OAuthConstants.GrantType;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.OAuthAttrsHelper;
import com.elverel.oauth.utils.OAuthServiceAppConfig;
import com.elverel.oauth.utils.PKCEHelper;
import com.elverel.oauth.utils.StateSigner;
import com.elverel.oauth.utils.parsers.ClientConfigurationParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OAuth 2.0 authorization code and refresh flows against the identity provider that a connection's
 * config names. Provider requestors extend it where their provider differs.
 */
@Component
public class BaseOAuthRequestor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);

    /** Transport and JSON factory of every token and user info request. */
    protected static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    protected static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    /** Token response fields and the connection attribute each one is returned under. */
    private static final Map<String, String> RESPONSE_KEYS = Map.of(
            "access_token", "ACCESSTOKEN",
            "refresh_token", "REFRESHTOKEN",
            "id_token", "id-token",
            "instance_url", ConnectionConstants.INSTANCEURL,
            "id", "identityurl",
            "access-token-issue-time", "access-token-issue-time",
            "access-token-expires-in", "access-token-expires-in");

    @Autowired
    private OAuthServiceAppConfig m_appConfig;

    /** Whether an authorization request URI can be used. */
    public enum AuthUrlValidationResult {
        VALID,
        INVALID
    }

    /**
     * Builds the URL that sends the user to the identity provider's sign-in, with a PKCE S256
     * challenge and a state signed for the connection's class.
     * @param providedAttrs the connection attributes
     * @param oauthConfig the config of the connection
     * @param redirectUri where the provider sends the user back to
     * @return the URL and the code verifier that the code exchange must send
     */
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                                IOAuthConfig oauthConfig,
                                                                                String redirectUri) throws NoSuchAlgorithmException, IOException {
        StringBuilder authUri = new StringBuilder(Strings.nullToEmpty(oauthConfig.getAuthUri()));
        if (createOAuthRequestUri(authUri, providedAttrs, oauthConfig) != AuthUrlValidationResult.VALID) {
            throw new IllegalArgumentException("The authorization URI is not valid: " + authUri);
        }
        String state = providedAttrs.get(ConnectionConstants.STATE);
        String codeVerifier = PKCEHelper.createCodeVerifier();
        AuthorizationCodeRequestUrl url = new AuthorizationCodeRequestUrl(authUri.toString(),
                ClientConfigurationParser.getClientId(providedAttrs, oauthConfig))
                .setRedirectUri(Strings.emptyToNull(redirectUri))
                .setScopes(ClientConfigurationParser.getScopes(providedAttrs, oauthConfig))
                .setState(StateSigner.sign(providedAttrs.get(ConnectionConstants.CLASS),
                        Strings.isNullOrEmpty(state) ? PKCEHelper.createState() : state));
        url.setCodeChallenge(PKCEHelper.generateCodeChallenge(codeVerifier));
        url.setCodeChallengeMethod("S256");
        String audience = providedAttrs.get(ConnectionConstants.AUDIENCE);
        if (!Strings.isNullOrEmpty(audience)) {
            url.set("audience", audience);
        }
        return new AuthorizationCodeRequestUrlWrapper(url, codeVerifier);
    }

    /**
     * Completes the authorization URI held in the builder.
     * @return VALID if the URI parses as an absolute URL
     */
    protected AuthUrlValidationResult createOAuthRequestUri(StringBuilder baseUri,
                                                            Map<String, String> providedAttrs,
                                                            IOAuthConfig oauthConfig) throws MalformedURLException {
        try {
            new URL(baseUri.toString()).toURI();
            return AuthUrlValidationResult.VALID;
        } catch (MalformedURLException | URISyntaxException e) {
            LOGGER.warn("Authorization URI does not parse: {}", e.getMessage());
            return AuthUrlValidationResult.INVALID;
        }
    }

    /**
     * Turns the authorization code that the provider sent back into the requested tokens.
     * @param providedAttrs connection attributes with "code", "state", "code_verifier" and "REDIRECT_URI"
     * @return the attributes that the config requests for the authorization code grant
     * @throws GeneralSecurityException if the state was not signed here for the connection's class
     */
    public Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs)
            throws IOException, GeneralSecurityException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        StateSigner.verifyAndExtractToken(providedAttrs.get(ConnectionConstants.STATE),
                providedAttrs.get(ConnectionConstants.CLASS));

        TokenResponse response = RefreshTokenRequest.markGrant(exchangeAuthorizationCodeForTokens(providedAttrs,
                providedAttrs.get("code"), providedAttrs.get(ConnectionConstants.REDIRECT_URI)), GrantType.AUTHORIZATION_CODE);

        Map<String, String> tokens = extractRequestedOAuthTokensFromResponse(response, providedAttrs);
        if (oauthConfig.getRequestedOAuthKeys(GrantType.AUTHORIZATION_CODE).contains(ConnectionConstants.USERNAME)) {
            Map<String, String> attrs = new HashMap<>(providedAttrs);
            attrs.putAll(tokens);
            tokens.put(ConnectionConstants.USERNAME, getOAuthUsername(attrs, oauthConfig));
        }
        return tokens;
    }

    /**
     * Exchanges the authorization code at the token URI of the connection's config.
     */
    protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs,
                                                               String authCode,
                                                               String redirectUri) throws IOException {
        return exchangeAuthorizationCodeForTokens(providedConnectionAttrs, authCode, redirectUri,
                OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs));
    }

    protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs,
                                                               String authCode,
                                                               String redirectUri,
                                                               IOAuthConfig oauthConfig) throws IOException {
        return exchangeAuthorizationCodeForTokens(oauthConfig, oauthConfig.getTokenUri(), providedConnectionAttrs,
                authCode, redirectUri);
    }

    /**
     * Posts the authorization code, with the client id and secret and the PKCE code verifier, to
     * the given token URI.
     */
    protected TokenResponse exchangeAuthorizationCodeForTokens(IOAuthConfig oauthConfig,
                                                               String tokenUri,
                                                               Map<String, String> providedConnectionAttrs,
                                                               String authCode,
                                                               String redirectUri) throws IOException {
        LOGGER.info("Exchanging authorization code for tokens at {}", tokenUri);
        AuthorizationCodeTokenRequest request = new AuthorizationCodeTokenRequest(HTTP_TRANSPORT, JSON_FACTORY,
                new GenericUrl(tokenUri), authCode)
                .setRedirectUri(Strings.emptyToNull(redirectUri))
                .setClientAuthentication(new ClientParametersAuthentication(
                        ClientConfigurationParser.getClientId(providedConnectionAttrs, oauthConfig),
                        ClientConfigurationParser.getClientSecret(providedConnectionAttrs, oauthConfig)));
        String codeVerifier = providedConnectionAttrs.get(ConnectionConstants.CODE_VERIFIER);
        if (!Strings.isNullOrEmpty(codeVerifier)) {
            request.set(ConnectionConstants.CODE_VERIFIER, codeVerifier);
        }
        return request.execute();
    }

    /**
     * Maps a token response to connection attributes, keeping only those that the config requests
     * for the response's "grant_type".
     */
    public Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse,
                                                                      Map<String, String> providedAttrs)
            throws IOException {
        GrantType grantType = (GrantType) oauthTokenResponse.get("grant_type");
        Set<String> requestedKeys = OAuthConfigRegistry.getOAuthConfig(providedAttrs).getRequestedOAuthKeys(grantType);
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> key : RESPONSE_KEYS.entrySet()) {
            Object value = oauthTokenResponse.get(key.getKey());
            if (value != null && requestedKeys.contains(key.getValue())) {
                result.put(key.getValue(), OAuthAttrsHelper.parseValueAsString(value));
            }
        }
        return result;
    }

    /**
     * Gets a new access token with the connection's "REFRESHTOKEN". A relative token URI is
     * prefixed with the "instanceurl" attribute.
     * @return the attributes that the config requests for the refresh token grant
     */
    public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);
        String tokenUri = Strings.nullToEmpty(oauthConfig.getTokenUri());
        if (!URI.create(tokenUri).isAbsolute()) {
            tokenUri = providedAttributes.getOrDefault(ConnectionConstants.INSTANCEURL, "") + tokenUri;
        }
        String clientId = ClientConfigurationParser.getClientId(providedAttributes, oauthConfig);
        String clientSecret = ClientConfigurationParser.getClientSecret(providedAttributes, oauthConfig);
        RefreshTokenRequest.RefreshTokenRequestBuilder builder = new RefreshTokenRequest.RefreshTokenRequestBuilder(
                HTTP_TRANSPORT, JSON_FACTORY, new GenericUrl(tokenUri),
                providedAttributes.get(ConnectionConstants.REDIRECT_URI), providedAttributes.get("REFRESHTOKEN"));
        builder.setClientAuthentication(new ClientParametersAuthentication(clientId, clientSecret))
                .setClientId(clientId)
                .setClientSecret(clientSecret);
        if (m_appConfig.shouldInjectScopes()) {
            builder.setScopes(ClientConfigurationParser.getScopes(providedAttributes, oauthConfig));
        }
        return extractRequestedOAuthTokensFromResponse(builder.build().execute(), providedAttributes);
    }

    /**
     * @return the user name that the config's user info URI gives for the connection's access token
     */
    public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException {
        return getOAuthUsernameWithRetry(providedAttrs, oauthConfig.getUserInfoUri(), oauthConfig);
    }

    /**
     * GETs the user info URI with the "ACCESSTOKEN" as bearer token, once more if that fails.
     * @return the answer's "username", else its "email"
     */
    protected String getOAuthUsernameWithRetry(Map<String, String> providedAttrs, String userInfoUri,
                                               IOAuthConfig oauthConfig) throws IOException {
        if (Strings.isNullOrEmpty(userInfoUri)) {
            throw new IllegalArgumentException("No user info URI to get the OAuth username from.");
        }
        try {
            return fetchOAuthUsername(userInfoUri, providedAttrs.get("ACCESSTOKEN"));
        } catch (IOException e) {
            LOGGER.info("User info request failed ({}), retrying", e.getMessage());
            return fetchOAuthUsername(userInfoUri, providedAttrs.get("ACCESSTOKEN"));
        }
    }

    private String fetchOAuthUsername(String userInfoUri, String accessToken) throws IOException {
        HttpRequest request = HTTP_TRANSPORT.createRequestFactory().buildGetRequest(new GenericUrl(userInfoUri));
        request.getHeaders().setAuthorization("Bearer " + accessToken);
        request.setParser(new JsonObjectParser(JSON_FACTORY));
        GenericJson userInfo = request.execute().parseAs(GenericJson.class);
        Object username = userInfo.get("username") != null ? userInfo.get("username") : userInfo.get("email");
        if (username == null) {
            throw new IOException("The user info answer holds no username or email.");
        }
        return username.toString();
    }

    /**
     * For a Salesforce config, the instance URL's host must be one of the config's instance
     * domains or a subdomain of one.
     * @param allowEmpty whether an empty instance URL passes
     * @throws IllegalArgumentException if the URL is not allowed
     */
    protected void validateInstanceUrl(IOAuthConfig oauthConfig, String instanceUrl, boolean allowEmpty) {
        if (!(oauthConfig instanceof SalesforceOAuthConfig) || (allowEmpty && Strings.isNullOrEmpty(instanceUrl))) {
            return;
        }
        String host;
        try {
            host = new URL(instanceUrl).getHost().toLowerCase(Locale.ROOT);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("The instance URL is not valid: " + instanceUrl, e);
        }
        for (String domain : ((SalesforceOAuthConfig) oauthConfig).getInstanceDomains()) {
            String allowed = domain.toLowerCase(Locale.ROOT);
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return;
            }
        }
        throw new IllegalArgumentException("The instance URL host is not an allowed domain: " + host);
    }
}
