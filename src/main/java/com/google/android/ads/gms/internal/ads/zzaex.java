/*
 * Binder stub for IUnifiedNativeAd: dispatchTransaction maps each transaction code from 2 to 28
 * onto one zzaew method, reads any argument from the incoming parcel, calls the subclass's
 * implementation and writes the result to the reply. Every handled case calls the method first,
 * then writes the no-exception header, then the result, so a method that throws leaves the reply
 * empty. Listener arguments arrive as binders and are turned back into interface objects before
 * the call.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;

import java.util.List;

public abstract class zzaex extends zzex implements zzaew {

    public zzaex() {
        super("com.google.android.ads.gms.ads.internal.formats.client.IUnifiedNativeAd");
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) throws RemoteException {
        // The switch has no case 1, so code 1 falls to default like any unknown code.
        switch(transactionCode) {
            case 2:
                String headline = e();
                // The header must precede the payload because the caller reads it before any
                // result; every case below keeps this order.
                out.writeNoException();
                out.writeString(headline);
                return true;
            case 3:
                List images = f();
                out.writeNoException();
                // writeList marshals each element with Parcel.writeValue, so the list may hold
                // only types Parcel can write or marshalling throws at runtime.
                out.writeList(images);
                return true;
            case 4:
                String body = i();
                out.writeNoException();
                out.writeString(body);
                return true;
            case 5:
                zzadb icon = j();
                out.writeNoException();
                // Object results go through zzey.a instead of a Parcel method; codes 11, 14, 18
                // and 19 follow the same pattern.
                zzey.a(out, icon);
                return true;
            case 6:
                String callToAction = k();
                out.writeNoException();
                out.writeString(callToAction);
                return true;
            case 7:
                String advertiser = l();
                out.writeNoException();
                out.writeString(advertiser);
                return true;
            case 8:
                double starRating = m();
                out.writeNoException();
                // The only double-typed result, written directly with writeDouble.
                out.writeDouble(starRating);
                return true;
            case 9:
                String store = n();
                out.writeNoException();
                out.writeString(store);
                return true;
            case 10:
                String price = o();
                out.writeNoException();
                out.writeString(price);
                return true;
            case 11:
                zzyp videoController = p();
                out.writeNoException();
                zzey.a(out, videoController);
                return true;
            case 12:
                String mediationAdapterClassName = s();
                out.writeNoException();
                out.writeString(mediationAdapterClassName);
                return true;
            case 13:
                // Code 13 takes no arguments and replies with only the header.
                v();
                out.writeNoException();
                return true;
            case 14:
                zzacx mediaContent = u();
                out.writeNoException();
                zzey.a(out, mediaContent);
                return true;
            case 15:
                // Codes 15, 16 and 17 each read one Bundle via zzey.a with Bundle.CREATOR and pass
                // it to a, b or c; only code 16 returns a value.
                a(zzey.a(in, Bundle.CREATOR));
                out.writeNoException();
                return true;
            case 16:
                boolean performClick = b(zzey.a(in, Bundle.CREATOR));
                out.writeNoException();
                // The boolean reply goes through zzey.a, as it does for code 24.
                zzey.a(out, performClick);
                return true;
            case 17:
                c(zzey.a(in, Bundle.CREATOR));
                out.writeNoException();
                return true;
            case 18:
                IObjectWrapper mediaView = q();
                out.writeNoException();
                zzey.a(out, mediaView);
                return true;
            case 19:
                IObjectWrapper adChoicesContent = r();
                out.writeNoException();
                zzey.a(out, adChoicesContent);
                return true;
            case 20:
                Bundle extras = t();
                out.writeNoException();
                // Code 20 is the only reply written through zzey.b instead of zzey.a.
                zzey.b(out, extras);
                return true;
            case 21:
                zzaet unconfirmedClickListener;
                // Resolved like the listener stubs do it: a null binder stays null, a same-process
                // zzaet is used directly, and anything else is wrapped in a zzaev proxy.
                IBinder readStrongBinder = in.readStrongBinder();
                if (readStrongBinder == null) {
                    unconfirmedClickListener = null;
                } else {
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.ads.gms.ads.internal.formats.client.IUnconfirmedClickListener");
                    if (queryLocalInterface instanceof zzaet) {
                        unconfirmedClickListener = (zzaet) queryLocalInterface;
                    } else {
                        unconfirmedClickListener = new zzaev(readStrongBinder);
                    }
                }
                a(unconfirmedClickListener);
                out.writeNoException();
                return true;
            case 22:
                // Codes 22, 27 and 28 call y, w and x with no arguments and reply with only the
                // header.
                y();
                out.writeNoException();
                return true;
            case 23:
                List icons = g();
                out.writeNoException();
                out.writeList(icons);
                return true;
            case 24:
                boolean hasVideoContent = h();
                out.writeNoException();
                zzey.a(out, hasVideoContent);
                return true;
            case 25:
                // Codes 25 and 26 leave binder conversion to zzym.a and zzyi.a; their return types
                // decide which a(...) overload receives the listener.
                a(zzym.a(in.readStrongBinder()));
                out.writeNoException();
                return true;
            case 26:
                a(zzyi.a(in.readStrongBinder()));
                out.writeNoException();
                return true;
            case 27:
                w();
                out.writeNoException();
                return true;
            case 28:
                x();
                out.writeNoException();
                return true;
            // Unknown codes return false without touching either parcel.
            default:
                return false;
        }
    }
}
