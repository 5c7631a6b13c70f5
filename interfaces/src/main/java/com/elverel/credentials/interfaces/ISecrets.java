package com.elverel.credentials.interfaces;

import java.util.Map;

/**
 * A bag of named secrets.
 */
public interface ISecrets {

    /**
     * @param name The name of the secret
     * @return The secret stored under this name, or null
     */
    ISecret get(String name);

    /**
     * @param name The name of the secret
     * @return True if a secret is stored under this name
     */
    boolean contains(String name);

    /**
     * @return The number of secrets
     */
    int size();

    /**
     * @return All secrets as their string values
     */
    Map<String, String> asStringMap();
}
