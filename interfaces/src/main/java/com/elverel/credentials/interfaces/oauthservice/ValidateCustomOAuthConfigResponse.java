package com.elverel.credentials.interfaces.oauthservice;

public class ValidateCustomOAuthConfigResponse {
    private String m_customOAuthConfigId;
    private String m_configLabel;

    /**
     * There is no validation, and without equals two responses with the same values are not equal.
     */
    public ValidateCustomOAuthConfigResponse(String customOAuthConfigId, String configLabel) {
        m_customOAuthConfigId = customOAuthConfigId;
        m_configLabel = configLabel;
    }

    /**
     * Getter for ID of the custom OAuth config
     *
     * @return ID for custom OAuth config
     */
    public String getCustomOAuthConfigId() {
        return m_customOAuthConfigId;
    }

    /**
     * Getter for custom OAuth config label
     *
     * @return Custom OAuth config label
     */
    public String getConfigLabel() {
        return m_configLabel;
    }

}
