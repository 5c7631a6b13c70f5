package com.vallalor.standard.grpc.config;

import java.util.function.Function;

/**
 * Stand-in for the framework's settings provider of gRPC channels: holds the lookup that the
 * channel builder reads its settings from.
 */
public final class SecretsConfigProvider {

    private static volatile Function<String, String> s_lookup = key -> null;

    private SecretsConfigProvider() {
    }

    /**
     * Replaces the settings lookup.
     *
     * @param lookup Gives the value of a setting, or null when it is not set
     */
    public static void install(Function<String, String> lookup) {
        s_lookup = lookup;
    }

    /**
     * @param key The name of the setting
     * @return The value of the setting, or null when it is not set
     */
    public static String getProperty(String key) {
        return s_lookup.apply(key);
    }
}
