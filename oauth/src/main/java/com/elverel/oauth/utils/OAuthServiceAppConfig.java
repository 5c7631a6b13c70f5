package com.elverel.oauth.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Oauth service application configurations.
 *
 */
@Configuration
public class OAuthServiceAppConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceAppConfig.class);

    /**
     * Spring property; it defaults to false when the property is absent.
     */
    @Value("${oauthserver.inject.scopes:false}")
    private boolean m_injectScopes;

    /**
     * Indicates whether a handler should inject in scopes for OAuth authentication requests.
     * @return feature flag to decide if scopes should be injected in request separately by us
     */
    public boolean shouldInjectScopes()
    {
        return m_injectScopes;
    }

    /**
     * Given the OAuth-client connection attribute, determine if the value corresponds to a server OAuth type connection.
     * @param client the OAuth-client attribute value
     * @return true if the client is a server type connection
     * @throws IllegalArgumentException if the client is null
     */
    public static boolean isServer(final String client)
    {
        // Null is rejected instead of being treated as not-a-server, so callers must know the
        // attribute is present.
        if (null == client) {
            String msg = "OAuth-client cannot be passed in as null.";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Matching is exact and case-sensitive. "server-custom" is included, so any value for
        // which isServerCustom is true is also isServer.
        return client.equals("server") || client.equals("server-custom") || client.equals("public-server");
    }

    /**
     * Given the OAuth-client connection attribute, determine if the value corresponds to a server custom OAuth type connection.
     * @param client the OAuth-client attribute value
     * @return true if the client is a server-custom type connection
     * @throws IllegalArgumentException if the client is null
     */
    public static boolean isServerCustom(final String client)
    {
        if (null == client) {
            String msg = "OAuth-client cannot be passed in as null.";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
        return client.equals("server-custom");
    }

    /**
     * Check if the OAuth-client connection attribute value is a desktop OAuth type connection.
     * @param client the OAuth-client attribute value
     * @return true if the client is a desktop type connection
     * @throws IllegalArgumentException if the client is null
     */
    public static boolean isDesktop(final String client) {
        // Null is rejected as in the checks above, but without logging.
        if (null == client) {
            throw new IllegalArgumentException("OAuth-client cannot be passed in as null.");
        }
        return client.equals("desktop");
    }


    /**
     * Whether a matching issuer is required, read from the system property "oauthserver.requireIssuerMatch".
     *
     * @return By default value of "oauthserver.requireIssuerMatch" is false. If it is set to true as command line argument then returns true
     */
    public static boolean requireIssuerMatch() {
        // Boolean.getBoolean reads a JVM system property, not a Spring property, so it has to be
        // set with -D. Only the text "true", in any case, enables it.
        return Boolean.getBoolean("oauthserver.requireIssuerMatch");
    }
}
