package com.elverel.credentials.interfaces;

import lombok.Data;

/**
 * Class to hold the target of a credential.
 */
@Data
public class CredentialTarget implements ICredentialTarget {
    private String m_targetClass;
    private String m_server;
    private String m_port;
    private String m_username;
    private String m_instanceUrl;
    private String m_role;
    private String m_oauthConfigId;
    private String m_subclass;
}
