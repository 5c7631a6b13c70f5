package com.vallalor.credentials.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public abstract interface RequestTraceOrBuilder
  extends MessageOrBuilder
{
  public abstract String getTraceId();
  
  public abstract ByteString getTraceIdBytes();
  
  public abstract String getParentId();
  
  public abstract ByteString getParentIdBytes();
  
  public abstract String getClientName();
  
  public abstract ByteString getClientNameBytes();
  
  /**
   * The assertion is the only field with presence; when it is unset, getAuthenticationAssertion
   * returns the default instance rather than null.
   */
  public abstract boolean hasAuthenticationAssertion();
  
  public abstract AuthenticationAssertion getAuthenticationAssertion();
  
  public abstract AuthenticationAssertionOrBuilder getAuthenticationAssertionOrBuilder();
}
