package com.vallalor.credentials;

import static com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode.*;
import static com.vallalor.credentials.v1.CredentialsServiceProtobuf.Principal.PrincipalType.SITE;
import static com.vallalor.credentials.v1.CredentialsServiceProtobuf.Principal.PrincipalType.USER;
import static org.junit.jupiter.api.Assertions.*;

import com.elverel.credentials.interfaces.CredentialMessage;
import com.elverel.credentials.interfaces.CredentialModel;
import com.elverel.credentials.interfaces.CredentialTarget;
import com.elverel.credentials.interfaces.ICredentialModel;
import com.elverel.credentials.interfaces.Secrets;
import com.elverel.credentials.interfaces.exceptions.CredentialsServiceException;
import com.elverel.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;
import com.elverel.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.elverel.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.elverel.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.Principal.PrincipalType;
import com.vallalor.standard.microservices.context.v1.IActor;
import com.vallalor.standard.microservices.status.service.ServiceUnavailableException;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import stubs.server.IdentityProviderStandIn;
import stubs.server.StandInServer;

class CredentialsServiceGrpcClientTest {

    /**
     * The component names make the record's generated accessors getSiteLuid() and getUserLuid(),
     * which implement IActor.
     */
    record Actor(String getSiteLuid, String getUserLuid) implements IActor {
    }

    private static Server s_server;
    private static IdentityProviderStandIn s_idp;
    /**
     * Volatile because it is written on a server thread by the interceptor and read on the test
     * thread.
     */
    private static volatile String s_requestId;

