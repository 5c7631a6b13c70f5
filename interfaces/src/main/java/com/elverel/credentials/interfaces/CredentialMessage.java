package com.elverel.credentials.interfaces;

import lombok.Data;

/**
 * Class to hold a stored credential: its model and its secrets.
 */
@Data
public class CredentialMessage {
    private ICredentialModel m_model;
    private ISecrets m_secrets;
}
