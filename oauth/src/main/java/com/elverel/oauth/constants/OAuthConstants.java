package com.elverel.oauth.constants;

/**
 * OAuth constants shared by the requestors and the configs.
 */
public final class OAuthConstants {

    private OAuthConstants() {}

    /**
     * Grant type a token response answered; the names are the keys of a config's "requestedKeys".
     */
    public enum GrantType {
        AUTHORIZATION_CODE,
        REFRESH_TOKEN
    }
}
