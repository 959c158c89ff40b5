package com.pf.common.utility;

import android.net.Uri;

/**
 * Builds a uri from a base and query parameters; values are written as text.
 */
public class UriBuilder {

    private final Uri.Builder builder;

    /**
     * The base may end with "?" or already hold query parameters.
     */
    public UriBuilder(String base) {
        builder = Uri.parse(base).buildUpon();
    }

    public UriBuilder put(String key, Object value) {
        builder.appendQueryParameter(key, String.valueOf(value));
        return this;
    }

    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString() {
        return build().toString();
    }
}
