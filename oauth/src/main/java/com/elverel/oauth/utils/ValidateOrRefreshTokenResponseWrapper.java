/*
 * Result holder pairing an access-token-expired flag with a map of refreshed token attributes,
 * both stored in final fields as given.
 */
package com.elverel.oauth.utils;

import java.util.Map;

public class ValidateOrRefreshTokenResponseWrapper {
    private final boolean m_accessTokenExpired;
    private final Map<String, String> m_refreshedAccessTokenMap;

    public ValidateOrRefreshTokenResponseWrapper(boolean accessTokenExpired, Map<String, String> refreshedAccessTokenMap) {
        m_accessTokenExpired = accessTokenExpired;
        m_refreshedAccessTokenMap = refreshedAccessTokenMap;
    }

    public boolean getAccessTokenExpired() {
        return m_accessTokenExpired;
    }

    /**
     * Returns the constructor's map instance itself, so later changes to that map show through
     * this wrapper.
     */
    public Map<String, String> getRefreshedAccessTokenMap() {
        return m_refreshedAccessTokenMap;
    }
}
