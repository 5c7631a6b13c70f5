/*
 * Value object pairing a custom OAuth config id with its label, both fixed at construction and
 * returned unchanged by the two getters.
 */
package com.elverel.oauth.utils;

public class ValidateCustomOAuthConfigResponseImpl {
    private final String m_customOAuthConfigId;
    private final String m_configLabel;

    public ValidateCustomOAuthConfigResponseImpl(String customOAuthConfigId, String configLabel) {
        m_customOAuthConfigId = customOAuthConfigId;
        m_configLabel = configLabel;
    }

    public String getCustomOAuthConfigId() {
        return m_customOAuthConfigId;
    }

    public String getConfigLabel() {
        return m_configLabel;
    }
}
