/*
 * Carries a sign-in button's size, color scheme and requested scopes through a parcel.
 * writeToParcel frames the version and these three values as fields 1 to 4 inside one object
 * header.
 */
package com.google.android.ads.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The look of a sign-in button and the scopes it asks for; read by zao.
 */
public final class SignInButtonConfig extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInButtonConfig> CREATOR = new zao();

    private final int versionCode;
    private final int buttonSize;
    private final int colorScheme;
    private final Scope[] scopes;

    public SignInButtonConfig(int versionCode, int buttonSize, int colorScheme, Scope[] scopes) {
        this.versionCode = versionCode;
        this.buttonSize = buttonSize;
        this.colorScheme = colorScheme;
        this.scopes = scopes;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        SafeParcelWriter.a(parcel, 2, this.buttonSize);
        SafeParcelWriter.a(parcel, 3, this.colorScheme);
        // Scopes go out as a typed array with the caller's flags; a null array writes no field 4,
        // since writeNull is false.
        SafeParcelWriter.a(parcel, 4, this.scopes, flags, false);
        SafeParcelWriter.a(parcel, start);
    }
}

