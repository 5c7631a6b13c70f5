/*
 * Read-only view shared by a response trace message and its builder, shaped like the request form
 * but carrying a response id instead of a client name.
 */
package com.vallalor.credentials.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface ResponseTraceOrBuilder
  extends MessageOrBuilder
{
  String getResponseId();
  
  ByteString getResponseIdBytes();
  
  String getTraceId();
  
  ByteString getTraceIdBytes();
  
  String getParentId();
  
  ByteString getParentIdBytes();
  
  /**
   * Presence check for the nested assertion, the only field here that can be tested as unset.
   */
  boolean hasAuthenticationAssertion();
  
  AuthenticationAssertion getAuthenticationAssertion();
  
  AuthenticationAssertionOrBuilder getAuthenticationAssertionOrBuilder();
}
