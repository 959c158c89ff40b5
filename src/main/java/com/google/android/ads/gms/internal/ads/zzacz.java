/*
 * Client proxy for the IAttributionInfo descriptor. Each zzacx method passes a fixed code, 2 for
 * the string and 3 for the list, to the inherited a(...) call and reads the reply Parcel before
 * recycling it. zzadr.r creates it for out-of-process binders.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class zzacz extends zzew implements zzacx {
   zzacz(IBinder remote) {
      super(remote, "com.google.android.ads.gms.ads.internal.formats.client.IAttributionInfo");
   }

   @Override
   public final String a() throws RemoteException {
      Parcel reply = this.a(2, this.z());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final List<zzadb> b() throws RemoteException {
      Parcel reply = this.a(3, this.z());
      ArrayList result = zzey.b(reply);
      reply.recycle();
      return result;
   }
}
