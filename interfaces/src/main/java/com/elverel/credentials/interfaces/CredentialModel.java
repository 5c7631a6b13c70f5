package com.elverel.credentials.interfaces;

import lombok.Data;

/**
 * Class to hold the model of a stored credential.
 */
@Data
public class CredentialModel implements ICredentialModel {
    private String m_luid;
    private ICredentialTarget m_target;
    private String m_ownerType;
    private String m_ownerLuid;
    private String m_sessionId;
}
