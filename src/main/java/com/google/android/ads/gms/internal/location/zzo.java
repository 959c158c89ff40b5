/*
 * Safe-parcelable carrier for a version code, a zzm and two callback binders. The constructor
 * turns each incoming binder into a typed callback, and writeToParcel turns them back into binders
 * through asBinder. A round trip through zzp therefore restores the same four fields under ids 1
 * to 4.
 */
package com.google.android.ads.gms.internal.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.ads.gms.location.zzr;
import com.google.android.ads.gms.location.zzs;

@SafeParcelable.Class
public final class zzo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzo> CREATOR = new zzp();
    @SafeParcelable.Field
    private zzr c;
    @SafeParcelable.Field
    private zzaj d;
    @SafeParcelable.Field
    private zzm b;
    @SafeParcelable.Field
    private int a;

    @SafeParcelable.Constructor
    zzo(@SafeParcelable.Param int versionCode, @SafeParcelable.Param zzm request, @SafeParcelable.Param IBinder callbackBinder, @SafeParcelable.Param IBinder fusedCallbackBinder) {
        this.a = versionCode;
        this.b = request;
        // A null binder stays null; otherwise zzs.a supplies the zzr.
        this.c = callbackBinder == null ? null : zzs.a(callbackBinder);
        // The early return leaves d null when there is no fused callback binder.
        if (fusedCallbackBinder == null) {
            this.d = null;
            return;
        }
        // Use the local callback directly when in-process, otherwise wrap the remote binder.
        IInterface queryLocalInterface = fusedCallbackBinder.queryLocalInterface("com.google.android.ads.gms.location.internal.IFusedLocationProviderCallback");
        this.d = queryLocalInterface instanceof zzaj
                ? (zzaj) queryLocalInterface
                : new zzal(fusedCallbackBinder);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Ids 1 to 4 here must stay in step with the cases in zzp.
        SafeParcelWriter.writeInt(parcel, 1, this.a);
        SafeParcelWriter.writeParcelable(parcel, 2, this.b, i, false);
        zzr callback = this.c;
        // A null callback is written as a null binder, which zzp reads back as null and the
        // constructor keeps as null.
        SafeParcelWriter.writeIBinder(parcel, 3, callback == null ? null : callback.asBinder(), false);
        zzaj fusedCallback = this.d;
        SafeParcelWriter.writeIBinder(parcel, 4, fusedCallback != null ? fusedCallback.asBinder() : null, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
