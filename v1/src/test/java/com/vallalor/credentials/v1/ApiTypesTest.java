/*
 * Checks the generated protobuf types by round-tripping an assertion through its bytes and by
 * listing the message types the trace file's descriptor declares.
 */
package com.vallalor.credentials.v1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Descriptors;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ApiTypesTest {

    @Test
    void assertionSurvivesSerialization() throws Exception {
        AuthenticationAssertion assertion = AuthenticationAssertion.newBuilder()
                .setAssertedName("svc-a")
                .setAuthenticationMethod(AuthenticationMethod.TLS_SERVICE_JWT)
                .setAuthenticationData("jwt-data")
                .build();
        AuthenticationAssertion parsed = AuthenticationAssertion.parseFrom(assertion.toByteArray());
        // Generated messages compare field by field, so any field lost in serialization fails
        // here.
        assertEquals(assertion, parsed);
        assertEquals(AuthenticationMethod.TLS_SERVICE_JWT, parsed.getAuthenticationMethod());
        // Pins TLS_SERVICE_JWT to wire number 3, so renumbering the enum breaks this test.
        assertEquals(3, parsed.getAuthenticationMethodValue());
    }

    @Test
    void traceDescriptorNamesItsThreeMessageTypes() {
        List<String> names = RequestTraceOuterClass.getDescriptor().getMessageTypes().stream()
                .map(Descriptors.Descriptor::getName)
                .collect(Collectors.toList());
        // List equality is order-sensitive, so the messages must keep this declaration order.
        assertEquals(List.of("RequestTrace", "ResponseTrace", "AuthenticationAssertion"), names);
    }
}
