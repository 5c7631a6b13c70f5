package com.vallalor.core.config;

import java.util.Optional;

/**
 * Stand-in for the framework's application settings: only the lookup the project calls.
 */
public interface IAppConfig {

    /**
     * @param key The name of the setting
     * @param type The type of the value
     * @return The value of the setting, or empty when it is not set
     */
    <T> Optional<T> getProperty(String key, Class<T> type);
}
