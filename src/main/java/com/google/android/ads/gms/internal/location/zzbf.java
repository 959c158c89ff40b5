/*
 * Carries a location update request over a parcel, with up to four ways back to the caller: a
 * listener binder, a pending intent, a callback binder and a fused callback binder. Its fields are
 * fixed at construction and written in safe-parcel form under ids 1 to 6.
 */
package com.google.android.ads.gms.internal.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A location update request with the ways its updates reach the caller: listener binder, intent,
 * callback and service callback; read by zzbg.
 */
public final class zzbf extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzbf> CREATOR = new zzbg();

    private final int versionCode;
    private final zzbd request;
    private final IBinder listenerBinder;
    private final PendingIntent pendingIntent;
    private final IBinder callbackBinder;
    private final IBinder fusedCallbackBinder;

    public zzbf(int versionCode, zzbd request, IBinder listenerBinder, PendingIntent pendingIntent,
            IBinder callbackBinder, IBinder fusedCallbackBinder) {
        this.versionCode = versionCode;
        this.request = request;
        this.listenerBinder = listenerBinder;
        this.pendingIntent = pendingIntent;
        this.callbackBinder = callbackBinder;
        this.fusedCallbackBinder = fusedCallbackBinder;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The position from the opening call is handed to the closing call after field 6, so every
        // field must be written between the two.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        // zzbg matches fields by these ids, so an id cannot change while the reader expects the
        // old one; flags pass through to the nested request and intent.
        SafeParcelWriter.a(parcel, 2, this.request, flags, false);
        SafeParcelWriter.a(parcel, 3, this.listenerBinder, false);
        SafeParcelWriter.a(parcel, 4, this.pendingIntent, flags, false);
        SafeParcelWriter.a(parcel, 5, this.callbackBinder, false);
        SafeParcelWriter.a(parcel, 6, this.fusedCallbackBinder, false);
        SafeParcelWriter.a(parcel, start);
    }
}

