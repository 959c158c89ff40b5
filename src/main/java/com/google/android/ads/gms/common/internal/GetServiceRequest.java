/*
 * Carries, as a safe parcel, what a client sends to get a service's binder: ids and versions, the
 * calling package, the account accessor, scopes, extras, the account, two feature lists and a
 * telemetry flag. writeToParcel writes each value under a fixed field id, and the constructor
 * stores what it is given without checking it.
 */
package com.google.android.ads.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.Feature;
import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A request to get a service's binder; read by zzd.
 */
public final class GetServiceRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<GetServiceRequest> CREATOR = new zzd();

    private final int versionCode;
    private final int serviceId;
    private final int clientVersion;
    private final String callingPackage;
    private final IBinder accountAccessorBinder;
    private final Scope[] scopes;
    private final Bundle extras;
    private final Account account;
    private final Feature[] defaultFeatures;
    private final Feature[] apiFeatures;
    private final boolean requestingTelemetryConfiguration;

    public GetServiceRequest(int versionCode, int serviceId, int clientVersion,
            String callingPackage, IBinder accountAccessorBinder, Scope[] scopes, Bundle extras,
            Account account, Feature[] defaultFeatures, Feature[] apiFeatures,
            boolean requestingTelemetryConfiguration) {
        this.versionCode = versionCode;
        this.serviceId = serviceId;
        this.clientVersion = clientVersion;
        this.callingPackage = callingPackage;
        this.accountAccessorBinder = accountAccessorBinder;
        this.scopes = scopes;
        this.extras = extras;
        this.account = account;
        this.defaultFeatures = defaultFeatures;
        this.apiFeatures = apiFeatures;
        this.requestingTelemetryConfiguration = requestingTelemetryConfiguration;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // start marks where this object's header went, and the closing call takes it back to end
        // the object after field 12.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        SafeParcelWriter.a(parcel, 2, this.serviceId);
        SafeParcelWriter.a(parcel, 3, this.clientVersion);
        SafeParcelWriter.a(parcel, 4, this.callingPackage, false);
        SafeParcelWriter.a(parcel, 5, this.accountAccessorBinder, false);
        SafeParcelWriter.a(parcel, 6, this.scopes, flags, false);
        // Field ids run from 1 to 8 and then from 10 to 12; id 9 is never written, so each later
        // field keeps its own id.
        SafeParcelWriter.a(parcel, 7, this.extras, false);
        SafeParcelWriter.a(parcel, 8, this.account, flags, false);
        SafeParcelWriter.a(parcel, 10, this.defaultFeatures, flags, false);
        SafeParcelWriter.a(parcel, 11, this.apiFeatures, flags, false);
        // The boolean uses the same call name as the ints above, and Java picks the boolean
        // overload from the argument's type.
        SafeParcelWriter.a(parcel, 12, this.requestingTelemetryConfiguration);
        SafeParcelWriter.a(parcel, start);
    }
}

