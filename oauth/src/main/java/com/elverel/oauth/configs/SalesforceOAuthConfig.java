package com.elverel.oauth.configs;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Salesforce config: its auth and token URIs are paths that are prefixed with an instance URL.
 */
public class SalesforceOAuthConfig extends OAuthConfig {
    /** Makes the login page show even when the user is signed in, so another user can be chosen. */
    private static final String FORCE_PROMPT = "login";

    @Key("productionInstanceUrl")
    private String m_productionInstanceUrl;
    @Key("sandboxInstanceUrl")
    private String m_sandboxInstanceUrl;
    /** Host suffixes that an instance URL must match. */
    @Key("instanceDomains")
    private List<String> m_instanceDomains;

    public static String getForcePromptParam() {
        return FORCE_PROMPT;
    }

    public String getProductionInstanceUrl() {
        return m_productionInstanceUrl;
    }

    public String getSandboxInstanceUrl() {
        return m_sandboxInstanceUrl;
    }

    public List<String> getInstanceDomains() {
        return m_instanceDomains == null ? List.of() : m_instanceDomains;
    }
}
