package com.elverel.oauth.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

/**
 * An authorization URL together with the PKCE code verifier its challenge was made from.
 */
public class AuthorizationCodeRequestUrlWrapper {
    private final AuthorizationCodeRequestUrl m_requestUrl;
    private final String m_codeVerifier;

    public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl, String codeVerifier) {
        m_requestUrl = requestUrl;
        m_codeVerifier = codeVerifier;
    }

    public AuthorizationCodeRequestUrl getRequestUrl() {
        return m_requestUrl;
    }

    public String getCodeVerifier() {
        return m_codeVerifier;
    }
}
