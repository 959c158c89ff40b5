/*
 * Calls a native app install mapper in another process: each method sends a transaction code from
 * 2 to 22 that zzalt's switch maps back to the same method, using b() when nothing returns and a()
 * when a value must be read. Getters send an empty request, read one value from the reply and
 * recycle it; setters write their wrapper arguments in order and read nothing. zzall.h() creates
 * this proxy only when the binder is not local.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public final class zzalu extends zzew implements zzals {
  /**
   * This descriptor equals the one zzalt passes up and zzall.h() queries, which keeps proxy, stub
   * and local lookup paired.
   */
  zzalu(IBinder binder) {
    super(binder, "com.google.android.ads.gms.ads.internal.mediation.client.INativeAppInstallAdMapper");
  }

  @Override
  public final String a() throws RemoteException {
    // The string is copied out before recycle, since a recycled reply parcel may be reused.
    Parcel parcel = a(2, z());
    String headline = parcel.readString();
    parcel.recycle();
    return headline;
  }

  @Override
  public final List b() throws RemoteException {
    Parcel parcel = a(3, z());
    // zzey.b reads back the list that zzalt case 3 wrote with writeList.
    ArrayList images = zzey.b(parcel);
    parcel.recycle();
    return images;
  }

  @Override
  public final String c() throws RemoteException {
    Parcel parcel = a(4, z());
    String body = parcel.readString();
    parcel.recycle();
    return body;
  }

  @Override
  public final zzadb d() throws RemoteException {
    Parcel parcel = a(5, z());
    // zzadc.a turns the icon binder into zzadb, instead of the inline check zzall uses for
    // mappers.
    zzadb icon = zzadc.a(parcel.readStrongBinder());
    parcel.recycle();
    return icon;
  }

  @Override
  public final String e() throws RemoteException {
    Parcel parcel = a(6, z());
    String callToAction = parcel.readString();
    parcel.recycle();
    return callToAction;
  }

  @Override
  public final double f() throws RemoteException {
    Parcel parcel = a(7, z());
    // Read as a double to match writeDouble in zzalt case 7; any other read width would misread
    // the reply.
    double rating = parcel.readDouble();
    parcel.recycle();
    return rating;
  }

  @Override
  public final String g() throws RemoteException {
    Parcel parcel = a(8, z());
    String store = parcel.readString();
    parcel.recycle();
    return store;
  }

  @Override
  public final String h() throws RemoteException {
    Parcel parcel = a(9, z());
    String price = parcel.readString();
    parcel.recycle();
    return price;
  }

  @Override
  public final void i() throws RemoteException {
    // Code 10 sends an empty request and gets only the header back.
    b(10, z());
  }

  @Override
  public final void a(IObjectWrapper wrapper) throws RemoteException {
    Parcel p = z();
    // Codes 11, 12 and 16 each send one wrapper and differ only by code.
    zzey.a(p, wrapper);
    b(11, p);
  }

  @Override
  public final void b(IObjectWrapper wrapper) throws RemoteException {
    Parcel p = z();
    zzey.a(p, wrapper);
    b(12, p);
  }

  @Override
  public final boolean j() throws RemoteException {
    Parcel parcel = a(13, z());
    // The boolean is decoded by zzey.a, matching the zzey.a call that writes it in zzalt cases 13
    // and 14.
    boolean value = zzey.a(parcel);
    parcel.recycle();
    return value;
  }

  @Override
  public final boolean k() throws RemoteException {
    Parcel parcel = a(14, z());
    boolean value = zzey.a(parcel);
    parcel.recycle();
    return value;
  }

  @Override
  public final Bundle l() throws RemoteException {
    Parcel parcel = a(15, z());
    // Read with zzey.a and Bundle.CREATOR to pair with the zzey.b write in zzalt case 15.
    Bundle bundle = zzey.a(parcel, Bundle.CREATOR);
    parcel.recycle();
    return bundle;
  }

  @Override
  public final void c(IObjectWrapper view) throws RemoteException {
    Parcel parcel = z();
    zzey.a(parcel, view);
    b(16, parcel);
  }

  @Override
  public final zzyp m() throws RemoteException {
    Parcel parcel = a(17, z());
    zzyp controller = zzyq.a(parcel.readStrongBinder());
    parcel.recycle();
    return controller;
  }

  @Override
  public final IObjectWrapper n() throws RemoteException {
    Parcel parcel = a(18, z());
    // Codes 18, 20 and 21 use the same conversion, so only the code decides which view comes back.
    IObjectWrapper view = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return view;
  }

  @Override
  public final zzacx o() throws RemoteException {
    Parcel parcel = a(19, z());
    zzacx choicesInfo = zzacy.a(parcel.readStrongBinder());
    parcel.recycle();
    return choicesInfo;
  }

  @Override
  public final IObjectWrapper p() throws RemoteException {
    Parcel parcel = a(20, z());
    IObjectWrapper view = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return view;
  }

  @Override
  public final IObjectWrapper q() throws RemoteException {
    Parcel parcel = a(21, z());
    IObjectWrapper view = IObjectWrapper.Stub.a(parcel.readStrongBinder());
    parcel.recycle();
    return view;
  }

  @Override
  public final void a(IObjectWrapper view, IObjectWrapper clickedViews, IObjectWrapper impressionOnlyViews) throws RemoteException {
    Parcel p = z();
    // The order view, clicked views, impression-only views must match the three left-to-right
    // reads in zzalt case 22.
    zzey.a(p, view);
    zzey.a(p, clickedViews);
    zzey.a(p, impressionOnlyViews);
    b(22, p);
  }
}
