/*
 * Carries, as a safe parcel, a request to act for an account: a version code, the account
 * accessor's binder, the scopes, two Integer policies and the account. writeToParcel writes each
 * under its own field id, from 1 to 6.
 */
package com.google.android.ads.gms.common.internal;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A request to act for an account with the given scopes; read by zaa.
 */
public final class AuthAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthAccountRequest> CREATOR = new zaa();

    private final int versionCode;
    private final IBinder accountAccessorBinder;
    private final Scope[] scopes;
    private final Integer firstPolicy;
    private final Integer secondPolicy;
    private final Account account;

    public AuthAccountRequest(int versionCode, IBinder accountAccessorBinder, Scope[] scopes,
            Integer firstPolicy, Integer secondPolicy, Account account) {
        this.versionCode = versionCode;
        this.accountAccessorBinder = accountAccessorBinder;
        this.scopes = scopes;
        this.firstPolicy = firstPolicy;
        this.secondPolicy = secondPolicy;
        this.account = account;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The returned start marks where this object's header went, and the closing call at the
        // end takes it back to end the object after field 6.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        // The binder, scopes, policies and account are references the constructor stores as given,
        // with no null check, so any of them may reach the parcel as null.
        SafeParcelWriter.a(parcel, 2, this.accountAccessorBinder, false);
        SafeParcelWriter.a(parcel, 3, this.scopes, flags, false);
        SafeParcelWriter.a(parcel, 4, this.firstPolicy, false);
        SafeParcelWriter.a(parcel, 5, this.secondPolicy, false);
        SafeParcelWriter.a(parcel, 6, this.account, flags, false);
        SafeParcelWriter.a(parcel, start);
    }
}

