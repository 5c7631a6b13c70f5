/*
 * Serves the three endpoints on a JDK HttpServer. Authorize stores a Grant under a one-time code,
 * token consumes that code or a refresh token and records a new access token, and userinfo looks
 * the token up, all in concurrent maps shared across requests.
 */
package stubs.server;

import com.elverel.oauth.utils.PKCEHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the identity providers the OAuth configs name: a plain OAuth 2.0 server on
 * localhost. GET /authorize redirects to the redirect_uri with a new code and the given state;
 * POST /token answers the authorization_code, refresh_token and JWT-bearer grants with fresh
 * random tokens; GET /userinfo answers the user name of a bearer token it issued.
 */
public final class IdentityProviderStandIn {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    /** The user who signs in, unless the authorization request names one in login_hint. */
    private static final String DEFAULT_USER = "user@localhost";
    private static final long EXPIRES_IN_SECONDS = 3600;

    /** An authorization code waiting to be exchanged. */
    private record Grant(String user, String clientId, String redirectUri, String codeChallenge) {
    }

    private final Map<String, Grant> m_codes = new ConcurrentHashMap<>();
    /** Refresh tokens and access tokens to the user they were issued for. */
    private final Map<String, String> m_refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> m_accessTokens = new ConcurrentHashMap<>();
    private final HttpServer m_server;
    private final String m_url;

    private IdentityProviderStandIn(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        m_url = "http://localhost:" + m_server.getAddress().getPort();
        m_server.createContext("/authorize", this::authorize);
        m_server.createContext("/token", this::token);
        m_server.createContext("/userinfo", this::userInfo);
    }

    /**
     * @param port The port to listen on; 0 picks a free one
     * @return The started identity provider
     */
    public static IdentityProviderStandIn start(int port) throws IOException {
        IdentityProviderStandIn idp = new IdentityProviderStandIn(port);
        idp.m_server.start();
        return idp;
    }

    /**
     * @return The base URL, e.g. http://localhost:18080
     */
    public String getUrl() {
        return m_url;
    }

    public void stop() {
        m_server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        String code = UUID.randomUUID().toString();
        // Signs the user in with no prompt and accepts any client_id and redirect_uri, whereas an
        // OAuth 2.0 server authenticates the user and checks the client's registered redirect
        // URIs.
        m_codes.put(code, new Grant(query.getOrDefault("login_hint", DEFAULT_USER), query.get("client_id"), redirectUri,
                query.get("code_challenge")));
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = form.getOrDefault("grant_type", "");
        String user;
        String refreshToken;
        // No grant checks a client secret, unlike OAuth 2.0 servers, which authenticate
        // confidential clients at the token endpoint.
        if ("authorization_code".equals(grantType)) {
            Grant grant = m_codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.redirectUri().equals(form.get("redirect_uri"))
                    || !String.valueOf(grant.clientId()).equals(String.valueOf(form.get("client_id")))
                    || !matchesChallenge(grant.codeChallenge(), form.get("code_verifier"))) {
                send(exchange, 400, error("invalid_grant"));
                return;
            }
            user = grant.user();
            refreshToken = UUID.randomUUID().toString();
            m_refreshTokens.put(refreshToken, user);
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = form.getOrDefault("refresh_token", "");
            user = m_refreshTokens.get(refreshToken);
        } else if (JWT_BEARER.equals(grantType)) {
            refreshToken = null;
            // The JWT's issuer becomes the user without the audience or expiry checks that the
            // JWT-bearer grant requires.
            user = jwtIssuer(form.getOrDefault("assertion", ""));
        } else {
            send(exchange, 400, error("unsupported_grant_type"));
            return;
        }
        if (user == null) {
            send(exchange, 400, error("invalid_grant"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        // Access tokens are never removed, so userinfo still accepts one after expires_in, which
        // an OAuth 2.0 server would reject.
        m_accessTokens.put(accessToken, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        if (refreshToken != null) {
            answer.addProperty("refresh_token", refreshToken);
        }
        answer.addProperty("instance_url", m_url);
        answer.addProperty("id", m_url + "/userinfo");
        answer.addProperty("issued_at", Long.toString(System.currentTimeMillis()));
        answer.addProperty("expires_in", EXPIRES_IN_SECONDS);
        send(exchange, 200, answer.toString());
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization != null && authorization.startsWith("Bearer ")
                ? m_accessTokens.get(authorization.substring("Bearer ".length())) : null;
        if (user == null) {
            send(exchange, 401, error("invalid_token"));
            return;
        }
        send(exchange, 200, new Gson().toJson(Map.of("username", user, "email", user)));
    }

    /**
     * @return true when no challenge was given, or the verifier's S256 hash is the challenge
     */
    private static boolean matchesChallenge(String challenge, String verifier) {
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        try {
            return challenge.equals(PKCEHelper.generateCodeChallenge(verifier));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The "iss" of the JWT's claims, or null when the assertion is not a JWT; the
     * signature is not checked
     */
    private static String jwtIssuer(String assertion) {
        String[] parts = assertion.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return claims.has("iss") ? claims.get("iss").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
