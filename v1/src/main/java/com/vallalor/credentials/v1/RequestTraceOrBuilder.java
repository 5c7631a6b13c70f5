/*
 * Read-only view shared by a trace message and its builder, offering each text field both as a
 * String and as its raw ByteString.
 */
package com.vallalor.credentials.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface RequestTraceOrBuilder
  extends MessageOrBuilder
{
  String getTraceId();
  
  ByteString getTraceIdBytes();
  
  String getParentId();
  
  ByteString getParentIdBytes();
  
  String getClientName();
  
  ByteString getClientNameBytes();
  
  /**
   * The nested assertion is the only field with a presence check, so test it before relying on the
   * getters below.
   */
  boolean hasAuthenticationAssertion();
  
  AuthenticationAssertion getAuthenticationAssertion();
  
  AuthenticationAssertionOrBuilder getAuthenticationAssertionOrBuilder();
}
