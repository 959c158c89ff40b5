/*
 * Server-side stub for the in-stream ad interface that maps transaction codes 3, 4 and 5 onto the
 * three abstract methods and writes a no-exception marker into each reply.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

public abstract class zzagc
    extends zzex
    implements zzagb {
  public zzagc() {
    super("com.google.android.ads.gms.ads.internal.instream.client.IInstreamAd");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    switch (code) {
      case 3: {
        zzyp videoController = this.e();
        // The no-exception marker goes in before the returned controller, which follows the usual
        // Binder reply layout.
        reply.writeNoException();
        zzey.a(reply, videoController);
        return true;
      }
      case 4: {
        this.f();
        reply.writeNoException();
        return true;
      }
      case 5: {
        IObjectWrapper wrapper = IObjectWrapper.Stub.a(data.readStrongBinder());
        IBinder binder = data.readStrongBinder();
        zzagd callback;
        // A null binder gives a null callback. A binder living in this process is used as is, and
        // a remote one is wrapped in the callback proxy.
        if (binder == null) {
          callback = null;
        } else {
          IInterface localInterface = binder.queryLocalInterface("com.google.android.ads.gms.ads.internal.instream.client.IInstreamAdCallback");
          callback = localInterface instanceof zzagd ? (zzagd) localInterface : new zzage(binder);
        }
        this.a(wrapper, callback);
        reply.writeNoException();
        return true;
      }
    }
    return false;
  }
}
