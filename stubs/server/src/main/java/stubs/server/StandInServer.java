package stubs.server;

import io.grpc.BindableService;
import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.io.IOException;

/**
 * Stand-in for the credentials service host: one gRPC server on the setting
 * {@code credentials_service.port} (default 50051) serving the in-memory credentials service.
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

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("credentials_service.port", 50051));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        // Printed rather than logged, so that it shows under mvn -q as well.
        System.out.println("Stand-in credentials service listening on port " + server.getPort());
        server.awaitTermination();
    }
}
