package com.elverel.credentials.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Writes the secrets of a credential as the data string the credentials service stores, a JSON
 * object of names to values, and reads them back.
 */
public final class KeychainValueUtil {

    private static final Gson GSON = new Gson();

    private KeychainValueUtil() {
    }

    public static String toString(Map<String, String> values) {
        return GSON.toJson(values);
    }

    public static Map<String, String> fromString(String data) {
        return GSON.fromJson(data, new TypeToken<Map<String, String>>() { }.getType());
    }
}
