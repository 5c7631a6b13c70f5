package com.elverel.credentials.interfaces;

/**
 * A stored credential without its secrets: its LUID, its target and its owner.
 */
public interface ICredentialModel {

    /**
     * @return The LUID of the credential
     */
    String getLuid();

    ICredentialTarget getTarget();

    /**
     * @return The kind of principal that owns the credential, "SITE" or "USER"
     */
    String getOwnerType();

    /**
     * @return The LUID of the site or user that owns the credential
     */
    String getOwnerLuid();

    /**
     * @return The session that owns the credential, or "" when none does
     */
    String getSessionId();
}
