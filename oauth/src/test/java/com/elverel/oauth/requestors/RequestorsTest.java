package com.elverel.oauth.requestors;

import static com.elverel.oauth.TestIdp.REQUESTS;
import static com.elverel.oauth.TestIdp.URL;
import static com.elverel.oauth.TestIdp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.elverel.oauth.TestIdp;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.StateSigner;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestorsTest {
    private static final SalesforceOAuthRequestor SALESFORCE = TestIdp.bean(SalesforceOAuthRequestor.class);
    private static final GoogleRequestor GOOGLE = TestIdp.bean(GoogleRequestor.class);
    private static final String TOKEN = "/services/oauth2/token";

    /** A Salesforce code exchange whose identity URL answers the user name. */
    private static Map<String, String> exchange(String instanceUrl) throws Exception {
        answer("/id", 200, "{\"username\":\"ann\"}");
        Map<String, String> attrs = new HashMap<>(Map.of("class", "salesforce", "code", "c1",
                "state", StateSigner.sign("salesforce", "t")));
        if (instanceUrl != null) {
            attrs.put("instanceurl", URL + instanceUrl);
        }
        return SALESFORCE.getOAuthTokensFromAuthCode(attrs);
    }

    private static void ok(String instance) {
        answer(instance + TOKEN, 200, "{\"access_token\":\"" + instance + "\",\"refresh_token\":\"R\",\"expires_in\":60,"
                + "\"instance_url\":\"" + URL + instance + "\",\"id\":\"" + URL + "/id\",\"issued_at\":\"5\"}");
    }

    private static String error(String path) {
        answer(path + TOKEN, 400, "{\"error\":\"" + path + "\"}");
        return path;
    }

    @Test
    void salesforceAuthUrlPromptsOnTheInstanceAndRefusesForeignHosts() throws Exception {
        var config = OAuthConfigRegistry.getOAuthConfig(Map.of("class", "salesforce"));
        GenericUrl url = SALESFORCE.createAuthorizationCodeRequestUrl(Map.of("class", "salesforce",
                "instanceurl", URL + "/custom", "username", "ann@x"), config, "https://app/cb").getRequestUrl();
        assertTrue(url.build().startsWith(URL + "/custom/services/oauth2/authorize?"));
        assertEquals("login", url.getFirst("prompt"));
        assertEquals("ann@x", url.getFirst("login_hint"));
        assertThrows(IllegalArgumentException.class, () -> SALESFORCE.createAuthorizationCodeRequestUrl(
                Map.of("class", "salesforce", "instanceurl", "https://localhost.evil.com"), config, null));
    }

    @Test
    void salesforceExtractsRequestedKeysWithServerClientAndFixedExpiry() throws Exception {
        ok("/custom");
        assertEquals(Map.of("ACCESSTOKEN", "/custom", "REFRESHTOKEN", "R", "instanceurl", URL + "/custom",
                "identityurl", URL + "/id", "server", "localhost", "username", "ann", "CLIENTID", "sf-id",
                "CLIENTSECRET", "sf-secret", "access-token-expires-in", "3600"), exchange("/custom"));
    }

    @Test
    void salesforceExchangeFallsBackFromInstanceToProductionToSandbox() throws Exception {
        ok("/prod");
        assertEquals("/prod", exchange("/custom").get("ACCESSTOKEN"));
        ok("/sandbox");
        assertEquals("/sandbox", exchange(null).get("ACCESSTOKEN"));
        String custom = error("/custom");
        error("/prod");
        assertEquals(custom, assertThrows(TokenResponseException.class, () -> exchange("/custom")).getDetails().getError());
        String prod = error("/prod");
        assertEquals(prod, assertThrows(TokenResponseException.class, () -> exchange(null)).getDetails().getError());
    }

    @Test
    void salesforceRefreshRetriesOnceAgainstTheInstance() throws Exception {
        Map<String, String> attrs = Map.of("class", "salesforce", "instanceurl", URL + "/custom", "REFRESHTOKEN", "r");
        error("/custom");
        ok("/custom");
        assertEquals(Map.of("ACCESSTOKEN", "/custom", "access-token-expires-in", "3600"), SALESFORCE.refreshToken(attrs));
        error("/custom");
        error("/custom");
        int before = REQUESTS.size();
        assertThrows(TokenResponseException.class, () -> SALESFORCE.refreshToken(attrs));
        assertEquals(before + 2, REQUESTS.size());
    }

    @Test
    void googleRefreshesWithTheRefreshTokenUnlessAServiceAccountIsGiven() throws Exception {
        answer("/g/token", 200, "{\"access_token\":\"new\",\"expires_in\":3600,\"issued_at\":\"7\"}");
        assertEquals(Map.of("ACCESSTOKEN", "new", "access-token-expires-in", "3600", "access-token-issue-time", "7"),
                GOOGLE.refreshToken(Map.of("class", "bigquery", "REFRESHTOKEN", "r1")));
        String request = REQUESTS.get(REQUESTS.size() - 1);
        assertTrue(request.startsWith("/g/token ") && request.contains("grant_type=refresh_token")
                && request.contains("refresh_token=r1") && request.contains("client_secret=g-secret"), request);
        assertThrows(IllegalArgumentException.class, () -> GOOGLE.refreshToken(Map.of("class", "bigquery")));

        int before = REQUESTS.size();
        assertThrows(IllegalArgumentException.class, () -> GOOGLE.refreshToken(Map.of("class", "bigquery",
                "REFRESHTOKEN", "r1", "service-account-json", serviceAccount(URL + "/g/token"))));
        assertEquals(before, REQUESTS.size());

        MockHttpTransport google = new MockHttpTransport.Builder().setLowLevelHttpResponse(new MockLowLevelHttpResponse()
                .setContentType("application/json").setContent("{\"access_token\":\"sa\",\"expires_in\":3600}")).build();
        Map<String, String> token = GoogleRequestor.getAccessTokenFromServiceAccount(Map.of("class", "bigquery",
                "service-account-json", serviceAccount("https://oauth2.googleapis.com/token")), () -> google);
        assertEquals("sa", token.get("ACCESSTOKEN"));
        assertEquals("sa@p.iam.gserviceaccount.com", token.get("username"));
    }

    private static String serviceAccount(String tokenUri) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        return "{\"type\":\"service_account\",\"client_email\":\"sa@p.iam.gserviceaccount.com\",\"client_id\":\"1\","
                + "\"private_key_id\":\"k\",\"token_uri\":\"" + tokenUri + "\",\"private_key\":"
                + "\"-----BEGIN PRIVATE KEY-----\\n" + key + "\\n-----END PRIVATE KEY-----\\n\"}";
    }
}
