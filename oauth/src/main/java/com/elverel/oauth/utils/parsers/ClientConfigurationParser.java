package com.elverel.oauth.utils.parsers;

import com.google.common.base.Strings;
import com.elverel.credentials.interfaces.constants.ConnectionConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.utils.OAuthServiceAppConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads the OAuth client settings of a connection: from its attributes where they may override the
 * config, else from the config.
 */
public final class ClientConfigurationParser {

    private ClientConfigurationParser() {}

    /**
     * @return the scopes in "oauth-scopes" (comma or space separated) when set, else the config's
     */
    public static List<String> getScopes(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
        String scopes = providedAttrs.get(ConnectionConstants.OAUTH_SCOPES);
        if (Strings.isNullOrEmpty(scopes)) {
            return oauthConfig.getScopes();
        }
        return Arrays.stream(scopes.split("[,\\s]+")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * @return "CLIENTID" for a server-custom client, else the config's client id
     */
    public static String getClientId(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
        return Strings.nullToEmpty(isServerCustom(providedAttrs)
                ? providedAttrs.get(ConnectionConstants.CLIENTID) : oauthConfig.getClientId());
    }

    /**
     * @return "CLIENTSECRET" for a server-custom client, else the config's client secret
     */
    public static String getClientSecret(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
        return Strings.nullToEmpty(isServerCustom(providedAttrs)
                ? providedAttrs.get("CLIENTSECRET") : oauthConfig.getClientSecret());
    }

    private static boolean isServerCustom(Map<String, String> providedAttrs) {
        return OAuthServiceAppConfig.isServerCustom(providedAttrs.getOrDefault(ConnectionConstants.OAUTH_CLIENT, ""));
    }
}
