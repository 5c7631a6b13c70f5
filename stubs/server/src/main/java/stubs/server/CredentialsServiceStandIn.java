/*
 * Runs an in-memory gRPC credentials service. The interceptor of bindService puts the non-empty
 * site and user LUIDs from the call's metadata into the gRPC context. Every handler goes through
 * answer, which runs it under the object's lock and sends either its result or the
 * StatusRuntimeException it throws. Visibility and the ownership check compare a credential
 * owner's LUID with those context values.
 */
package stubs.server;

import com.elverel.credentials.interfaces.constants.ConnectionConstants;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.Empty;
import com.vallalor.credentials.v1.CredentialsServiceGrpc;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.CredentialId;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.CredentialMessage;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.CredentialModel;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ListCredentialsRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ListCredentialsResponse;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.UpdateCredentialRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse;
import com.vallalor.standard.grpc.VallalorGrpc;

import io.grpc.BindableService;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Stand-in for the credentials service: keeps credentials in memory. A credential belongs to the
 * owner in its model, and only an actor (metadata x-actor-site-luid and x-actor-user-luid) whose
 * site or user LUID is the owner's sees it.
 */
public class CredentialsServiceStandIn implements CredentialsServiceGrpc.AsyncService, BindableService {

    private static final Context.Key<List<String>> ACTOR_LUIDS = Context.key("actor-luids");

    /**
     * The filter keys of listCredentials and the model value each one matches.
     */
    private static final Map<String, Function<CredentialModel, String>> FILTERS = Map.of(
            ConnectionConstants.CLASS, m -> m.getCredentialTarget().getTargetClass(),
            ConnectionConstants.USERNAME, m -> m.getCredentialTarget().getUsername(),
            "instanceUrl", m -> m.getCredentialTarget().getInstanceUrl(),
            ConnectionConstants.ROLE, m -> m.getCredentialTarget().getRole(),
            "oauthConfigId", m -> m.getCredentialTarget().getOauthConfigId(),
            "subclass", m -> m.getCredentialTarget().getSubclass(),
            ConnectionConstants.PORT, m -> m.getCredentialTarget().getPort(),
            "session", CredentialModel::getSessionId);

    private final Map<String, CredentialMessage> m_credentials = new LinkedHashMap<>();

