package com.google.android.ads.gms.internal.ads;

import android.content.Context;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.google.android.ads.gms.ads.internal.zzbv;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Client that sends HTTP requests to the remote HTTP assets cache service and turns its answer
 * into a response for the calling application.
 */
@zzark
public final class zzaft implements zzm {
  /**
   * Connection to the remote cache service that is currently in use.
   */
  volatile zzafk a;

  /**
   * {@link Context} used to connect to the remote cache service.
   */
  private final Context b;

  public zzaft(Context context) {
    this.b = context;
  }

  @Override
  public final zzp a(zzr<?> httpRequest)
      throws zzae {
    // Headers are flattened into parallel arrays before the call.
    zzafl request = zzafl.a(httpRequest);
    long startTimeMillis = zzbv.l().b();
    ParcelFileDescriptor parcelFileDescriptor;

    try {
      zzbcb remoteCall;

      zzbcl clientConnector = new zzbcl<>();

      af connectedListener = new af(this, clientConnector);
      ag failedListener = new ag(this, clientConnector);
      // Each request opens a new connection and stores it in a, so that a() can disconnect it.
      a = new zzafk(
          b,
          zzbv.u().a(),
          connectedListener,
          failedListener);

      a.p();

      // Sends the request once connected, bounded by the configured timeout.
      remoteCall = zzbbq.a(clientConnector, new ac(this, request), zzayf.a);
      int configTimeoutMillis = zzwu.e().a(zzaan.cf).intValue();
      // The whole call is bounded by the configured timeout, in milliseconds.
      remoteCall =
          zzbbq.a(remoteCall, configTimeoutMillis, TimeUnit.MILLISECONDS, zzayf.c);

      remoteCall.a(new ae(this), zzayf.a);
      parcelFileDescriptor =
          (ParcelFileDescriptor) remoteCall.get();
    } catch (InterruptedException | ExecutionException e) {
      return null;
    } finally {
      // Elapsed time is logged whether the call succeeded or not.
      long millis = zzbv.l().b() - startTimeMillis;

      StringBuilder message = new StringBuilder(52);
      message.append("Http assets remote cache took ");
      message.append(millis);
      message.append("ms");
      zzaxz.a(
          message.toString());
    }

    zzafn httpResponse =
        new zzasy(parcelFileDescriptor)
            .a(zzafn.CREATOR);

    if (httpResponse == null) {
      return null;
    }

    // When the response's a flag is set, an exception carrying b is thrown.
    if (httpResponse.a) {
      throw new zzae(httpResponse.b);
    }

    // Key and value arrays of different lengths cannot be paired, so null is returned.
    if (httpResponse.e.length != httpResponse.f.length) {
      return null;
    }

    // If a key repeats, the last value wins.
    HashMap<String, String> headers = new HashMap<>();

    for (int j = 0; j < httpResponse.e.length; j++) {
      headers.put(httpResponse.e[j], httpResponse.f[j]);
    }

    return new zzp(
        httpResponse.c,
        httpResponse.d,
        headers,
        httpResponse.g,
        httpResponse.h);
  }

  /**
   * Disconnects the current connection, if there is one, then flushes pending binder commands.
   */
  final void a() {
    if (a == null) {
      return;
    }

    a.a();

    Binder.flushPendingCommands();
  }
}
