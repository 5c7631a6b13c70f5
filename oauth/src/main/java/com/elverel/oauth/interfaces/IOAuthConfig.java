package com.elverel.oauth.interfaces;

import com.elverel.oauth.constants.OAuthConstants;

import java.util.List;
import java.util.Set;

/**
 * One identity provider's OAuth settings, as the configs JSON holds them.
 */
public interface IOAuthConfig {
    String getOAuthConfigId();

    String getConfigLabel();

    /** The connection class this config serves. */
    String getDbClass();

    String getAuthUri();

    String getTokenUri();

    String getUserInfoUri();

    String getClientId();

    String getClientSecret();

    List<String> getScopes();

    /**
     * The connection attribute keys to hand back for a token response of the given grant type.
     * @param grantType the grant type the token response answered
     * @return the requested keys, empty when none are listed
     */
    Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType grantType);
}