    @Override
    public ServerServiceDefinition bindService() {
        return ServerInterceptors.intercept(CredentialsServiceGrpc.bindService(this), new ServerInterceptor() {
            @Override
            public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                         ServerCallHandler<ReqT, RespT> next) {
                List<String> luids = Stream.of(headers.get(VallalorGrpc.SITE_LUID_HEADER), headers.get(VallalorGrpc.USER_LUID_HEADER))
                        .filter(Predicate.not(Strings::isNullOrEmpty)).toList();
                return Contexts.interceptCall(Context.current().withValue(ACTOR_LUIDS, luids), call, headers, next);
            }
        });
    }

    @Override
    public void createCredential(CredentialMessage request, StreamObserver<CredentialId> responseObserver) {
        answer(responseObserver, () -> {
            CredentialModel model = request.getModel();
            if (model.getCredentialTarget().getTargetClass().isEmpty()) {
                throw Status.INVALID_ARGUMENT.withDescription("The credential target has no class").asRuntimeException();
            }
            boolean exists = m_credentials.values().stream().map(CredentialMessage::getModel).anyMatch(m ->
                    m.getCredentialTarget().equals(model.getCredentialTarget()) && m.getOwner().equals(model.getOwner())
                            && m.getSessionId().equals(model.getSessionId()));
            if (exists) {
                throw Status.ALREADY_EXISTS.withDescription("A credential for this target, owner and session exists").asRuntimeException();
            }
            String luid = UUID.randomUUID().toString();
            m_credentials.put(luid, request.toBuilder().setModel(model.toBuilder().setLuid(luid)).build());
            return CredentialId.newBuilder().setLuid(luid).build();
        });
    }

    @Override
    public void updateCredential(UpdateCredentialRequest request, StreamObserver<Empty> responseObserver) {
        answer(responseObserver, () -> {
            m_credentials.put(request.getLuid(), owned(request.getLuid()).toBuilder().setData(request.getData()).build());
            return Empty.getDefaultInstance();
        });
    }

    @Override
    public void deleteCredential(CredentialId request, StreamObserver<Empty> responseObserver) {
        answer(responseObserver, () -> {
            owned(request.getLuid());
            m_credentials.remove(request.getLuid());
            return Empty.getDefaultInstance();
        });
    }

    @Override
    public void listCredentials(ListCredentialsRequest request, StreamObserver<ListCredentialsResponse> responseObserver) {
        answer(responseObserver, () -> {
            Map<String, ListCredentialsRequest.FilterValues> filters = request.getFiltersMap();
            for (String key : filters.keySet()) {
                if (!FILTERS.containsKey(key)) {
                    throw Status.INVALID_ARGUMENT.withDescription("Unknown filter " + key).asRuntimeException();
                }
            }
            // A credential matches when, for every filter key, its value is one of the key's values.
            return ListCredentialsResponse.newBuilder().addAllModels(visible()
                    .filter(m -> filters.entrySet().stream()
                            .allMatch(f -> f.getValue().getDataList().contains(FILTERS.get(f.getKey()).apply(m))))
                    .toList()).build();
        });
    }

    @Override
    public void getCredential(CredentialId request, StreamObserver<CredentialMessage> responseObserver) {
        answer(responseObserver, () -> owned(request.getLuid()));
    }

    @Override
    public void getCredentialModel(CredentialId request, StreamObserver<CredentialModel> responseObserver) {
        answer(responseObserver, () -> owned(request.getLuid()).getModel());
    }

    @Override
    public void validateOAuthConfigSecrets(ValidateOAuthConfigSecretsRequest request,
                                           StreamObserver<ValidateOAuthConfigSecretsResponse> responseObserver) {
        // Lists the OAuth config of each visible OAuth credential whose data has no client secret.
        answer(responseObserver, () -> ValidateOAuthConfigSecretsResponse.newBuilder().addAllInvalidOauthConfigIds(
                m_credentials.values().stream()
                        .filter(c -> isVisible(c.getModel()) && !c.getModel().getCredentialTarget().getOauthConfigId().isEmpty()
                                && !hasClientSecret(c.getData()))
                        .map(c -> c.getModel().getCredentialTarget().getOauthConfigId())
                        .distinct().toList()).build());
    }

    /**
     * Runs one call on the store under its lock and answers with the result or the failed status.
     */
    private <T> void answer(StreamObserver<T> responseObserver, Supplier<T> work) {
        T result;
        synchronized (this) {
            try {
                result = work.get();
            } catch (StatusRuntimeException e) {
                responseObserver.onError(e);
                return;
            }
        }
        responseObserver.onNext(result);
        responseObserver.onCompleted();
    }

    /**
     * @return The credential of this LUID; NOT_FOUND when there is none, PERMISSION_DENIED when
     * the actor does not own it
     */
    private CredentialMessage owned(String luid) {
        CredentialMessage credential = m_credentials.get(luid);
        if (credential == null) {
            throw Status.NOT_FOUND.withDescription("No credential " + luid).asRuntimeException();
        }
        if (!isVisible(credential.getModel())) {
            throw Status.PERMISSION_DENIED.withDescription("The actor does not own credential " + luid).asRuntimeException();
        }
        return credential;
    }

    private Stream<CredentialModel> visible() {
        return m_credentials.values().stream().map(CredentialMessage::getModel).filter(this::isVisible);
    }

    private boolean isVisible(CredentialModel model) {
        return ACTOR_LUIDS.get().contains(model.getOwner().getLuid());
    }

    private static boolean hasClientSecret(String data) {
        JsonElement json = JsonParser.parseString(data);
        JsonElement secret = json.isJsonObject() ? json.getAsJsonObject().get("CLIENTSECRET") : null;
        return secret != null && !secret.getAsString().isEmpty();
    }
}
