/*
 * Holds the settings of one OAuth token request until a request is built from them. The transport,
 * JSON factory, token URL, redirect URI and the code or refresh token are fixed at construction.
 * Client authentication, client id, client secret and scopes are optional and stay null until
 * their setters run. Each setter returns the builder so that calls can be chained. No value is
 * checked, so a null passes through to whatever reads the getters.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.util.List;

/**
 * Collects what a token request needs before the request itself is built.
 */
public class TokenRequestBuilder {
    private final HttpTransport m_httpTransport;
    private final JsonFactory m_jsonFactory;
    private final GenericUrl m_tokenUrl;
    private final String m_redirectUri;
    private final String m_authCodeOrRefreshToken;
    private HttpExecuteInterceptor m_clientAuthentication;
    private String m_clientId;
    private String m_clientSecret;
    /**
     * Stays null until setScopes runs, which keeps "no scopes set" apart from an empty list.
     */
    private List<String> m_scopes;

    public TokenRequestBuilder(HttpTransport httpTransport, JsonFactory jsonFactory, GenericUrl tokenUrl,
                               String redirectUri, String authCodeOrRefreshToken) {
        m_httpTransport = httpTransport;
        m_jsonFactory = jsonFactory;
        m_tokenUrl = tokenUrl;
        m_redirectUri = redirectUri;
        m_authCodeOrRefreshToken = authCodeOrRefreshToken;
    }

    public HttpTransport getHttpTransport() {
        return m_httpTransport;
    }

    public JsonFactory getJsonFactory() {
        return m_jsonFactory;
    }

    public GenericUrl getTokenUrl() {
        return m_tokenUrl;
    }

    public String getRedirectUri() {
        return m_redirectUri;
    }

    public String getAuthCodeOrRefreshToken() {
        return m_authCodeOrRefreshToken;
    }

    public HttpExecuteInterceptor getClientAuthentication() {
        return m_clientAuthentication;
    }

    /**
     * Calling this again replaces the earlier interceptor, so only the last one set is kept.
     */
    public TokenRequestBuilder setClientAuthentication(HttpExecuteInterceptor clientAuthentication) {
        m_clientAuthentication = clientAuthentication;
        return this;
    }

    public String getClientId() {
        return m_clientId;
    }

    public TokenRequestBuilder setClientId(String clientId) {
        m_clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return m_clientSecret;
    }

    public TokenRequestBuilder setClientSecret(String clientSecret) {
        m_clientSecret = clientSecret;
        return this;
    }

    public List<String> getScopes() {
        return m_scopes;
    }

    public TokenRequestBuilder setScopes(List<String> scopes) {
        m_scopes = scopes;
        return this;
    }
}
