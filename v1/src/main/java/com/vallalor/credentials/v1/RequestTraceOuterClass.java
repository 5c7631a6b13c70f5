package com.vallalor.credentials.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class RequestTraceOuterClass {
    static final Descriptors.Descriptor internal_static_tableau_credentials_v1_RequestTrace_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_credentials_v1_RequestTrace_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_credentials_v1_ResponseTrace_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_credentials_v1_ResponseTrace_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_tableau_credentials_v1_AuthenticationAssertion_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_tableau_credentials_v1_AuthenticationAssertion_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    private RequestTraceOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = {"\n)tableau/credentials/v1/RequestTrace.proto\u0012\u0016tableau.credentials.v1\"\u009b\u0001\n\fRequestTrace\u0012\u0010\n\btrace_id\u0018\u0001 \u0001(\t\u0012\u0011\n\tparent_id\u0018\u0002 \u0001(\t\u0012\u0013\n\u000bclient_name\u0018\u0003 \u0001(\t\u0012Q\n\u0018authentication_assertion\u0018\u0004 \u0001(\u000b2/.tableau.credentials.v1.AuthenticationAssertion\"\u009c\u0001\n\rResponseTrace\u0012\u0013\n\u000bresponse_id\u0018\u0001 \u0001(\t\u0012\u0010\n\btrace_id\u0018\u0002 \u0001(\t\u0012\u0011\n\tparent_id\u0018\u0003 \u0001(\t\u0012Q\n\u0018authentication_assertion\u0018\u0004 \u0001(\u000b2/.tableau.credentials.v1.AuthenticationAssertion\"\u009a\u0001\n\u0017AuthenticationAssertion\u0012\u0015\n\rasserted_name\u0018\u0001 \u0001(\t\u0012K\n\u0015authentication_method\u0018\u0002 \u0001(\u000e2,.tableau.credentials.v1.AuthenticationMethod\u0012\u001b\n\u0013authentication_data\u0018\u0003 \u0001(\t*]\n\u0014AuthenticationMethod\u0012\u000b\n\u0007UNKNOWN\u0010\u0000\u0012\u0007\n\u0003TLS\u0010\u0001\u0012\u0007\n\u0003JWT\u0010\u0002\u0012\u0013\n\u000fTLS_SERVICE_JWT\u0010\u0003\u0012\u0011\n\rSHARED_SECRET\u0010\u0004B\u001e\n\u001acom.tableau.credentials.v1P\u0001b\u0006proto3"};
        Descriptors.FileDescriptor[] dependencies = new Descriptors.FileDescriptor[0];
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, dependencies);
        internal_static_tableau_credentials_v1_RequestTrace_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_tableau_credentials_v1_RequestTrace_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_tableau_credentials_v1_RequestTrace_descriptor, new String[]{"TraceId", "ParentId", "ClientName", "AuthenticationAssertion"});
        internal_static_tableau_credentials_v1_ResponseTrace_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_tableau_credentials_v1_ResponseTrace_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_tableau_credentials_v1_ResponseTrace_descriptor, new String[]{"ResponseId", "TraceId", "ParentId", "AuthenticationAssertion"});
        internal_static_tableau_credentials_v1_AuthenticationAssertion_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_tableau_credentials_v1_AuthenticationAssertion_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_tableau_credentials_v1_AuthenticationAssertion_descriptor, new String[]{"AssertedName", "AuthenticationMethod", "AuthenticationData"});
    }
}
