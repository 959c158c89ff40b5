/*
 * Server-side stub for INativeAppInstallAd. dispatchTransaction turns codes 2 to 19 into calls on
 * the zzadp methods of a concrete subclass, using the same code table as the zzadr proxy. Getter
 * codes write the no-exception marker and then their value. Codes 12, 14 and 16 write only the
 * marker, and codes 14 to 16 first read a Bundle from the request.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public abstract class zzadq extends zzex implements zzadp {
   public zzadq() {
      super("com.google.android.ads.gms.ads.internal.formats.client.INativeAppInstallAd");
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // No case handles code 1, so it falls to default and returns false like any unknown code.
      switch(code) {
      case 2: {
         IObjectWrapper result = this.n();
         reply.writeNoException();
         zzey.a(reply, result);
         break;
      }
      case 3: {
         String result = this.e();
         reply.writeNoException();
         reply.writeString(result);
         break;
      }
      case 4: {
         List result = this.f();
         reply.writeNoException();
         // writeList only accepts element types that Parcel can marshal, and throws at runtime
         // otherwise.
         reply.writeList(result);
         break;
      }
      case 5: {
         String result = this.g();
         reply.writeNoException();
         reply.writeString(result);
         break;
      }
      case 6: {
         zzadb result = this.h();
         reply.writeNoException();
         zzey.a(reply, result);
         break;
      }
      case 7: {
         String result = this.i();
         reply.writeNoException();
         reply.writeString(result);
         break;
      }
      case 8: {
         double result = this.j();
         reply.writeNoException();
         reply.writeDouble(result);
         break;
      }
      case 9: {
         String result = this.k();
         reply.writeNoException();
         reply.writeString(result);
         break;
      }
      case 10: {
         String result = this.l();
         reply.writeNoException();
         reply.writeString(result);
         break;
      }
      case 11: {
         Bundle result = this.o();
         reply.writeNoException();
         zzey.b(reply, result);
         break;
      }
      case 12:
         // Code 12 is a call with no result, so only the marker follows.
         this.s();
         reply.writeNoException();
         break;
      case 13: {
         zzyp result = this.m();
         reply.writeNoException();
         zzey.a(reply, result);
         break;
      }
      case 14:
         // The Bundle comes from zzey.a with Bundle.CREATOR, the same form codes 15 and 16 use, so
         // all three read it identically.
         this.a(zzey.a(data, Bundle.CREATOR));
         reply.writeNoException();
         break;
      case 15: {
         boolean result = this.b(zzey.a(data, Bundle.CREATOR));
         reply.writeNoException();
         // Code 15 is the only boolean result; zzadr.b reads it back from the reply.
         zzey.a(reply, result);
         break;
      }
      case 16:
         this.c(zzey.a(data, Bundle.CREATOR));
         reply.writeNoException();
         break;
      case 17: {
         zzacx result = this.r();
         reply.writeNoException();
         // Codes 6, 13 and 17 return interface objects rather than plain values, and the zzadr
         // proxy rebuilds each of them from a strong binder.
         zzey.a(reply, result);
         break;
      }
      case 18: {
         IObjectWrapper result = this.p();
         reply.writeNoException();
         zzey.a(reply, result);
         break;
      }
      case 19: {
         String result = this.q();
         reply.writeNoException();
         reply.writeString(result);
         break;
      }
      default:
         return false;
      }

      return true;
   }
}
