/*
 * Carries, as a safe parcel, a version code, the account to resolve, a session id and a signed-in
 * account, under field ids 1 to 4.
 */
package com.google.android.ads.gms.common.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A request to resolve the account to sign in with; read by zam.
 */
public final class ResolveAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR = new zam();

    private final int versionCode;
    private final Account account;
    /**
     * A plain int, unlike ClientSettings' Integer session id, so it cannot be absent here.
     */
    private final int sessionId;
    private final GoogleSignInAccount signInAccount;

    public ResolveAccountRequest(int versionCode, Account account, int sessionId,
            GoogleSignInAccount signInAccount) {
        this.versionCode = versionCode;
        this.account = account;
        this.sessionId = sessionId;
        this.signInAccount = signInAccount;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // start goes to the closing call, which ends the object after field 4.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        // Both accounts are parceled with the write flags passed in.
        SafeParcelWriter.a(parcel, 2, this.account, flags, false);
        SafeParcelWriter.a(parcel, 3, this.sessionId);
        SafeParcelWriter.a(parcel, 4, this.signInAccount, flags, false);
        SafeParcelWriter.a(parcel, start);
    }
}

