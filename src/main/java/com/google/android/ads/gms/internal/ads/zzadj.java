/*
 * Client proxy for the INativeAdViewDelegateCreator descriptor. a(...) writes its three wrappers
 * in argument order, then the int, and sends them as code 1. It returns the reply's strong binder
 * without resolving it to any interface.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public final class zzadj extends zzew implements zzadi {
   zzadj(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.INativeAdViewDelegateCreator");
   }

   @Override
   public final IBinder a(IObjectWrapper first, IObjectWrapper second, IObjectWrapper third, int value) throws RemoteException {
      Parcel data = this.z();
      zzey.a(data, first);
      zzey.a(data, second);
      zzey.a(data, third);
      // the int argument is sent as given
      data.writeInt(value);
      Parcel reply = this.a(1, data);
      IBinder result = reply.readStrongBinder();
      // Recycled only after the binder has been read out.
      reply.recycle();
      return result;
   }
}
