package com.elverel.credentials.interfaces.oauthservice;

import lombok.Data;
import lombok.NonNull;

/**
 * Class to hold connector registration info.
 */
@Data
public class OAuthConfigInfo {
    private String m_oauthConfigId;
    @NonNull
    private String m_clientId;
    @NonNull
    private String m_clientSecret;
}
