/*
 * Maps credential targets, models and messages between the interface classes and the credentials
 * service's protobuf messages. Going out, only the target is converted, and each null value is
 * sent as "". Coming in, a message is built from the bottom up: the target converter feeds the
 * model converter, which feeds the message converter. The message's data string is then parsed as
 * JSON by KeychainValueUtil into the secrets.
 */
package com.elverel.credentials.util;

import com.elverel.credentials.interfaces.CredentialMessage;
import com.elverel.credentials.interfaces.CredentialModel;
import com.elverel.credentials.interfaces.CredentialTarget;
import com.elverel.credentials.interfaces.ICredentialTarget;
import com.elverel.credentials.interfaces.Secrets;
import com.google.common.base.Strings;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;

/**
 * Converts between the credential classes and their protobuf messages.
 */
public final class CredentialsServiceProtoConverter {

    private CredentialsServiceProtoConverter() {
    }

    /**
     * A null value of the target is sent as "", since protobuf fields hold no null.
     */
    public static CredentialsServiceProtobuf.CredentialTarget credentialTargetToProtobufCredentialTarget(ICredentialTarget target) {
        return CredentialsServiceProtobuf.CredentialTarget.newBuilder()
                .setTargetClass(Strings.nullToEmpty(target.getTargetClass()))
                .setServer(Strings.nullToEmpty(target.getServer()))
                .setPort(Strings.nullToEmpty(target.getPort()))
                .setUsername(Strings.nullToEmpty(target.getUsername()))
                .setInstanceUrl(Strings.nullToEmpty(target.getInstanceUrl()))
                .setRole(Strings.nullToEmpty(target.getRole()))
                .setOauthConfigId(Strings.nullToEmpty(target.getOauthConfigId()))
                .setSubclass(Strings.nullToEmpty(target.getSubclass()))
                .build();
    }

    /**
     * Copies each of the eight fields as it stands. A field the sender left unset reads as the
     * protobuf default, so the result holds "" where the outbound converter had null.
     */
    public static CredentialTarget protobufCredentialTargetToCredentialTarget(CredentialsServiceProtobuf.CredentialTarget proto) {
        CredentialTarget target = new CredentialTarget();
        target.setTargetClass(proto.getTargetClass());
        target.setServer(proto.getServer());
        target.setPort(proto.getPort());
        target.setUsername(proto.getUsername());
        target.setInstanceUrl(proto.getInstanceUrl());
        target.setRole(proto.getRole());
        target.setOauthConfigId(proto.getOauthConfigId());
        target.setSubclass(proto.getSubclass());
        return target;
    }

    /**
     * The owner type is the name of the principal-type enum constant, so a USER principal gives
     * the string "USER", which the client tests compare against. The owner LUID comes from the
     * same nested principal message.
     */
    public static CredentialModel protobufCredentialModelToCredentialModel(CredentialsServiceProtobuf.CredentialModel proto) {
        CredentialModel model = new CredentialModel();
        model.setLuid(proto.getLuid());
        model.setTarget(protobufCredentialTargetToCredentialTarget(proto.getCredentialTarget()));
        model.setOwnerType(proto.getOwner().getPrincipalType().name());
        model.setOwnerLuid(proto.getOwner().getLuid());
        model.setSessionId(proto.getSessionId());
        return model;
    }

    public static CredentialMessage protobufCredentialMessageToCredentialMessage(CredentialsServiceProtobuf.CredentialMessage proto) {
        CredentialMessage message = new CredentialMessage();
        message.setModel(protobufCredentialModelToCredentialModel(proto.getModel()));
        // The data field holds the JSON object that KeychainValueUtil writes, such as
        // {"password":"pw"}. It is read back into a map of names to values before Secrets.of wraps
        // it.
        message.setSecrets(Secrets.of(KeychainValueUtil.fromString(proto.getData())));
        return message;
    }
}
