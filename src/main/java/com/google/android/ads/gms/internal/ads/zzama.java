/*
 * Client-side proxy for a remote native-ad mapper reached through an IBinder. Each method sends a
 * request parcel under a fixed numeric code, so these codes must match the ones the remote side
 * expects. The getters for codes 2 to 18 call a(code, z()), read exactly one value from the
 * returned parcel, recycle it and return that value. The calls for codes 19 to 22 instead hand the
 * request parcel to b(code, parcel) and read nothing back. The class keeps no fields of its own.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public final class zzama extends zzew implements zzaly {

  /**
   * The binder and the descriptor string go to the superclass unchanged; this string is the only
   * interface identity the class supplies.
   */
  zzama(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.mediation.client.IUnifiedNativeAdMapper");
  }

  @Override
  public final String a() throws RemoteException {
    // The value is read before the parcel is recycled, because a recycled parcel must not be read.
    // Every getter below keeps this read-then-recycle order.
    Parcel parcel = a(2, z());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }

  @Override
  public final List b() throws RemoteException {
    Parcel parcel = a(3, z());
    // The reply is decoded by zzey.b into an ArrayList rather than read directly. Because the
    // return type is a raw List, callers get no element type from it.
    ArrayList arrayList = zzey.b(parcel);
    parcel.recycle();
    return arrayList;
  }

  @Override
  public final String c() throws RemoteException {
    Parcel parcel = a(4, z());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }

  @Override
  public final zzadb d() throws RemoteException {
    Parcel parcel = a(5, z());
    // Remote objects arrive as strong binders and are wrapped by a matching factory, here zzadc.a.
    // Codes 11 to 15 follow the same pattern with their own factories.
    zzadb image = zzadc.a(parcel.readStrongBinder());
    parcel.recycle();
    return image;
  }

  @Override
  public final String e() throws RemoteException {
    Parcel parcel = a(6, z());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }

  @Override
  public final String f() throws RemoteException {
    Parcel parcel = a(7, z());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }

  @Override
  public final double g() throws RemoteException {
    Parcel parcel = a(8, z());
    double d = parcel.readDouble();
    parcel.recycle();
    return d;
  }

  @Override
  public final String h() throws RemoteException {
    Parcel parcel = a(9, z());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }

  @Override
  public final String i() throws RemoteException {
    Parcel parcel = a(10, z());
    String str = parcel.readString();
    parcel.recycle();
    return str;
  }

  @Override
  public final zzyp j() throws RemoteException {
    Parcel parcel = a(11, z());
    zzyp videoController = zzyq.a(parcel.readStrongBinder());
    parcel.recycle();
    return videoController;
  }

  @Override
  public final zzacx k() throws RemoteException {
    Parcel parcel = a(12, z());
    zzacx result = zzacy.a(parcel.readStrongBinder());
    parcel.recycle();
    return result;
  }

  @Override
  public final IObjectWrapper l() throws RemoteException {
    Parcel parcel = a(13, z());
    IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return iObjectWrapper;
  }

  @Override
  public final IObjectWrapper m() throws RemoteException {
    Parcel parcel = a(14, z());
    IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return iObjectWrapper;
  }

  @Override
  public final IObjectWrapper n() throws RemoteException {
    Parcel parcel = a(15, z());
    IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return iObjectWrapper;
  }

  @Override
  public final Bundle o() throws RemoteException {
    Parcel parcel = a(16, z());
    Bundle bundle = zzey.a(parcel, Bundle.CREATOR);
    parcel.recycle();
    return bundle;
  }

  @Override
  public final boolean p() throws RemoteException {
    Parcel parcel = a(17, z());
    // Codes 17 and 18 both decode their boolean through zzey.a instead of a raw read.
    boolean result = zzey.a(parcel);
    parcel.recycle();
    return result;
  }

  @Override
  public final boolean q() throws RemoteException {
    Parcel parcel = a(18, z());
    boolean result = zzey.a(parcel);
    parcel.recycle();
    return result;
  }

  @Override
  public final void r() throws RemoteException {
    // Sends code 19 with the bare request from z(); no reply is read.
    b(19, z());
  }

  @Override
  public final void a(IObjectWrapper iObjectWrapper) throws RemoteException {
    Parcel parcel = z();
    zzey.a(parcel, iObjectWrapper);
    b(20, parcel);
  }

  @Override
  public final void a(
      IObjectWrapper iObjectWrapper, IObjectWrapper objectWrapper2, IObjectWrapper objectWrapper3)
      throws RemoteException {
    Parcel parcel = z();
    // The wrappers are written in argument order, so swapping these writes would swap the
    // arguments on the receiving end.
    zzey.a(parcel, iObjectWrapper);
    zzey.a(parcel, objectWrapper2);
    zzey.a(parcel, objectWrapper3);
    b(21, parcel);
  }

  @Override
  public final void b(IObjectWrapper iObjectWrapper) throws RemoteException {
    Parcel parcel = z();
    zzey.a(parcel, iObjectWrapper);
    b(22, parcel);
  }
}
