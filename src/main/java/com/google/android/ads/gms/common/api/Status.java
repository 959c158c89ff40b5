package com.google.android.ads.gms.common.api;

import android.app.PendingIntent;

/**
 * The status of a call of an API: its code (0 success), a message, and an intent that resolves a
 * failure.
 */
public final class Status implements Result {
    private final int code;
    private final String message;
    private final PendingIntent resolution;

    public Status(int code) {
        this(code, null, null);
    }

    public Status(int code, String message) {
        this(code, message, null);
    }

    public Status(int code, String message, PendingIntent resolution) {
        this.code = code;
        this.message = message;
        this.resolution = resolution;
    }

    @Override
    public Status a() {
        return this;
    }

    /** True for a call that succeeded (code 0). */
    public boolean d() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + ", resolution=" + resolution + "}";
    }
}
