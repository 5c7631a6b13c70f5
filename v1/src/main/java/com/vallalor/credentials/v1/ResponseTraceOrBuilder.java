package com.vallalor.credentials.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public abstract interface ResponseTraceOrBuilder
  extends MessageOrBuilder
{
  public abstract String getResponseId();
  
  public abstract ByteString getResponseIdBytes();
  
  public abstract String getTraceId();
  
  public abstract ByteString getTraceIdBytes();
  
  public abstract String getParentId();
  
  public abstract ByteString getParentIdBytes();
  
  /**
   * Check this before relying on the assertion. The string IDs have no presence check, so an unset
   * ID reads as an empty string.
   */
  public abstract boolean hasAuthenticationAssertion();
  
  public abstract AuthenticationAssertion getAuthenticationAssertion();
  
  public abstract AuthenticationAssertionOrBuilder getAuthenticationAssertionOrBuilder();
}
