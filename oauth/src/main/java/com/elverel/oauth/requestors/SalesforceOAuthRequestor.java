/*
 * Adapts the shared OAuth flow to Salesforce, where authorization and token URLs are formed by
 * prefixing a configured path with an instance URL. For a SalesforceOAuthConfig, the
 * authorization-code exchange tries the connection's instanceurl first, then the configured
 * production URL, then the sandbox URL, and chooses which failure to surface. Other configs take
 * the inherited path. Token refresh is retried once after a random pause. Extracted tokens gain a
 * fixed lifetime, a server host and, when requested, the client id and secret.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.parsers.ClientConfigurationParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * Salesforce OAuth requestor.
 *
 * Overrides methods to support retry and custom instance URLs.
 */
@Component
public class SalesforceOAuthRequestor extends BaseOAuthRequestor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceOAuthRequestor.class);

    @Override
    public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException {
        LOGGER.info("Trying to get OAuth username for Salesforce.");
        // The identityurl attribute may be absent, in which case null is passed on as the identity
        // URL.
        String identityUrl = providedAttrs.get("identityurl");
        return getOAuthUsernameWithRetry(providedAttrs, identityUrl, oauthConfig);
    }

    @Override
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                                IOAuthConfig oauthConfig,
                                                                                String redirectUri) throws NoSuchAlgorithmException, IOException {
        AuthorizationCodeRequestUrlWrapper url = super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);

        // Only Salesforce configs get the forced prompt and the login hint; other configs return
        // the inherited URL unchanged.
        if(oauthConfig instanceof SalesforceOAuthConfig) {
            url.getRequestUrl().set("prompt", SalesforceOAuthConfig.getForcePromptParam());

            // If an username is provided, add it as login_hint parameter to the redirect
            // url so the same user is used for signin.
            String loginHint = providedAttrs.get("username");
            if(!Strings.isNullOrEmpty(loginHint)) {
                url.getRequestUrl().set("login_hint", loginHint);
            }
        }
        return url;
    }

    /**
     * @brief Create the Salesforce OAuth requester uri
     */
    @Override
    protected AuthUrlValidationResult createOAuthRequestUri(StringBuilder baseUri,
                                                               Map<String, String> providedAttrs,
                                                               IOAuthConfig oauthConfig)
            throws MalformedURLException {
        // Check that the provided config is the expected type
        if(!(oauthConfig instanceof SalesforceOAuthConfig)) {
            return super.createOAuthRequestUri(baseUri, providedAttrs, oauthConfig);
        }

        SalesforceOAuthConfig sfConfig = (SalesforceOAuthConfig)oauthConfig;
        // sfConfig has the static type SalesforceOAuthConfig, so this call binds to the private
        // overload below rather than back to this method.
        return createOAuthRequestUri(baseUri, providedAttrs, sfConfig);
    }

    /**
     * @brief Exchanges authorization code (acquired from the Authorization Code Request)
     * for the access token and refresh token.
     */
    @Override
    protected TokenResponse exchangeAuthorizationCodeForTokens(Map<String, String> providedConnectionAttrs,
                                                              String authCode,
                                                              String redirectUri) throws IOException {
        // Check that the provided config is the expected type
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs);
        if(!(oauthConfig instanceof SalesforceOAuthConfig)) {
            // Non-Salesforce configs take the inherited four-argument exchange with no fallback.
            return super.exchangeAuthorizationCodeForTokens(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
        }
        // The order is provided instanceurl, then production, then sandbox. If instanceurl is set
        // and all three fail, the error from the provided URL is thrown. Without instanceurl, the
        // first try throws InstanceUrlNotProvidedException, and the production failure is thrown
        // instead.
        try {
            return exchangeAuthorizationCodeForTokensWithAttrs(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
        } catch (IOException e) {
            LOGGER.trace("caught custom instanceUrl error: " + e.getMessage());
            LOGGER.info("Token request to custom instanceUrl failed, retry using production instanceUrl");
            IOException storedException = e;

            try {
                return exchangeAuthorizationCodeForTokensWithConfig(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
            } catch (IOException e1) {
                if (storedException instanceof InstanceUrlNotProvidedException) {
                    throw e1;
                } else {
                    LOGGER.info("Token request to production/test instanceUrl failed, re-raising custom instanceUrl error");
                    throw storedException;
                }
            }
        }

    }

    private TokenResponse exchangeAuthorizationCodeForTokensWithAttrs(Map<String, String> providedConnectionAttrs,
                                                                   String authCode,
                                                                   String redirectUri,
                                                                   IOAuthConfig oauthConfig) throws IOException {
        LOGGER.info("Token request to the provided connection attribute instanceUrl to retrieve oauth tokens");
        // With useProvidedInstanceUrl true, the impl reads the instanceurl attribute, and the
        // isSandbox flag has no effect on that path.
        return exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs,
                (SalesforceOAuthConfig)oauthConfig,
                authCode,
                redirectUri,
                false,
                true);
    }

    private TokenResponse exchangeAuthorizationCodeForTokensWithConfig(Map<String, String> providedConnectionAttrs,
                                                              String authCode,
                                                              String redirectUri,
                                                              IOAuthConfig oauthConfig) throws IOException {
        // Sandbox is tried only after production fails. If both fail, the production error is
        // rethrown and the sandbox error is dropped.
        try {
            LOGGER.info("Token request to production instanceUrl to retrieve oauth tokens");
            return exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs,
                    (SalesforceOAuthConfig)oauthConfig,
                    authCode,
                    redirectUri,
                    false,
                    false);
        } catch (IOException storedException) {
            LOGGER.info("Token request to production instanceUrl failed, retry using sandbox instanceUrl");
            try {
                return exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs,
                        (SalesforceOAuthConfig)oauthConfig,
                        authCode,
                        redirectUri,
                        true,
                        false);
            } catch (IOException e2) {
                LOGGER.info("Token request to sandbox instanceUrl failed, re-raising production instanceUrl error");
                throw storedException;
            }
        }
    }

    /**
     * @brief Extracts the response from authorization code request and populates a new map object with the
     * tokens based on the requested grant type.
     *
     * Super method is extended to include Salesforce specific steps.
     */
    @VisibleForTesting
    @Override
    public Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse,
                                                                      Map<String, String> providedAttrs)
            throws IOException {
        OAuthConstants.GrantType grantType = (OAuthConstants.GrantType) oauthTokenResponse.get("grant_type");
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        // The grant_type entry is the enum stored by RefreshTokenRequest.markGrant, and it selects
        // which keys the config asks for. Whatever the response said, access-token-expires-in is
        // then overwritten with the fixed 3600.
        Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(grantType);

        // Get the default response populated
        Map<String, String> result =
                super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);

        // Salesforce specific:
        // Support the expires-in param with a fixed value of 1 hour.
        result.put("access-token-expires-in", "3600");

        // Support both the server param and Client ID/Secret params.
        if (requestedOAuthTokenKeyset.contains("server")) {
            String identityUrl = result.get("instanceurl");
            // TODO verify the instance url is a salesforce.com domain ip.
            String server = new URL(identityUrl).getHost();
            result.put("server", server);
        }

        // The client id and secret are added only when both keys are requested; a request for just
        // one adds neither.
        if (requestedOAuthTokenKeyset.contains("CLIENTID") && requestedOAuthTokenKeyset.contains("CLIENTSECRET")) {
            LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
            result.put("CLIENTID", ClientConfigurationParser.getClientId(providedAttrs, oauthConfig));
            LOGGER.debug("Successfully put in the client id.");
            result.put("CLIENTSECRET", ClientConfigurationParser.getClientSecret(providedAttrs, oauthConfig));
            LOGGER.debug("Successfully put in the client secret.");
        }

        return result;
    }

    /**
     * @brief Refresh oauth access token from IdP using provided refresh token.
     */
    @Override
    public Map<String, String> refreshToken(Map<String, String> providedAttributes)
            throws IOException {
        // Retries once on IOException or RuntimeException after sleeping 500 to 2999 ms
        // (Math.random() in [0,1) times 2500, plus 500). The first exception is discarded and only
        // the second is rethrown.
        try {
            return super.refreshToken(providedAttributes);
        } catch (IOException | RuntimeException e) {
            try {
                LOGGER.info("Salesforce token request failed, retrying");
                try {
                    Thread.sleep((long)(Math.random() * 2500L) + 500L);
                } catch (InterruptedException ie) {
                    // An interrupt only logs and cuts the pause short; the retry still runs.
                    LOGGER.warn("Thread sleep interrupted, exception: ", ie);
                }
                return super.refreshToken(providedAttributes);
            } catch (IOException | RuntimeException e2) {
                LOGGER.warn("Second Salesforce token request failed");
                throw e2;
            }
        }
    }

    @VisibleForTesting
    protected TokenResponse exchangeAuthorizationCodeForTokensImpl(Map<String, String> providedConnectionAttrs,
                                                                SalesforceOAuthConfig oauthConfig,
                                                                String authCode,
                                                                String redirectUri,
                                                                boolean isSandbox,
                                                                boolean useProvidedInstanceUrl)
            throws IOException {
        // Use the value from the oauthConfig as the initial value, then prefix it with the instance URL
        StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());

        createOAuthRequestUriForAuthCodeTokenExchange(tokenUriBuilder, providedConnectionAttrs, oauthConfig, isSandbox, useProvidedInstanceUrl);

        String tokenUri = tokenUriBuilder.toString();

        // Hands the assembled URI to the inherited five-argument exchange.
        return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri, providedConnectionAttrs, authCode, redirectUri);
    }

    /**
    *  Prefixes the authorization request URI with the provided or default instance URL.
    */
    private AuthUrlValidationResult createOAuthRequestUri(StringBuilder baseUri,
                                                              Map<String, String> providedConnectionAttrs,
                                                              SalesforceOAuthConfig oauthConfig) {
        LOGGER.info("Setting up the request url for Salesforce.");

        // A missing or empty instanceurl falls back to the production URL, and the chosen URL is
        // validated before use. VALID is returned unless validation or buildRequestUri throws.
        String customDomainUrl = providedConnectionAttrs.get("instanceurl");
        // If no custom domain provided then use the default url from oauthConfig
        if (customDomainUrl == null || customDomainUrl.isEmpty()) {
            LOGGER.debug("No instanceUrl provided, try to use the default one.");
            customDomainUrl = oauthConfig.getProductionInstanceUrl();
        }
        validateInstanceUrl(oauthConfig, customDomainUrl, false);

        buildRequestUri(baseUri, customDomainUrl);

        return AuthUrlValidationResult.VALID;
    }

    /**
     *  Prefixes the token request URI with the provided instance URL, or the production or sandbox one.
     */
    private void createOAuthRequestUriForAuthCodeTokenExchange(StringBuilder baseUri,
                                                        Map<String, String> providedConnectionAttrs,
                                                        SalesforceOAuthConfig oauthConfig,
                                                        boolean isSandbox,
                                                        boolean useProvidedInstanceUrl) throws IOException {
        LOGGER.info("Setting up the request url for Salesforce.");

        String customDomainUrl = providedConnectionAttrs.get("instanceurl");
        // Here the attribute is required and validated. Its absence throws
        // InstanceUrlNotProvidedException, an IOException, so the callers' IOException handlers
        // catch it and move on to the configured URLs.
        if (useProvidedInstanceUrl) {
            if (customDomainUrl == null || customDomainUrl.isEmpty()) {
                String errorMessage = "instanceUrl is not provided, retrying with the default one.";
                LOGGER.error(errorMessage);
                throw new InstanceUrlNotProvidedException(errorMessage);
            }
            validateInstanceUrl(oauthConfig, customDomainUrl, false);
        } else {
            LOGGER.debug("No instanceUrl provided, now using the default one.");
            // On this path the attribute is ignored even when set, and the configured production
            // or sandbox URL is used without validateInstanceUrl.
            customDomainUrl = isSandbox ? oauthConfig.getSandboxInstanceUrl() : oauthConfig.getProductionInstanceUrl();
        }

        buildRequestUri(baseUri, customDomainUrl);
    }

    private void buildRequestUri(StringBuilder baseUri, String customDomainUrl) {
        LOGGER.debug("Custom domain is supported. The instanceUrl being used for Salesforce is " + customDomainUrl);

        // An empty instance URL would leave the bare path as the whole URI, so it is rejected with
        // IllegalArgumentException.
        if(customDomainUrl.isEmpty()) {
            String msg = String.format("Required attribute: %s is either missing or null.", "instanceurl");
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Insert customDomainUrl to the beginning of baseUri
        baseUri.insert(0, customDomainUrl);
    }

    /**
     * Extends IOException so it travels through the same catch blocks as request failures;
     * exchangeAuthorizationCodeForTokens checks for this type to choose which error to rethrow.
     */
    public static class InstanceUrlNotProvidedException extends IOException {

        public InstanceUrlNotProvidedException() { }

        public InstanceUrlNotProvidedException(String message) {
            super(message);
        }

        public InstanceUrlNotProvidedException(String message, Throwable cause) {
            super(message, cause);
        }

        public InstanceUrlNotProvidedException(Throwable cause) {
            super(cause);
        }

    }
}
