/*
 * Runs one session of CredentialsServiceGrpcClient against a running server, building the client
 * through Spring as an application would. The target setting comes from the environment, with a
 * default for localhost:50051, and IAppConfig reads every other setting from the same environment.
 * A credential is created and then read, listed, updated and deleted. An OAuth authorization URL
 * is then requested, the identity provider's redirect is followed by hand to get the code, the
 * code is exchanged for tokens, and the access token is refreshed. Closing the context at the end
 * shuts the client down.
 */
package example;

import com.elverel.credentials.interfaces.CredentialTarget;
import com.elverel.credentials.interfaces.Secrets;
import com.elverel.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.elverel.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.elverel.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.credentials.CredentialsServiceGrpcClient;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.Principal.PrincipalType;
import com.vallalor.standard.microservices.context.v1.IActor;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Uses CredentialsServiceGrpcClient as Spring builds it: stores, reads, lists, updates and deletes
 * a credential, then runs an OAuth sign-in at the identity provider and refreshes its token.
 * Run it while the stand-ins of stubs/server run.
 */
public final class CredentialsExample {

    /** The site and user on whose behalf the example calls. */
    private record Actor(String getSiteLuid, String getUserLuid) implements IActor {
    }

    private CredentialsExample() {
    }

    public static void main(String[] args) throws Exception {
        // Closing the context at the end of the block shuts down the client and its channel.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // A -Dcredentials_service.target=host:port system property wins over this default.
            context.getEnvironment().getPropertySources().addLast(
                    new MapPropertySource("defaults", Map.of("credentials_service.target", "localhost:50051")));
            context.registerBean(IAppConfig.class, () -> new IAppConfig() {
                @Override
                public <T> Optional<T> getProperty(String key, Class<T> type) {
                    // Any property the environment can convert to the requested type reaches the
                    // client. Missing keys give Optional.empty().
                    return Optional.ofNullable(context.getEnvironment().getProperty(key, type));
                }
            });
            context.register(CredentialsServiceGrpcClient.class);
            context.refresh();
            CredentialsServiceGrpcClient client = context.getBean(CredentialsServiceGrpcClient.class);
            IActor actor = new Actor(UUID.randomUUID().toString(), UUID.randomUUID().toString());

            CredentialTarget target = new CredentialTarget();
            target.setTargetClass("postgres");
            target.setServer("db.example.com");
            target.setUsername("alice");
            // With a null session, the credential belongs only to the user.
            String luid = client.createCredential(actor, target, Secrets.of("password", "first-password"), PrincipalType.USER, null);
            System.out.println("created credential " + luid);
            System.out.println("read model: " + client.getCredentialModel(actor, luid));
            System.out.println("read secrets: " + client.getSecrets(actor, luid));
            System.out.println("listed postgres credentials: " + client.listCredentials(actor, "postgres"));
            // The update replaces the secrets, which the getSecrets line after it shows.
            client.updateCredential(actor, luid, Secrets.of("password", "second-password"));
            System.out.println("secrets after update: " + client.getSecrets(actor, luid));
            client.deleteCredential(actor, luid);
            System.out.println("postgres credentials after delete: " + client.listCredentials(actor, "postgres"));

            // A HashMap is used because the code and the code verifier are added after the
            // identity provider answers.
            Map<String, String> attrs = new HashMap<>(Map.of("class", "salesforce", "oauth-client", "server",
                    "REDIRECT_URI", "http://localhost/callback"));
            Map<String, String> authUrl = client.getAuthorizationCodeRequestUrl(actor, attrs);
            System.out.println("authorization URL: " + authUrl.get("auth_code_request_url"));

            // The user signs in at the identity provider, which redirects to REDIRECT_URI with a code.
            HttpURLConnection signIn = (HttpURLConnection) URI.create(authUrl.get("auth_code_request_url")).toURL().openConnection();
            // Not following the redirect keeps the Location header, with the authorization code in
            // its query, available to read.
            signIn.setInstanceFollowRedirects(false);
            String redirect = signIn.getHeaderField("Location");
            System.out.println("identity provider redirected to: " + redirect);
            for (String pair : URI.create(redirect).getRawQuery().split("&")) {
                // The limit of 2 keeps any '=' inside a value as part of that value.
                String[] nameValue = pair.split("=", 2);
                attrs.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            // The code exchange needs the verifier returned with the authorization URL.
            attrs.put("code_verifier", authUrl.get("code_verifier"));
            Map<String, String> tokens = client.getOAuthTokensFromAuthCode(actor, attrs);
            System.out.println("tokens from the code: " + tokens);

            // Passing the access token as expired asks the service to refresh it. The empty
            // OAuthConfigInfo uses the "server" client's own config.
            ValidateOrRefreshTokenResponse refreshed = client.validateOrRefreshAccessToken(actor, "salesforce", "server",
                    tokens.get("instanceurl"), tokens.get("REFRESHTOKEN"),
                    new AccessTokenInfo(tokens.get("ACCESSTOKEN"), tokens.get("access-token-issue-time"),
                            tokens.get("access-token-expires-in"), true),
                    new OAuthConfigInfo("", ""), tokens.get("username"));
            System.out.println("refreshed: " + refreshed.getAccessTokenInfo() + ", refresh token " + refreshed.getRefreshToken());
        }
    }
}
