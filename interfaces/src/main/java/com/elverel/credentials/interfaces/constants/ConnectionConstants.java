package com.elverel.credentials.interfaces.constants;

/**
 * These are exact map keys and are matched case-sensitively. AUDIENCE, USERSCOPES, CLIENTID and
 * REDIRECT_URI are upper case while the others are lower case. Keep each string exactly as it is,
 * or existing lookups will no longer find their entries.
 */
public class ConnectionConstants {

    // All known connection strings and globals map names.

    // Required.
    public static final String CLASS = "class";

    // Common parameters used by many connectors
    public static final String SERVER = "server";

    public static final String PORT = "port";

    public static final String DBNAME = "dbname";

    public static final String USERNAME = "username";

    public static final String AUTHENTICATION = "authentication";

    public static final String ROLE = "role";

    // Attribute key of connection attributes map for sub-classing connectors.
    public static final String DATA_SUB_CLASS = "data-subclass";

    // Attribute key for connection attribute map for oauth2 connections.
    public static final String OAUTH_CONFIG_ID = "oauth-config-id";
    public static final String INSTANCEURL = "instanceurl";
    public static final String AUTH_CODE_REQUEST_URL = "auth_code_request_url";
    public static final String CODE_VERIFIER = "code_verifier";
    public static final String STATE = "state";
    public static final String AUDIENCE = "AUDIENCE";

    // This key is used as key in globals map to hold the connection attributes.
    public static final String CONNECTION = "connection";

    public static final String OAUTH_CLIENT = "oauth-client";
    public static final String OAUTH_SCOPES = "oauth-scopes";
    public static final String USER_SCOPES = "USERSCOPES";
    public static final String CLIENTID = "CLIENTID";
    public static final String REDIRECT_URI = "REDIRECT_URI";

}
