/*
 * Sends mediation adapter calls across a binder: each method writes its arguments into a request
 * parcel from z() in a fixed order and passes it, with a numeric transaction code, to b() when
 * nothing comes back or to a() when a value must be read from the reply. Methods that read a reply
 * copy the value out and recycle that parcel before returning. The codes and argument order are
 * the whole contract with the receiving side, which tells the overloads of a() apart only by their
 * codes. The binders returned by h(), i() and p() are turned into local objects or proxies such as
 * zzalu.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

// Client-side proxy that forwards each call to the remote adapter as a binder transaction.
public final class zzall extends zzew implements zzalj {
  /**
   * The descriptor names the remote interface and has to equal the one the serving side registers
   * under, as zzalt and zzalu share one string for their mapper.
   */
  zzall(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.mediation.client.IMediationAdapter");
  }

  @Override
  public final void a(IObjectWrapper context, zzwf adSize, zzwb request,
      String appId, zzalm listener) throws RemoteException {
    // Parcels carry no field names, so this write order (context, ad size, request, app id,
    // listener) is the only thing that tells the reader where each argument sits; reordering would
    // shift every later read.
    Parcel data = z();
    zzey.a(data, context);
    zzey.a(data, adSize);
    zzey.a(data, request);
    data.writeString(appId);
    zzey.a(data, listener);
    b(1, data);
  }

  @Override
  public final IObjectWrapper a() throws RemoteException {
    // Code 2 sends no arguments; the binder is wrapped by IObjectWrapper.Stub.a before recycle,
    // because a recycled parcel may be handed out again.
    Parcel parcel = a(2, z());
    IObjectWrapper wrapper = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return wrapper;
  }

  @Override
  public final void a(IObjectWrapper context, zzwb request,
      String adUrl, zzalm listener) throws RemoteException {
    // Same layout as code 1 minus the ad size, with an ad URL in the string slot; the code is what
    // separates the two on the receiving side.
    Parcel parcel = z();
    zzey.a(parcel, context);
    zzey.a(parcel, request);
    parcel.writeString(adUrl);
    zzey.a(parcel, listener);
    b(3, parcel);
  }

  @Override
  public final void b() throws RemoteException {
    // Codes 4, 5, 8, 9 and 12 send empty requests and read nothing back, so each acts as a bare
    // signal.
    b(4, z());
  }

  @Override
  public final void c() throws RemoteException {
    b(5, z());
  }

  @Override
  public final void a(IObjectWrapper context, zzwf size,
      zzwb request, String parameters, String adUrl, zzalm listener)
      throws RemoteException {
    // Code 6 extends code 1 with two strings, parameters then ad URL, placed between the request
    // and the listener.
    Parcel parcel = z();
    zzey.a(parcel, context);
    zzey.a(parcel, size);
    zzey.a(parcel, request);
    parcel.writeString(parameters);
    parcel.writeString(adUrl);
    zzey.a(parcel, listener);
    b(6, parcel);
  }

  @Override
  public final void a(IObjectWrapper context, zzwb request,
      String parameters, String adUrl, zzalm listener) throws RemoteException {
    // Code 7 is the code 6 layout without the size.
    Parcel parcel = z();
    zzey.a(parcel, context);
    zzey.a(parcel, request);
    parcel.writeString(parameters);
    parcel.writeString(adUrl);
    zzey.a(parcel, listener);
    b(7, parcel);
  }

  @Override
  public final void d() throws RemoteException {
    b(8, z());
  }

  @Override
  public final void e() throws RemoteException {
    b(9, z());
  }

  @Override
  public final void a(IObjectWrapper context, zzwb request,
      String parameters, zzavz extras, String adUrl) throws RemoteException {
    // Code 10 carries no listener, and the zzavz argument sits between the two strings, so their
    // positions depend on it staying there.
    Parcel parcel = z();
    zzey.a(parcel, context);
    zzey.a(parcel, request);
    parcel.writeString(parameters);
    zzey.a(parcel, extras);
    parcel.writeString(adUrl);
    b(10, parcel);
  }

  @Override
  public final void a(zzwb request, String appId) throws RemoteException {
    // Code 11 sends only the request and an app id, with no context wrapper.
    Parcel parcel = z();
    zzey.a(parcel, request);
    parcel.writeString(appId);
    b(11, parcel);
  }

  @Override
  public final void f() throws RemoteException {
    b(12, z());
  }

  @Override
  public final boolean g() throws RemoteException {
    // Boolean replies for codes 13 and 22 are decoded by zzey.a and copied into a local before the
    // reply is recycled.
    Parcel parcel = a(13, z());
    boolean value = zzey.a(parcel);
    parcel.recycle();
    return value;
  }

  @Override
  public final void a(IObjectWrapper context, zzwb request,
      String parameters, String adUrl, zzalm listener, zzacp options,
      List<String> formats) throws RemoteException {
    // Code 14 is the code 7 layout with the zzacp options and a list of format strings appended
    // after the listener.
    Parcel parcel = z();
    zzey.a(parcel, context);
    zzey.a(parcel, request);
    parcel.writeString(parameters);
    parcel.writeString(adUrl);
    zzey.a(parcel, listener);
    zzey.a(parcel, options);
    parcel.writeStringList(formats);
    b(14, parcel);
  }

  @Override
  public final zzals h() throws RemoteException {
    // The binder in the reply may be null, in which case null is returned instead of a proxy.
    Parcel parcel = a(15, z());
    zzals mapper;
    IBinder binder = parcel.readStrongBinder();
    if (binder == null) {
      mapper = null;
    } else {
      // queryLocalInterface yields an object only when the binder lives in this process under this
      // descriptor, the same string zzalt registers; calls then go straight to that object with no
      // transaction.
      IInterface adMapper =
          binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.mediation.client.INativeAppInstallAdMapper");
      if (adMapper instanceof zzals) {
        mapper = (zzals) adMapper;
      } else {
        // Otherwise zzalu wraps the binder, turning each mapper call into a transaction with codes
        // 2 to 22.
        mapper = new zzalu(binder);
      }
    }
    parcel.recycle();
    return mapper;
  }

  @Override
  public final zzalv i() throws RemoteException {
    // Same lookup as h(), for the content ad mapper, with zzalx as the remote proxy for zzalv.
    Parcel parcel = a(16, z());
    zzalv mapper;
    IBinder binder = parcel.readStrongBinder();
    if (binder == null) {
      mapper = null;
    } else {
      IInterface contentAdMapper =
          binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.mediation.client.INativeContentAdMapper");
      if (contentAdMapper instanceof zzalv) {
        mapper = (zzalv) contentAdMapper;
      } else {
        mapper = new zzalx(binder);
      }
    }
    parcel.recycle();
    return mapper;
  }

  @Override
  public final Bundle j() throws RemoteException {
    // Codes 17, 18 and 19 each read a Bundle through Bundle.CREATOR; only the code differs.
    Parcel parcel = a(17, z());
    Bundle bundle = zzey.a(parcel, Bundle.CREATOR);
    parcel.recycle();
    return bundle;
  }

  @Override
  public final Bundle k() throws RemoteException {
    Parcel parcel = a(18, z());
    Bundle bundle = zzey.a(parcel, Bundle.CREATOR);
    parcel.recycle();
    return bundle;
  }

  @Override
  public final Bundle l() throws RemoteException {
    Parcel parcel = a(19, z());
    Bundle bundle = zzey.a(parcel, Bundle.CREATOR);
    parcel.recycle();
    return bundle;
  }

  @Override
  public final void a(zzwb request, String parameters,
      String appId) throws RemoteException {
    // Code 20 is the code 11 layout with a parameters string between the request and the app id.
    Parcel parcel = z();
    zzey.a(parcel, request);
    parcel.writeString(parameters);
    parcel.writeString(appId);
    b(20, parcel);
  }

  @Override
  public final void a(IObjectWrapper context) throws RemoteException {
    // Code 21 sends only the context wrapper.
    Parcel parcel = z();
    zzey.a(parcel, context);
    b(21, parcel);
  }

  @Override
  public final boolean m() throws RemoteException {
    Parcel parcel = a(22, z());
    boolean value = zzey.a(parcel);
    parcel.recycle();
    return value;
  }

  @Override
  public final void a(IObjectWrapper context, zzavz types, List<String> appId)
      throws RemoteException {
    // Code 23 writes the wrapper, then the zzavz object, then the string list.
    Parcel parcel = z();
    zzey.a(parcel, context);
    zzey.a(parcel, types);
    parcel.writeStringList(appId);
    b(23, parcel);
  }

  @Override
  public final zzadx n() throws RemoteException {
    Parcel parcel = a(24, z());
    // Unlike h(), i() and p(), this method and o() leave the binder-to-interface step to zzady.a
    // and zzyq.a.
    zzadx client = zzady.a(parcel.readStrongBinder());
    parcel.recycle();
    return client;
  }

  @Override
  public final void a(boolean immersiveMode) throws RemoteException {
    Parcel parcel = z();
    // Code 25 carries a single boolean flag.
    zzey.a(parcel, immersiveMode);
    b(25, parcel);
  }

  @Override
  public final zzyp o() throws RemoteException {
    Parcel parcel = a(26, z());
    zzyp controller = zzyq.a(parcel.readStrongBinder());
    parcel.recycle();
    return controller;
  }

  @Override
  public final zzaly p() throws RemoteException {
    // Same pattern as h(), for the unified mapper, with zzama as the remote proxy.
    Parcel parcel = a(27, z());
    zzaly mapper;
    IBinder binder = parcel.readStrongBinder();
    if (binder == null) {
      mapper = null;
    } else {
      IInterface unifiedAdMapper =
          binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.mediation.client.IUnifiedNativeAdMapper");
      if (unifiedAdMapper instanceof zzaly) {
        mapper = (zzaly) unifiedAdMapper;
      } else {
        mapper = new zzama(binder);
      }
    }
    parcel.recycle();
    return mapper;
  }
}
