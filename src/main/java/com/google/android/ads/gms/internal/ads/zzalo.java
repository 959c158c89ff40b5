/*
 * Forwards adapter listener events across a binder: every method writes any arguments into a
 * request from z() and passes it to b() under a code from 1 to 15, reading nothing back, so each
 * event is a code plus its payload.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzalo extends zzew implements zzalm {
  zzalo(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.mediation.client.IMediationAdapterListener");
  }

  @Override
  public final void a() throws RemoteException {
    b(1, z());
  }

  @Override
  public final void b() throws RemoteException {
    b(2, z());
  }

  @Override
  public final void a(int code) throws RemoteException {
    // Code 3 carries a single int as its only payload.
    Parcel parcel = z();
    parcel.writeInt(code);
    b(3, parcel);
  }

  @Override
  public final void c() throws RemoteException {
    b(4, z());
  }

  @Override
  public final void d() throws RemoteException {
    b(5, z());
  }

  @Override
  public final void e() throws RemoteException {
    b(6, z());
  }

  @Override
  public final void a(zzalp responseMetadata) throws RemoteException {
    Parcel parcel = z();
    // Code 7 passes the zzalp metadata object, whose int the receiving side can fetch through the
    // zzalr proxy and the zzalq stub under code 1.
    zzey.a(parcel, responseMetadata);
    b(7, parcel);
  }

  @Override
  public final void f() throws RemoteException {
    b(8, z());
  }

  @Override
  public final void a(String name, String info) throws RemoteException {
    Parcel parcel = z();
    // Name is written before info; parcels are positional, so swapping the writes would swap the
    // values the receiver sees.
    parcel.writeString(name);
    parcel.writeString(info);
    b(9, parcel);
  }

  @Override
  public final void a(zzadx event, String name) throws RemoteException {
    Parcel parcel = z();
    // Code 10 puts the zzadx object ahead of the name string.
    zzey.a(parcel, event);
    parcel.writeString(name);
    b(10, parcel);
  }

  @Override
  public final void g() throws RemoteException {
    b(11, z());
  }

  @Override
  public final void a(String value) throws RemoteException {
    Parcel p = z();
    p.writeString(value);
    b(12, p);
  }

  @Override
  public final void h() throws RemoteException {
    b(13, z());
  }

  @Override
  public final void a(zzawd publisherInfoParcel) throws RemoteException {
    Parcel parcel = z();
    zzey.a(parcel, publisherInfoParcel);
    b(14, parcel);
  }

  @Override
  public final void i() throws RemoteException {
    b(15, z());
  }
}
