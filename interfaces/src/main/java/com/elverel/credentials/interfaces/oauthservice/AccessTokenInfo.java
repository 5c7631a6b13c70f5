package com.elverel.credentials.interfaces.oauthservice;

/**
 * Class to create a wrapper around the access_token retrieved via OAuth2 Service.
 */
public final class AccessTokenInfo {
    private final String m_accessToken;
    private final String m_accessTokenIssueTime;
    private final String m_accessTokenExpiresIn;
    private final boolean m_accessTokenExpired;

    /**
     * Constructor of AccessTokenInfo
     * @param accessToken The access token
     * @param accessTokenIssueTime The time the token was issued
     * @param accessTokenExpiresIn The amount of time until the token expires
     * @param accessTokenExpired Whether the token is expired
     */
    public AccessTokenInfo(final String accessToken, final String accessTokenIssueTime, final String accessTokenExpiresIn, final boolean accessTokenExpired) {
        m_accessToken = accessToken;
        // The issue time and expiry are kept as given strings and are never parsed. Whether the
        // token has expired comes only from the flag passed in.
        m_accessTokenIssueTime = accessTokenIssueTime;
        m_accessTokenExpiresIn = accessTokenExpiresIn;
        m_accessTokenExpired = accessTokenExpired;
    }

    /**
     * Getter for getAccessToken
     * @return The access token.
     */
    public String getAccessToken() {
        return m_accessToken;
    }

    /**
     * Getter for getAccessTokenIssueTime
     * @return The time the token was issued
     */
    public String getAccessTokenIssueTime() {
        return m_accessTokenIssueTime;
    }

    /**
     * Getter for getAccessTokenExpiresIn
     * @return The time until the expiration of the token
     */
    public String getAccessTokenExpiresIn() {
        return m_accessTokenExpiresIn;
    }

    /**
     * Getter for isAccessTokenExpired
     * @return Whether the token is expired
     */
    public boolean isAccessTokenExpired() {
        return m_accessTokenExpired;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // Because the class is final, instanceof here accepts only AccessTokenInfo itself.
        if (!(o instanceof AccessTokenInfo)) return false;
        final AccessTokenInfo other = (AccessTokenInfo) o;
        // All four fields must match, with two nulls counting as equal.
        if (this.isAccessTokenExpired() != other.isAccessTokenExpired()) return false;
        final Object this$accessToken = this.getAccessToken();
        final Object other$accessToken = other.getAccessToken();
        if (this$accessToken == null ? other$accessToken != null : !this$accessToken.equals(other$accessToken))
            return false;
        final Object this$accessTokenIssueTime = this.getAccessTokenIssueTime();
        final Object other$accessTokenIssueTime = other.getAccessTokenIssueTime();
        if (this$accessTokenIssueTime == null ? other$accessTokenIssueTime != null : !this$accessTokenIssueTime.equals(other$accessTokenIssueTime))
            return false;
        final Object this$accessTokenExpiresIn = this.getAccessTokenExpiresIn();
        final Object other$accessTokenExpiresIn = other.getAccessTokenExpiresIn();
        if (this$accessTokenExpiresIn == null ? other$accessTokenExpiresIn != null : !this$accessTokenExpiresIn.equals(other$accessTokenExpiresIn))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The constants are arbitrary odd values. 79 and 97 distinguish the expired flag, and 43
        // stands for a null field. For example, with all fields null and not expired, the hash
        // goes 156, 9247, 545616, 32191387.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isAccessTokenExpired() ? 79 : 97);
        final Object $accessToken = this.getAccessToken();
        result = result * PRIME + ($accessToken == null ? 43 : $accessToken.hashCode());
        final Object $accessTokenIssueTime = this.getAccessTokenIssueTime();
        result = result * PRIME + ($accessTokenIssueTime == null ? 43 : $accessTokenIssueTime.hashCode());
        final Object $accessTokenExpiresIn = this.getAccessTokenExpiresIn();
        result = result * PRIME + ($accessTokenExpiresIn == null ? 43 : $accessTokenExpiresIn.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Every field is printed as it is, including the access token.
        return "AccessTokenInfo(m_accessToken=" + this.getAccessToken() + ", m_accessTokenIssueTime=" + this.getAccessTokenIssueTime() + ", m_accessTokenExpiresIn=" + this.getAccessTokenExpiresIn() + ", m_accessTokenExpired=" + this.isAccessTokenExpired() + ")";
    }
}
