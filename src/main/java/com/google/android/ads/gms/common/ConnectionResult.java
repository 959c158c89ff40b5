/*
 * Carries the outcome of connecting to a service as an immutable parcelable value: a code, an
 * optional resolution intent and an optional message. writeToParcel stores the three under field
 * ids 1, 2 and 3, and CREATOR reads them back by those ids into the three-argument constructor.
 * The one- and two-argument constructors pass null for the values they lack.
 */
package com.google.android.ads.gms.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The outcome of connecting to a service: code 0 is success; another code may come with an intent
 * that resolves it and a message.
 */
public final class ConnectionResult extends AbstractSafeParcelable {
    /**
     * The shared success value: its code is 0, so b() is true, and d() and e() give null.
     */
    public static final ConnectionResult a = new ConnectionResult(0);

    public static final Parcelable.Creator<ConnectionResult> CREATOR = new Parcelable.Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel parcel) {
            // These defaults stay for any field the parcel lacks. A parcel holding only field 1
            // with 7 gives ConnectionResult(7, null, null). A parcel with no field 1 keeps code 0
            // and so reads as success.
            int code = 0;
            PendingIntent resolution = null;
            String message = null;
            int end = SafeParcelReader.b(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.a(parcel);
                // Picks the target by the field id in each header. The case ids must stay in step
                // with the ids writeToParcel uses, or a value lands in the wrong field or falls to
                // the default branch.
                switch (SafeParcelReader.a(header)) {
                    case 1:
                        code = SafeParcelReader.e(parcel, header);
                        break;
                    case 2:
                        resolution = SafeParcelReader.a(parcel, header, PendingIntent.CREATOR);
                        break;
                    case 3:
                        message = SafeParcelReader.l(parcel, header);
                        break;
                    default:
                        SafeParcelReader.b(parcel, header);
                }
            }
            SafeParcelReader.B(parcel, end);
            return new ConnectionResult(code, resolution, message);
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };

    private final int code;
    private final PendingIntent resolution;
    private final String message;

    public ConnectionResult(int code) {
        this(code, null, null);
    }

    public ConnectionResult(int code, PendingIntent resolution) {
        this(code, resolution, null);
    }

    public ConnectionResult(int code, PendingIntent resolution, String message) {
        this.code = code;
        this.resolution = resolution;
        this.message = message;
    }

    /** Whether the connection succeeded. */
    public final boolean b() {
        // Any nonzero code counts as failure, whether or not a resolution or message came with it.
        return code == 0;
    }

    public final int c() {
        return code;
    }

    public final PendingIntent d() {
        return resolution;
    }

    public final String e() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The three fields are written between the two calls that use start. Their order here does
        // not bind the reader, since CREATOR matches each field by its id.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, code);
        SafeParcelWriter.a(parcel, 2, resolution, flags, false);
        SafeParcelWriter.a(parcel, 3, message, false);
        SafeParcelWriter.a(parcel, start);
    }

    @Override
    public String toString() {
        return "ConnectionResult{code=" + code + ", resolution=" + resolution + ", message=" + message + "}";
    }
}
