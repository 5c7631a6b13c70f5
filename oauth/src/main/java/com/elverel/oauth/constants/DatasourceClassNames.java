package com.elverel.oauth.constants;

/**
 * The connection class names that the shipped OAuth configs serve.
 */
public final class DatasourceClassNames {
    public static final String SALESFORCE = "salesforce";
    public static final String BIGQUERY = "bigquery";
    public static final String SLACK = "slack";

    private DatasourceClassNames() {}

    /**
     * @param dbClass the connection class
     * @return true if the class can authenticate with a Google service account key
     */
    public static boolean supportsServiceAccount(String dbClass) {
        return BIGQUERY.equals(dbClass);
    }
}
