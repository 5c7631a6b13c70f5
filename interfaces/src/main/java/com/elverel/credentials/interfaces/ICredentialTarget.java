package com.elverel.credentials.interfaces;

/**
 * What a credential is for: the connection class and the connection values that identify the
 * target.
 */
public interface ICredentialTarget {

    /**
     * @return The connection class of the target (the "class" attribute)
     */
    String getTargetClass();

    String getServer();

    String getPort();

    String getUsername();

    String getInstanceUrl();

    String getRole();

    String getOauthConfigId();

    String getSubclass();
}
