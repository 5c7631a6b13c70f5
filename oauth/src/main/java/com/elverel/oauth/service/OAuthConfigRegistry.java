package com.elverel.oauth.service;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.common.base.Strings;
import com.elverel.credentials.interfaces.constants.ConnectionConstants;
import com.elverel.oauth.configs.OAuthConfig;
import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.constants.DatasourceClassNames;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OAuth configs, by id and by connection class. They load once: the shipped
 * "oauth-configs.json" resource, then every "*.json" array in the folder that the system property
 * "oauthserver.config.dir" names (in name order), each replacing configs of the same id.
 */
public final class OAuthConfigRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfigRegistry.class);

    public static final String CONFIG_DIR_PROPERTY = "oauthserver.config.dir";
    private static final String SHIPPED_CONFIGS = "/oauth-configs.json";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    private static final Map<String, IOAuthConfig> CONFIGS_BY_ID = new ConcurrentHashMap<>();
    /** Only the loaded files' configs; custom configs are found by their id alone. */
    private static final Map<String, IOAuthConfig> CONFIGS_BY_CLASS = new ConcurrentHashMap<>();

    static {
        try (InputStream shipped = OAuthConfigRegistry.class.getResourceAsStream(SHIPPED_CONFIGS)) {
            addAll(shipped, SHIPPED_CONFIGS);
            String dir = System.getProperty(CONFIG_DIR_PROPERTY);
            if (!Strings.isNullOrEmpty(dir)) {
                List<Path> files;
                try (Stream<Path> list = Files.list(Paths.get(dir))) {
                    files = list.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList());
                }
                for (Path file : files) {
                    try (InputStream in = Files.newInputStream(file)) {
                        addAll(in, file);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the OAuth configs", e);
        }
    }

    private OAuthConfigRegistry() {}

    /**
     * @param attrs connection attributes
     * @return the config named by "oauth-config-id" when it is set, else the one for "class"
     * @throws IllegalArgumentException if there is none
     */
    public static IOAuthConfig getOAuthConfig(Map<String, String> attrs) {
        String id = attrs.get(ConnectionConstants.OAUTH_CONFIG_ID);
        String dbClass = Strings.nullToEmpty(attrs.get(ConnectionConstants.CLASS));
        IOAuthConfig config = Strings.isNullOrEmpty(id) ? CONFIGS_BY_CLASS.get(dbClass) : CONFIGS_BY_ID.get(id);
        if (config == null) {
            throw new IllegalArgumentException(String.format(
                    "No OAuth config for config id '%s' and class '%s'.", Strings.nullToEmpty(id), dbClass));
        }
        return config;
    }

    /**
     * Registers a custom config under its id.
     * @param configJson one config object, in the JSON of the configs files
     * @param dbClass the class the config must serve
     * @return the registered config
     * @throws IllegalArgumentException if the JSON is not a valid config for that class
     */
    public static IOAuthConfig registerCustomOAuthConfig(String configJson, String dbClass) {
        IOAuthConfig config;
        try {
            config = parse(JSON_FACTORY.fromString(configJson, GenericJson.class));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("The custom OAuth config is not a JSON config object.", e);
        }
        validate(config);
        if (!config.getDbClass().equals(dbClass)) {
            throw new IllegalArgumentException(String.format(
                    "The custom OAuth config is for class '%s', not '%s'.", config.getDbClass(), dbClass));
        }
        CONFIGS_BY_ID.put(config.getOAuthConfigId(), config);
        LOGGER.info("Registered custom OAuth config {} for class {}", config.getOAuthConfigId(), dbClass);
        return config;
    }

    private static void addAll(InputStream in, Object source) throws IOException {
        if (in == null) {
            throw new IOException("Missing OAuth configs " + source);
        }
        Collection<GenericJson> items = JSON_FACTORY.createJsonParser(in, StandardCharsets.UTF_8)
                .parseArrayAndClose(ArrayList.class, GenericJson.class);
        for (GenericJson item : items) {
            IOAuthConfig config = parse(item);
            validate(config);
            CONFIGS_BY_ID.put(config.getOAuthConfigId(), config);
            CONFIGS_BY_CLASS.put(config.getDbClass(), config);
        }
        LOGGER.info("Loaded {} OAuth configs from {}", items.size(), source);
    }

    /** Binds the object to the Salesforce config class when its class is Salesforce. */
    private static IOAuthConfig parse(GenericJson item) throws IOException {
        Class<? extends OAuthConfig> type = DatasourceClassNames.SALESFORCE.equals(item.get("dbClass"))
                ? SalesforceOAuthConfig.class : OAuthConfig.class;
        return JSON_FACTORY.fromString(JSON_FACTORY.toString(item), type);
    }

    private static void validate(IOAuthConfig config) {
        if (Strings.isNullOrEmpty(config.getOAuthConfigId()) || Strings.isNullOrEmpty(config.getDbClass())
                || Strings.isNullOrEmpty(config.getAuthUri()) || Strings.isNullOrEmpty(config.getTokenUri())) {
            throw new IllegalArgumentException("An OAuth config needs oauthConfigId, dbClass, authUri and tokenUri.");
        }
    }
}
