package com.google.android.ads.gms.common.internal.safeparcel;

import android.os.Parcelable;

/**
 * Every SafeParcelable is also a plain Parcelable and must still supply writeToParcel and a
 * CREATOR.
 */
public interface SafeParcelable extends Parcelable {

    @interface Class {
    }

    @interface Field {
        int id();
    }

    @interface VersionField {
    }

    @interface Indicator {
    }

    @interface Constructor {
    }

    @interface Param {
        int id();
    }

    @interface Reserved {
    }

    /**
     * Shared string constant that every implementer sees through this interface.
     */
    String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
