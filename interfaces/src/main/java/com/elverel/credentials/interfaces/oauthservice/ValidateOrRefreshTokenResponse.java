package com.elverel.credentials.interfaces.oauthservice;

/**
 * Class representing the response from validateOrRefreshToken() in OAuth2Service
 */
public class ValidateOrRefreshTokenResponse {

    /**
     * The class does not override equals, so two responses compare by identity even when they hold
     * the same tokens.
     */
    private final AccessTokenInfo m_accessTokenInfo;
    private final String m_refreshToken;
    private final String m_idToken;

    /**
     * Constructor.
     * @param accessTokenInfo An AccessTokenInfo object.
     * @param refreshToken The refresh token string.
     * @param idToken The id token string.
     */
    public ValidateOrRefreshTokenResponse(AccessTokenInfo accessTokenInfo, String refreshToken, String idToken) {
        // None of the arguments is checked, so any of them may be null. Callers must handle a
        // missing refresh token or id token.
        m_accessTokenInfo = accessTokenInfo;
        m_refreshToken = refreshToken;
        m_idToken = idToken;
    }

    /**
     * Getter for AccessTokenInfo
     * @return accessTokenInfo An AccessTokenInfo object.
     */
    public AccessTokenInfo getAccessTokenInfo() {
        return m_accessTokenInfo;
    }

    /**
     * Getter for refreshToken
     * @return The refresh token string.
     */
    public String getRefreshToken() {
        return m_refreshToken;
    }

    /**
     * Getter for idToken
     * @return The id token string.
     */
    public String getIdToken() {
        return m_idToken;
    }
}
