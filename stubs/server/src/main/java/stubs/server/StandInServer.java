package stubs.server;

import com.elverel.oauth.service.OAuthServiceHandler;
import com.elverel.oauth.utils.SSLConfiguration;

import io.grpc.BindableService;
import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.io.IOException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the credentials service host: one gRPC server on the setting
 * {@code credentials_service.port} (default 50051) serving the in-memory credentials service and
 * the OAuth handler of the oauth module, beside the identity-provider stand-in on the setting
 * {@code idp.port} (default 18080).
 */
public final class StandInServer {

    private StandInServer() {
    }

    /**
     * Starts a server with the credentials service and the given services.
     *
     * @param port The port to listen on; 0 picks a free one
     * @param extra Further services to serve
     * @return The started server
     */
    public static Server start(int port, BindableService... extra) throws IOException {
        ServerBuilder<?> builder = Grpc.newServerBuilderForPort(port, InsecureServerCredentials.create())
                .addService(new CredentialsServiceStandIn());
        for (BindableService service : extra) {
            builder.addService(service);
        }
        return builder.build().start();
    }

    /**
     * @return The OAuth handler, taken from a Spring context over the OAuth part as its host takes
     * it
     */
    public static BindableService oauthHandler() {
        SSLConfiguration.setupTrustStore();
        return new AnnotationConfigApplicationContext("com.elverel.oauth").getBean(OAuthServiceHandler.class);
    }

    public static void main(String[] args) throws Exception {
        IdentityProviderStandIn idp = IdentityProviderStandIn.start(Integer.getInteger("idp.port", 18080));
        Server server = start(Integer.getInteger("credentials_service.port", 50051), oauthHandler());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdown();
            idp.stop();
        }));
        // Printed rather than logged, so that it shows under mvn -q as well.
        System.out.println("Stand-in credentials and OAuth service listening on port " + server.getPort()
                + ", stand-in identity provider on " + idp.getUrl());
        server.awaitTermination();
    }
}
