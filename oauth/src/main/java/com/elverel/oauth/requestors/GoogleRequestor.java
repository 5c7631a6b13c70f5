/*
 * Obtains OAuth access tokens for datasources either by signing in as a Google service account or,
 * when no service account is given, by passing the request on to the inherited refresh-token flow.
 * The service account key comes from an inline JSON attribute or, failing that, from a file path
 * attribute. The parsed credential is scoped with the datasource's configured scopes and refreshed
 * once to mint a token. Token endpoints are checked twice against one host allowlist and an https
 * requirement: first the token URI read from the key, before any request is made, and then every
 * connection the shared transport opens. Results are returned as a flat string map of connection
 * attributes.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.http.javanet.ConnectionFactory;
import com.google.api.client.http.javanet.DefaultConnectionFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Clock;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.common.annotations.VisibleForTesting;
import com.elverel.oauth.constants.DatasourceClassNames;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.parsers.ClientConfigurationParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GoogleRequestor extends BaseOAuthRequestor {
    // Logger
    public static Logger LOGGER = LoggerFactory.getLogger(GoogleRequestor.class);

    // Service account assertions are only ever sent to Google's own token endpoints.
    private static final Set<String> ALLOWED_TOKEN_HOSTS = Set.of(
            "oauth2.googleapis.com",
            "oauth2.mtls.googleapis.com",
            "accounts.google.com",
            "www.googleapis.com");

    /**
     * Built once and shared by every call. The factory hands back the same transport instance each
     * time, so every token request made through it passes the host check in
     * tokenHostValidatingTransportFactory.
     */
    private static final HttpTransportFactory TOKEN_TRANSPORT_FACTORY =
            tokenHostValidatingTransportFactory(new DefaultConnectionFactory());

    /**
     * Fetch an access token for a given datasource using the OAuth service account JSON key.
     * @param providedAttributes map of provided datasource attributes.
     * @return the access token, its issue time and lifetime, the service account e-mail and the service account json
     * @throws IOException if the service account file cannot be read or the token request fails
     */
    public static Map<String, String> getAccessTokenFromServiceAccount(Map<String, String> providedAttributes) throws IOException, IllegalArgumentException {
        // The public entry always uses the validating transport; the two-argument overload lets a
        // caller supply a different factory.
        return getAccessTokenFromServiceAccount(providedAttributes, TOKEN_TRANSPORT_FACTORY);
    }

    @VisibleForTesting
    static Map<String, String> getAccessTokenFromServiceAccount(Map<String, String> providedAttributes,
            HttpTransportFactory transportFactory) throws IOException {
        String dbClass = providedAttributes.get("class");
        LOGGER.info("Getting access token for " + dbClass + " using google service account");

        // Try to get the service account json string from attributes
        String serviceAccountJson = providedAttributes.getOrDefault("service-account-json", "");
        // The inline JSON wins when both attributes are present; the file is read only when the
        // JSON attribute is missing or empty.
        if (serviceAccountJson.isEmpty()) {
            LOGGER.info("Google service account json string is empty. Try to use google service account file path");
            // Otherwise the service account json is read from the file whose path is stored in ":service-account-file-path"
            String serviceAccountFilePath = providedAttributes.getOrDefault(":service-account-file-path", "");
            if (serviceAccountFilePath.isEmpty()) {
                String errorMessage = String.format("Could not find %s or %s in provided attributes.", "service-account-json", ":service-account-file-path");
                LOGGER.error(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }
            serviceAccountJson = new String(Files.readAllBytes(Paths.get(serviceAccountFilePath)));
        }
        InputStream serviceAccountStream = new ByteArrayInputStream(serviceAccountJson.getBytes());

        // Get the IOAuthConfig
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);
        // Get scopes from the IOAuthConfig
        List<String> scopes = ClientConfigurationParser.getScopes(providedAttributes, oauthConfig);

        // Get the credentials using the provided service account json
        ServiceAccountCredentials credential = ServiceAccountCredentials.fromStream(
                serviceAccountStream, transportFactory);

        // Checked after the key is parsed but before refreshAccessToken, so a key whose token_uri
        // names another host or plain http fails with IllegalArgumentException before the signed
        // assertion is sent anywhere.
        validateServiceAccountTokenUri(credential.getTokenServerUri());

        String username = credential.getClientEmail();

        // Use the service account credential to generate an access token by using a scope
        AccessToken token = credential.createScoped(scopes).refreshAccessToken();

        // Taken after the token comes back, so the recorded issue time is a little later than the
        // server's and the lifetime a little shorter. Example: an expiry at now + 3,599,700 ms
        // gives 3599, because integer division truncates.
        long now = Clock.SYSTEM.currentTimeMillis();
        LOGGER.info("Successfully obtain access token.");
        long expiresInSec = (token.getExpirationTime().getTime() - now) / 1000;

        // Return a credential as a Map<String, String>
        Map<String, String> result = new HashMap<>();
        result.put("ACCESSTOKEN", token.getTokenValue());
        result.put("access-token-issue-time", String.valueOf(now));
        result.put("access-token-expires-in", String.valueOf(expiresInSec));
        result.put("username", username);
        result.put("service-account-json", serviceAccountJson);

        return result;
    }

    @VisibleForTesting
    static void validateServiceAccountTokenUri(URI uri) {
        // A null URI is rejected here because validateTokenEndpoint needs a scheme and a host to
        // read from it.
        if (uri == null) {
            LOGGER.warn("Rejected service account token endpoint: endpoint is missing");
            throw new IllegalArgumentException("InvalidServiceAccountTokenUri: service account token endpoint is missing");
        }
        validateTokenEndpoint(uri.getScheme(), uri.getHost());
    }

    @VisibleForTesting
    static HttpTransportFactory tokenHostValidatingTransportFactory(ConnectionFactory delegate) {
        // Every URL this transport opens is checked before the delegate opens the connection, so a
        // request to a host outside the allowlist throws IllegalArgumentException instead of
        // connecting.
        NetHttpTransport transport = new NetHttpTransport.Builder()
                .setConnectionFactory(url -> {
                    validateTokenEndpoint(url.getProtocol(), url.getHost());
                    return delegate.openConnection(url);
                })
                .build();
        return () -> transport;
    }

    private static void validateTokenEndpoint(String scheme, String host) {
        if (host == null || host.isEmpty()) {
            LOGGER.warn("Rejected service account token endpoint: endpoint has no host");
            throw new IllegalArgumentException("InvalidServiceAccountTokenUri: service account token endpoint has no host");
        }
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        if (!"https".equalsIgnoreCase(scheme)) {
            LOGGER.warn("Rejected service account token endpoint on host {}: scheme is not https",
                    normalizedHost);
            throw new IllegalArgumentException("InvalidServiceAccountTokenUri: service account token endpoint must be https");
        }
        if (!ALLOWED_TOKEN_HOSTS.contains(normalizedHost)) {
            LOGGER.warn("Rejected service account token endpoint host {}", normalizedHost);
            throw new IllegalArgumentException("InvalidServiceAccountTokenUri: token endpoint host is not permitted: "
                    + normalizedHost);
        }
    }

    /**
     * True when either key source is a non-empty attribute, using the same two keys that
     * getAccessTokenFromServiceAccount reads.
     */
    public static boolean hasServiceAccount(Map<String, String> attrs) {
        return !attrs.getOrDefault("service-account-json", "").isEmpty() || !attrs.getOrDefault(":service-account-file-path", "").isEmpty();
    }

    @Override
    public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
        String dbClass = providedAttributes.getOrDefault("class", "");
        // The service account path is taken only when the datasource class allows it and a key is
        // given. Otherwise a REFRESHTOKEN attribute must be present, and its absence throws before
        // the inherited refresh runs, so a supported class with no key still falls through to the
        // refresh-token flow.
        if (DatasourceClassNames.supportsServiceAccount(dbClass) && hasServiceAccount(providedAttributes)) {
            LOGGER.info("Refresh access token by google service account");
            return getAccessTokenFromServiceAccount(providedAttributes);
        } else if (!providedAttributes.containsKey("REFRESHTOKEN")){
            throw new IllegalArgumentException("No Refresh token to refresh was provided.");
        }
        return super.refreshToken(providedAttributes);
    }
}
