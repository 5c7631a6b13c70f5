package com.elverel.oauth.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for OAuth connection attributes.
 *
 */
public class OAuthAttrsHelper {
    /** Secret attributes to redact when logging/serializing connector maps. */
    public static final String[] SECRETATTRS = {
        "ACCESSTOKEN", "id-token", "REFRESHTOKEN", "CLIENTSECRET",
        "service-account-json",
        "access_token", "refresh_token", "id_token",
        "realmid", "client_secret",
    };
    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Return a copy of the OAuth attributes with all secret values replaced with <code>********</code>.
     * @param inTokens  the OAuth attributes map
     * @return redacted copy of the map, or original map if null/empty
     */
    public static Map<String, String> getSecuritySerializedOAuthAttrs(Map<String, String> inTokens) {
        // Null or empty input is returned as-is rather than copied, so a caller that mutates the
        // result also mutates the input in that case.
        if (inTokens == null || inTokens.size() == 0) {
            return inTokens;
        }
        // The copy keeps the caller's map unchanged. Only keys already present are masked, so the
        // result never gains new keys.
        Map<String, String> tokens = new HashMap<>(inTokens);
        // Key matching is exact and case-sensitive, which is why both the upper-case and the
        // snake_case spellings are listed.
        for (String attr : SECRETATTRS) {
            if (tokens.containsKey(attr)) {
                tokens.put(attr, "********");
            }
        }
        return tokens;
    }

    /**
     * Like {@link #getSecuritySerializedOAuthAttrs}, but for {@code Map<String,Object>} HTTP responses.
     * @param inTokens  the HTTP response map containing secret values
     * @return redacted copy of the map, or original map if null/empty
     */
    public static Map<String, Object> getSecuritySerializedHttpResponse(Map<String, Object> inTokens) {
        if (inTokens == null || inTokens.size() == 0) {
            return inTokens;
        }
        // Any value under a secret key, whatever its type, becomes the mask string, so the value's
        // type can change in the copy.
        Map<String, Object> tokens = new HashMap<>(inTokens);
        for (String attr : SECRETATTRS) {
            if (tokens.containsKey(attr)) {
                tokens.put(attr, "********");
            }
        }
        return tokens;
    }

    /**
     * Prune all non needed connection attributes before we process the request.
     * @param providedConnectionAttrs the full connection map from the request
     * @param requiredAttrsList list of attribute keys that should be preserved
     * @return filtered map containing only the required attribute keys
     */
    public static Map<String, String> filterConnectionAttributes(Map<String, String> providedConnectionAttrs, List<String> requiredAttrsList) {

        //conserve only the attrs required/referenced on the server side
        Map<String, String> filteredConnectionAttrs = new HashMap<String, String>();
        // Every required key appears in the result. A key missing from the request maps to "", a
        // null value stored under a present key stays null, unlisted keys are dropped, and
        // duplicates in the list collapse.
        for (String requiredAttr : requiredAttrsList) {
            filteredConnectionAttrs.put(requiredAttr, providedConnectionAttrs.getOrDefault(requiredAttr, ""));
        }

        return filteredConnectionAttrs;
    }

    /**
     * Check if the connection attributes have a non-empty access token.
     * @param connAttrs the connection attributes map
     * @return true if the ACCESSTOKEN value is non-empty
     */
    public static boolean hasOAuthAccessToken(Map<String, String> connAttrs) {
        // The key must be present with a non-null value; a missing key throws NullPointerException
        // instead of returning false.
        if (connAttrs.get("ACCESSTOKEN").isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Check if the connection attributes have a non-empty refresh token.
     * @param connAttrs the connection attributes map
     * @return true if the REFRESHTOKEN value is non-empty
     */
    public static boolean hasOAuthRefreshToken(Map<String, String> connAttrs) {
        // Same precondition as the access-token check: a missing key throws NullPointerException.
        if (connAttrs.get("REFRESHTOKEN").isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Check if an access token issue time string is non-empty.
     * @param tokenIssueTimeStr the token issue time attribute value
     * @return true if the string is non-empty
     */
    public static boolean hasAccessTokenIssueTime(String tokenIssueTimeStr) {
        // Null throws NullPointerException. Only "" counts as absent, so a blank string such as "
        // " returns true.
        if (tokenIssueTimeStr.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Check if an access token expires-in string is non-empty.
     * @param tokenExpiresInStr the token expires-in attribute value
     * @return true if the string is non-empty
     */
    public static boolean hasAccessTokenExpiresIn(String  tokenExpiresInStr) {
        // Null throws NullPointerException; only "" returns false.
        if (tokenExpiresInStr.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Parse integer oauth keys as string.
     * @param object  the parsed JSON values
     * @return string representation of the value
     * @throws IOException if the object is not a recognized numeric or string type
     */
    public static String parseValueAsString(Object object) throws IOException {
        // Integer and Long print as plain digits. A Double keeps its decimal point, so 3600.0
        // becomes "3600.0", not "3600". Any other type, including null, ends in the IOException
        // below.
        if (object instanceof Long) {
            return Long.toString((Long) object);
        } else if (object instanceof Double) {
            return Double.toString((Double) object);
        } else if (object instanceof String) {
            return (String) object; // Already a string, no need for conversion
        } else if (object instanceof Integer) {
            return Integer.toString((Integer)object);
        }
        // The type is not recognized
        throw new IOException("Unrecognized object type returned from the oauth response. Unexpected object.");
    }
}
