/*
 * Holds one identity provider's OAuth settings, filled by the Google JSON parser from the fields
 * that each @Key annotation names. Getters return the bound values as they are, so a field missing
 * from the JSON reads as null. Scopes and requested keys fall back to empty collections instead.
 */
package com.elverel.oauth.configs;

import com.google.api.client.util.Key;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic OAuth config, bound from one JSON object of the configs files.
 */
public class OAuthConfig implements IOAuthConfig {
    @Key("oauthConfigId")
    private String m_oauthConfigId;
    @Key("configLabel")
    private String m_configLabel;
    @Key("dbClass")
    private String m_dbClass;
    @Key("authUri")
    private String m_authUri;
    @Key("tokenUri")
    private String m_tokenUri;
    @Key("userInfoUri")
    private String m_userInfoUri;
    @Key("clientId")
    private String m_clientId;
    @Key("clientSecret")
    private String m_clientSecret;
    @Key("scopes")
    private List<String> m_scopes;
    /** Grant type name to the attribute keys returned for it. */
    @Key("requestedKeys")
    private Map<String, List<String>> m_requestedKeys;

    @Override
    public String getOAuthConfigId() {
        return m_oauthConfigId;
    }

    @Override
    public String getConfigLabel() {
        return m_configLabel;
    }

    @Override
    public String getDbClass() {
        return m_dbClass;
    }

    @Override
    public String getAuthUri() {
        return m_authUri;
    }

    @Override
    public String getTokenUri() {
        return m_tokenUri;
    }

    @Override
    public String getUserInfoUri() {
        return m_userInfoUri;
    }

    @Override
    public String getClientId() {
        return m_clientId;
    }

    @Override
    public String getClientSecret() {
        return m_clientSecret;
    }

    @Override
    public List<String> getScopes() {
        // A missing "scopes" field yields an empty immutable list; a present one is returned
        // itself, not a copy.
        return m_scopes == null ? List.of() : m_scopes;
    }

    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType grantType) {
        // With no "requestedKeys" or no grant type, no keys are requested.
        if (m_requestedKeys == null || grantType == null) {
            return Set.of();
        }
        // The map is keyed by the enum constant's name, so a JSON key must read exactly
        // "AUTHORIZATION_CODE" or "REFRESH_TOKEN". An unlisted grant gives an empty set, and the
        // result is a new set that the caller may change.
        return new HashSet<>(m_requestedKeys.getOrDefault(grantType.name(), List.of()));
    }
}
