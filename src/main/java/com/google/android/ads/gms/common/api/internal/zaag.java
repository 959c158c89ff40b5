/*
 * Overrides four GoogleApiClient methods, b(), c(), a(OnConnectionFailedListener) and the
 * four-argument a(String, FileDescriptor, PrintWriter, String[]), so each one fails at once;
 * methods not overridden here keep the superclass behaviour.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

// A client whose operations all throw UnsupportedOperationException with the given message.
public class zaag extends GoogleApiClient {
  /**
   * Exception text shared by all four overrides.
   */
  private final String a;

  public zaag(String errorMessage) {
    this.a = errorMessage;
  }

  @Override
  public void b() {
    throw new UnsupportedOperationException(a);
  }

  @Override
  public void c() {
    throw new UnsupportedOperationException(a);
  }

  @Override
  public void a(GoogleApiClient.OnConnectionFailedListener listener) {
    throw new UnsupportedOperationException(a);
  }

  @Override
  public void a(String prefix, FileDescriptor descriptor, PrintWriter writer,
      String[] args) {
    throw new UnsupportedOperationException(a);
  }
}
