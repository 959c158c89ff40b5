package com.google.android.ads.gms.common.internal.safeparcel;

import android.os.Parcelable;

/**
 * Every SafeParcelable is also a plain Parcelable and must still supply writeToParcel and a
 * CREATOR.
 */
public interface SafeParcelable extends Parcelable {

    @interface Class {
    }

    /** A field of the parcel; id is its field id (0 where the writer alone numbers it). */
    @interface Field {
        int id() default 0;
    }

    @interface VersionField {
    }

    @interface Indicator {
    }

    @interface Constructor {
    }

    @interface Param {
        int id() default 0;
    }

    @interface Reserved {
    }

    /**
     * Shared string constant that every implementer sees through this interface.
     */
    String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