    /**
     * JUnit creates a new instance for each test method, so settings put here by one test never
     * reach another.
     */
    private final Map<String, Object> m_settings = new HashMap<>();
    /**
     * The server outlives every test, so credentials created by earlier tests stay in it. Fresh
     * random LUIDs keep them under another actor. Without this, a repeated create of
     * postgres/bob/USER would hit CREDENTIAL_ALREADY_EXISTS, and the listing assertions would pick
     * up foreign LUIDs.
     */
    private final Actor m_actor = new Actor(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    private AnnotationConfigApplicationContext m_context;
    private CredentialsServiceGrpcClient m_client;

    @BeforeAll
    static void startServer() throws IOException {
        // The identity-provider stand-in, with the stand-in server's configs pointed at its port.
        s_idp = IdentityProviderStandIn.start(0);
        Path configs = Files.createTempDirectory("oauth-configs");
        Files.writeString(configs.resolve("idp.json"), Files.readString(Path.of("../stubs/server/oauth-configs/stand-in-idp.json"))
                .replace("http://localhost:18080", s_idp.getUrl()));
        // Set before the server starts so that the OAuth handler finds the rewritten config.
        System.setProperty("oauthserver.config.dir", configs.toString());
        // The OAuth handler records the x-request-id header it receives.
        ServerServiceDefinition oauth = ServerInterceptors.intercept(StandInServer.oauthHandler(), new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                // headers.get returns null when the header is absent, so a call without the header
                // resets the field to null. requestIdSentOnlyWhenValid relies on this.
                s_requestId = headers.get(RequestIdInterceptor.REQUEST_ID_HEADER);
                return next.startCall(call, headers);
            }
        });
        // Port 0 binds a free port; startClient reads it back through getPort.
        s_server = StandInServer.start(0, () -> oauth);
    }

    @AfterAll
    static void stopServer() {
        s_server.shutdownNow();
        s_idp.stop();
    }

    @BeforeEach
    void startClient() {
        // Every test starts with a client on a new channel to the shared server.
        m_client = client("localhost:" + s_server.getPort());
    }

    @AfterEach
    void closeClient() {
        // Closes whichever context m_context points to last. In
        // serverDownIsRetriedThenInternalError, that is the second context, because the first was
        // closed inside the test.
        m_context.close();
    }

    /** The client as Spring builds it, with the target setting and an IAppConfig over m_settings. */
    private CredentialsServiceGrpcClient client(String target) {
        // A new context per call keeps the channel of each client separate.
        m_context = new AnnotationConfigApplicationContext();
        // Added first, the test target takes precedence over every other property source in the
        // environment.
        m_context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("test", Map.of("credentials_service.target", target)));
        m_context.registerBean(IAppConfig.class, () -> new IAppConfig() {
            @Override
            public <T> Optional<T> getProperty(String key, Class<T> type) {
                // An unset key gives Optional.empty(). A value of the wrong type throws
                // ClassCastException, so the retry settings must be stored as Integer.
                return Optional.ofNullable(type.cast(m_settings.get(key)));
            }
        });
        // Registration has to happen before refresh, because refresh creates the client bean.
        m_context.register(CredentialsServiceGrpcClient.class);
        m_context.refresh();
        return m_context.getBean(CredentialsServiceGrpcClient.class);
    }

    private static CredentialTarget target(String targetClass, String username, String oauthConfigId) {
        CredentialTarget target = new CredentialTarget();
        target.setTargetClass(targetClass);
        target.setUsername(username);
        target.setOauthConfigId(oauthConfigId);
        return target;
    }

    private String create(IActor actor, String targetClass, String username, PrincipalType type, String session, String... secrets) {
        // The target carries only class and username, with no OAuth config id. The secrets are
        // alternating name and value strings.
        return m_client.createCredential(actor, target(targetClass, username, null), Secrets.of(secrets), type, session);
    }

    private static Set<String> luids(List<ICredentialModel> models) {
        // Collected into a set so that the assertions ignore the order of the listed models.
        return models.stream().map(ICredentialModel::getLuid).collect(Collectors.toSet());
    }

    private static CredentialsServiceErrorCode errorCode(Executable call) {
        // assertThrows returns the thrown exception, which lets each check compare only its error
        // code.
        return assertThrows(CredentialsServiceException.class, call).getErrorCode();
    }

    @Test
    void createdCredentialReadsBack() {
        // Secrets go in as the name/value pair password=pw, owned by the user with session s1.
        String luid = create(m_actor, "postgres", "bob", USER, "s1", "password", "pw");

        CredentialMessage message = m_client.getCredential(m_actor, luid);
        assertEquals("pw", message.getSecrets().get("password").getString());
        assertEquals(luid, message.getModel().getLuid());
        // getSecrets returns the stored data string itself, the JSON object that KeychainValueUtil
        // writes.
        assertEquals("{\"password\":\"pw\"}", m_client.getSecrets(m_actor, luid));
        CredentialModel model = m_client.getCredentialModel(m_actor, luid);
        // A USER-owned credential reports the owner type "USER" and the actor's user LUID as its
        // owner LUID.
        assertEquals(List.of("postgres", "bob", "USER", m_actor.getUserLuid(), "s1"), List.of(model.getTarget().getTargetClass(),
                model.getTarget().getUsername(), model.getOwnerType(), model.getOwnerLuid(), model.getSessionId()));
    }

    @Test
    void updateReplacesSecrets() {
        // A null session gives a credential that belongs to no session.
        String luid = create(m_actor, "postgres", "bob", USER, null, "password", "old");
        m_client.updateCredential(m_actor, luid, Secrets.of("password", "new"));
        assertEquals("new", m_client.getCredential(m_actor, luid).getSecrets().get("password").getString());
    }

    @Test
    void listsByClassSessionAndFilters() {
        // Three credentials differ in class, username or owner type, so each filter below selects
        // a different subset.
        String a = create(m_actor, "postgres", "bob", USER, "s1", "k", "v");
        String b = create(m_actor, "postgres", "ann", USER, null, "k", "v");
        String c = create(m_actor, "mysql", "bob", SITE, null, "k", "v");

        // Class postgres matches a and b, whatever their session. Session s1 matches only a.
        assertEquals(Set.of(a, b), luids(m_client.listCredentials(m_actor, "postgres")));
        assertEquals(Set.of(a), luids(m_client.listCredentialsForSession(m_actor, "s1")));
        // The unsupported key is dropped, not sent.
        assertEquals(Set.of(a, c), luids(m_client.listCredentialsByFilters(m_actor,
                Map.of("username", List.of("bob"), "colour", List.of("red")))));
        // Values within one key act as alternatives and keys combine: class mysql or postgres, and
        // username ann, leaves only b.
        assertEquals(Set.of(b), luids(m_client.listCredentialsByFilters(m_actor,
                Map.of("class", List.of("mysql", "postgres"), "username", List.of("ann")))));
    }

    @Test
    void deleteRemovesCredential() {
        String luid = create(m_actor, "postgres", "bob", USER, null, "k", "v");
        m_client.deleteCredential(m_actor, luid);
        assertEquals(CREDENTIAL_NOT_FOUND, errorCode(() -> m_client.getCredential(m_actor, luid)));
    }

    @Test
    void serviceErrorsMapToTheirCodes() {
        String luid = create(m_actor, "postgres", "bob", USER, null, "k", "v");
        // A second actor with fresh LUIDs does not own the credential.
        Actor other = new Actor(UUID.randomUUID().toString(), UUID.randomUUID().toString());

        assertEquals(CREDENTIAL_NOT_FOUND, errorCode(() -> m_client.updateCredential(m_actor, "nope", Secrets.of("k", "v"))));
        assertEquals(CREDENTIAL_ALREADY_EXISTS, errorCode(() -> create(m_actor, "postgres", "bob", USER, null, "k", "w")));
        // An empty target class is rejected as INVALID_ARGUMENT.
        assertEquals(INVALID_ARGUMENT, errorCode(() -> create(m_actor, "", "bob", USER, null, "k", "v")));
        assertEquals(PERMISSION_DENIED, errorCode(() -> m_client.getCredentialModel(other, luid)));
        assertEquals(PERMISSION_DENIED, errorCode(() -> m_client.deleteCredential(other, luid)));
        // For another actor, listing does not fail with PERMISSION_DENIED but returns an empty
        // list.
        assertEquals(List.of(), m_client.listCredentials(other, "postgres"));
    }

    @Test
    void serverDownIsRetriedThenInternalError() throws IOException {
        // The per-test client is closed before it is replaced, so its channel does not outlive the
        // test.
        m_context.close();
        int port;
        // The socket is closed on leaving the block, so nothing listens on the port and every
        // attempt to connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Both settings must be in place before client() builds the client that reads them.
        m_settings.put("credentials_service.maxRetries", 2);
        m_settings.put("credentials_service.grpcBackoffMs", 300);
        m_client = client("localhost:" + port);

        long start = System.nanoTime();
        CredentialsServiceException e = assertThrows(CredentialsServiceException.class, () -> m_client.listCredentials(m_actor, "postgres"));
        // The repeated failure surfaces as an internal error, with the service-unavailable
        // exception kept as its cause.
        assertEquals(CREDENTIALS_SERVICE_INTERNAL_ERROR, e.getErrorCode());
        assertInstanceOf(ServiceUnavailableException.class, e.getCause());
        // Two retries, each after the 300 ms backoff.
        assertTrue(System.nanoTime() - start >= 600_000_000L);
    }

    @Test
    void validateOAuthConfigSecretsListsConfigsWithoutClientSecret() {
        // The CLIENTSECRET value "s" counts as present. An empty CLIENTSECRET, or none at all,
        // puts the config id in the invalid list.
        m_client.createCredential(m_actor, target("sf", "bob", "with"), Secrets.of("CLIENTSECRET", "s"), USER, null);
        m_client.createCredential(m_actor, target("sf", "bob", "empty"), Secrets.of("CLIENTSECRET", ""), USER, null);
        m_client.createCredential(m_actor, target("sf", "bob", "none"), Secrets.of("REFRESHTOKEN", "r"), SITE, null);
        assertEquals(Set.of("empty", "none"), Set.copyOf(m_client.validateOAuthConfigSecrets(m_actor).getInvalidOauthConfigIdsList()));
    }

    @Test
    void requestIdSentOnlyWhenValid() {
        try {
            // The value is classified as valid, and only "caller-1.a" is sent as the header.
            MDC.put("X-Request-ID", "caller-1.a,group");
            m_client.getAuthorizationCodeRequestUrl(m_actor, Map.of("class", "slack", "oauth-client", "server"));
            assertEquals("caller-1.a", s_requestId);
            // "<script>" is classified as invalid, so the call carries no header and the recording
            // interceptor overwrites the earlier value with null.
            MDC.put("X-Request-ID", "<script>");
            m_client.getAuthorizationCodeRequestUrl(m_actor, Map.of("class", "slack", "oauth-client", "server"));
            assertNull(s_requestId);
        } finally {
            // The MDC belongs to the thread, so it is cleared here to keep later tests on the same
            // thread from sending this id.
            MDC.remove("X-Request-ID");
        }
    }

    @Test
    void closingContextShutsChannelDown() {
        // A first call that succeeds shows the channel works, so the later failure can only come
        // from closing the context.
        m_client.listCredentials(m_actor, "postgres");
        m_context.close();
        CredentialsServiceException e = assertThrows(CredentialsServiceException.class, () -> m_client.listCredentials(m_actor, "postgres"));
        assertTrue(e.getMessage().contains("shutdown"), e.getMessage());
    }

    /** Gets an authorization URL, signs in at the identity provider and exchanges the code. */
    private Map<String, String> signIn(Map<String, String> connection) {
        // Copied because Map.of gives an immutable map, and the code exchange needs extra
        // attributes added.
        Map<String, String> attrs = new HashMap<>(connection);
        attrs.put("oauth-client", "server");
        attrs.put("REDIRECT_URI", "http://localhost/callback");
        Map<String, String> url = m_client.getAuthorizationCodeRequestUrl(m_actor, attrs);
        // The code verifier from the authorization step has to go with the code exchange.
        attrs.put("code_verifier", url.get("code_verifier"));
        attrs.put("auth_code_request_url", url.get("auth_code_request_url"));
        try {
            HttpURLConnection idp = (HttpURLConnection) URI.create(url.get("auth_code_request_url")).toURL().openConnection();
            // The redirect is not followed, so the Location header still holds REDIRECT_URI with
            // the code and other parameters. Reading that header sends the request.
            idp.setInstanceFollowRedirects(false);
            for (String pair : URI.create(idp.getHeaderField("Location")).getRawQuery().split("&")) {
                // Each query parameter of the redirect is URL-decoded into the attributes passed
                // to the code exchange.
                attrs.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Copied into a mutable map so that the authorization URL can be added for the assertions.
        Map<String, String> tokens = new HashMap<>(m_client.getOAuthTokensFromAuthCode(m_actor, attrs));
        tokens.put("auth_code_request_url", attrs.get("auth_code_request_url"));
        return tokens;
    }

    @Test
    void authorizationCodeFromTheIdentityProviderIsExchangedForTokens() {
        Map<String, String> tokens = signIn(Map.of("class", "salesforce"));
        // The URL must point at the identity provider's authorize endpoint, which shows the
        // rewritten config was used.
        assertTrue(tokens.get("auth_code_request_url").startsWith(s_idp.getUrl() + "/authorize?"));
        assertEquals(List.of(s_idp.getUrl(), "localhost", "user@localhost", "3600"), List.of(tokens.get("instanceurl"),
                tokens.get("server"), tokens.get("username"), tokens.get("access-token-expires-in")));
        assertFalse(tokens.get("ACCESSTOKEN").isEmpty() || tokens.get("REFRESHTOKEN").isEmpty());
    }

    @Test
    void expiredTokenIsRefreshed() {
        Map<String, String> tokens = signIn(Map.of("class", "slack"));
        // The token info is flagged as not expired but carries issue time "0". The assertions
        // expect the response to come back marked expired, with a new access token and the same
        // refresh token.
        ValidateOrRefreshTokenResponse response = m_client.validateOrRefreshAccessToken(m_actor, "slack", "server", "",
                tokens.get("REFRESHTOKEN"), new AccessTokenInfo(tokens.get("ACCESSTOKEN"), "0", "3600", false),
                new OAuthConfigInfo("", ""), "");
        assertTrue(response.getAccessTokenInfo().isAccessTokenExpired());
        assertNotEquals(tokens.get("ACCESSTOKEN"), response.getAccessTokenInfo().getAccessToken());
        assertEquals(tokens.get("REFRESHTOKEN"), response.getRefreshToken());
    }

    @Test
    void customConfigIsValidatedThenUsedById() {
        // The custom config asks only for ACCESSTOKEN in the authorization-code flow and names its
        // own client id.
        String config = "{\"oauthConfigId\":\"custom-idp\",\"configLabel\":\"Custom\",\"dbClass\":\"slack\",\"clientId\":\"custom-client\","
                + "\"authUri\":\"" + s_idp.getUrl() + "/authorize\",\"tokenUri\":\"" + s_idp.getUrl() + "/token\","
                + "\"requestedKeys\":{\"AUTHORIZATION_CODE\":[\"ACCESSTOKEN\"]}}";
        assertEquals("custom-idp", m_client.validateCustomOAuthConfig(m_actor, config, "slack").getCustomOAuthConfigId());
        Map<String, String> tokens = signIn(Map.of("class", "slack", "oauth-config-id", "custom-idp"));
        // The client id in the URL shows that the config chosen by oauth-config-id was used.
        assertTrue(tokens.get("auth_code_request_url").contains("client_id=custom-client"));
        // Only the requested ACCESSTOKEN comes back, plus the URL that signIn adds.
        assertEquals(Set.of("ACCESSTOKEN", "auth_code_request_url"), tokens.keySet());
    }
}
