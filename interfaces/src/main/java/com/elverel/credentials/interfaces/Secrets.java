package com.elverel.credentials.interfaces;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implementation of the ISecrets interface. This class represents a set of named secrets.
 *
 * You create instances of this using the public static Secrets.of(...) methods.
 *
 * Once created, the secrets of this instance can be accessed but not changed.
 */
public final class Secrets implements ISecrets {

    /**
     * Static method used to construct the ISecrets from a Map<String, String> of name value pairs.
     * @param stringBag A map of name value pairs with case-sensitive names.
     * @return The bag of Secrets.
     */
    public static Secrets of(Map<String, String> stringBag) {
        // A null map gives an empty bag rather than an error.
        if (stringBag == null) return new Secrets(Collections.emptyMap());
        // A null value becomes a text secret with no data, which reads back as "".
        return new Secrets(
            stringBag
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Secret.newSecret(e.getValue()))));
    }

    /**
     * Static method used to construct the ISecrets from a String Array of name value pairs.
     * @param kvs A Array of name value pairs that must include an even number of elements.
     * @return The set of Secrets
     */
    public static Secrets of(String... kvs) {
        // An odd count fails here with IllegalArgumentException, before any name is stored.
        Preconditions.checkArgument(kvs.length % 2 == 0);
        // Nulls are refused for both names and values.
        Preconditions.checkArgument(!Arrays.asList(kvs).contains(null));

        Map<String, String> stringMap = new HashMap<>();
        // Pairs are taken in order as name, value; a repeated name keeps its last value.
        for (int i = 0; i < kvs.length; i += 2) stringMap.put(kvs[i], kvs[i + 1]);
        return Secrets.of(stringMap);
    }

    /**
     * Static method used to construct the ISecrets implementation from a single name and
     * secret value
     * @param name The name of the secret.
     * @param value The secret value.
     * @return The set of Secrets
     */
    public static Secrets of(String name, String value) {
        // A null value passes the null check below, because newSecret never returns null.
        return Secrets.of(name, Secret.newSecret(value));
    }

    /**
     * This is a helper method when we pass around secrets internally
     *
     * @param name The name of the secret
     * @param value The secret
     * @return The set of Secrets holding this single secret
     */
    public static Secrets of(String name, ISecret value) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(value);

        // The map is immutable and holds only this single entry.
        return new Secrets(Map.of(name, value));
    }

    /*
     Instance variables for the class
     */
    private Map<String, ISecret> m_map;

    /**
     * Constructor used internally by class
     *
     * Use static methods to call this.
     *
     * @param map  Map of name => secret
     */
    private Secrets(Map<String, ISecret> map) {
        m_map = map;
    }

    /**
     * Get a secret by name
     *
     * @param name The name string
     * @return A requested secret if stored, null if not stored
     */
    @Override
    public ISecret get(String name) {
        Preconditions.checkNotNull(name);
        // Returns null both for an unknown name and when the map has no entry for it.
        return m_map.get(name);
    }

    /**
     * Does this bag of secrets contain a secret of this name
     *
     * @param name The name
     * @return True if we have it, false otherwise
     */
    @Override
    public boolean contains(String name) {
        // Unlike get, a null name is not rejected here.
        return m_map.containsKey(name);
    }

    /**
     * Return the number of elements
     *
     * @return The number of elements
     */
    @Override
    public int size() {
        return m_map.size();
    }

    /**
     * Support equality checking
     *
     * @param o The other instance
     * @return True if equivalent
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Secrets secrets = (Secrets) o;
        // Equality depends on the Secret equality of each entry, so text and binary values with
        // the same bytes differ.
        return Objects.equal(m_map, secrets.m_map);
    }

    /**
     * Produce a hash for consistency for HashMap types
     *
     * @return A HashMap compatible hash
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(m_map);
    }

    /**
     * Return all secrets as their string values.
     *
     * @return A map of string -> string
     */
    @Override
    public Map<String, String> asStringMap() {
        // Any binary secret makes this throw CredentialsServiceException with
        // SECRET_DATA_INCORRECT_FORMAT.
        return m_map
            .entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getString()));
    }

}
