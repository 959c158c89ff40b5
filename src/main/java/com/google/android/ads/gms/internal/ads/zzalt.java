/*
 * Serves the native app install mapper on the receiving end of a binder: each incoming code from 2
 * to 22 is matched to one abstract method, arguments are read from data in the order zzalu writes
 * them, and any result goes into reply. Each handled case writes the no-exception header before
 * its result and returns true; unknown codes return false and write nothing. The codes here and in
 * zzalu must change together, since a code means nothing without the switch that reads it.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

// Dispatches incoming transactions by code to the implementing mapper.
public abstract class zzalt extends zzex implements zzals {
    public zzalt() {
        super("com.google.android.ads.gms.ads.internal.mediation.client.INativeAppInstallAdMapper");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // No case 1 exists, so code 1 falls to default like any unknown code.
        switch (code) {
            case 2:
                String headline = a();
                // Header first, then value, in every case: the standard binder reply layout, which
                // zzalu relies on when it reads just the value after the call.
                reply.writeNoException();
                reply.writeString(headline);
                return true;
            case 3:
                List images = b();
                reply.writeNoException();
                // writeList writes a raw list, which zzalu.b reads back through zzey.b into an
                // ArrayList.
                reply.writeList(images);
                return true;
            case 4:
                String body = c();
                reply.writeNoException();
                reply.writeString(body);
                return true;
            case 5:
                zzadb icon = d();
                reply.writeNoException();
                zzey.a(reply, icon);
                return true;
            case 6:
                String callToAction = e();
                reply.writeNoException();
                reply.writeString(callToAction);
                return true;
            case 7:
                double starRating = f();
                reply.writeNoException();
                // The rating travels as a double, matched by readDouble in zzalu.f.
                reply.writeDouble(starRating);
                return true;
            case 8:
                String store = g();
                reply.writeNoException();
                reply.writeString(store);
                return true;
            case 9:
                String price = h();
                reply.writeNoException();
                reply.writeString(price);
                return true;
            case 10:
                // Code 10 has no arguments or result; only the header is written, so the caller
                // still gets a well-formed reply.
                i();
                reply.writeNoException();
                return true;
            case 11:
                // A wrapper argument arrives as a strong binder and IObjectWrapper.Stub.a turns it
                // back into an IObjectWrapper before the call.
                a(IObjectWrapper.Stub.a(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 12:
                b(IObjectWrapper.Stub.a(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 13:
                boolean isOverrideImpressionRecording = j();
                reply.writeNoException();
                zzey.a(reply, isOverrideImpressionRecording);
                return true;
            case 14:
                boolean isOverrideClickHandling = k();
                reply.writeNoException();
                zzey.a(reply, isOverrideClickHandling);
                return true;
            case 15:
                Bundle extras = l();
                reply.writeNoException();
                // Extras go out through zzey.b, while zzalu.l reads them with zzey.a and
                // Bundle.CREATOR; changing one side means changing the other.
                zzey.b(reply, extras);
                return true;
            case 16:
                c(IObjectWrapper.Stub.a(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 17:
                zzyp videoController = m();
                reply.writeNoException();
                zzey.a(reply, videoController);
                return true;
            case 18:
                IObjectWrapper adView = n();
                reply.writeNoException();
                zzey.a(reply, adView);
                return true;
            case 19:
                zzacx adChoicesInfo = o();
                reply.writeNoException();
                zzey.a(reply, adChoicesInfo);
                return true;
            case 20:
                IObjectWrapper mediaView = p();
                reply.writeNoException();
                zzey.a(reply, mediaView);
                return true;
            case 21:
                IObjectWrapper overlayView = q();
                reply.writeNoException();
                zzey.a(reply, overlayView);
                return true;
            case 22:
                // Java evaluates arguments left to right, so the three binders are read in the
                // order zzalu writes them: view, clicked views, then impression-only views.
                a(IObjectWrapper.Stub.a(data.readStrongBinder()), IObjectWrapper.Stub.a(data.readStrongBinder()), IObjectWrapper.Stub.a(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
