/*
 * Carries the outcome of resolving an account across a parcel: a version number, the binder of an
 * account accessor, a ConnectionResult and two flags. writeToParcel frames them as fields 1 to 5
 * inside one object header, and a() and b() hand the binder and the result back to the side that
 * reads it.
 */
package com.google.android.ads.gms.common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The answer to a ResolveAccountRequest; read by zan.
 */
public final class ResolveAccountResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new zan();

    private final int versionCode;
    private final IBinder accountAccessorBinder;
    private final ConnectionResult connectionResult;
    private final boolean saveDefaultAccount;
    private final boolean fromCrossClientAuth;

    public ResolveAccountResponse(int versionCode, IBinder accountAccessorBinder,
            ConnectionResult connectionResult, boolean saveDefaultAccount,
            boolean fromCrossClientAuth) {
        this.versionCode = versionCode;
        this.accountAccessorBinder = accountAccessorBinder;
        this.connectionResult = connectionResult;
        this.saveDefaultAccount = saveDefaultAccount;
        this.fromCrossClientAuth = fromCrossClientAuth;
    }

    /** The signed-in account's accessor, or null when the service gave none. */
    public IAccountAccessor a() {
        IBinder binder = accountAccessorBinder;
        // Each call builds a new accessor as a lambda over the stored binder, so its one method
        // returns that binder; no interface lookup is done on it.
        return binder == null ? null : () -> binder;
    }

    /** Whether the account could be resolved. */
    public ConnectionResult b() {
        return connectionResult;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        // With writeNull false, a null binder writes no field 2 at all, so the reading side finds
        // the field absent rather than empty.
        SafeParcelWriter.a(parcel, 2, this.accountAccessorBinder, false);
        SafeParcelWriter.a(parcel, 3, this.connectionResult, flags, false);
        SafeParcelWriter.a(parcel, 4, this.saveDefaultAccount);
        SafeParcelWriter.a(parcel, 5, this.fromCrossClientAuth);
        SafeParcelWriter.a(parcel, start);
    }
}

