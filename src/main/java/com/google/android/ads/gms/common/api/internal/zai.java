package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.Api;

import java.util.Arrays;

/**
 * The key of one API with its options: two GoogleApis of the same API and options share a key,
 * and so a connection.
 */
public final class zai<O extends Api.ApiOptions> {
    private final Api<O> a;
    private final O b;

    public zai(Api<O> api, O options) {
        this.a = api;
        this.b = options;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof zai)) {
            return false;
        }
        zai<?> key = (zai<?>) other;
        return a == key.a && (b == null ? key.b == null : b.equals(key.b));
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{a, b});
    }
}
