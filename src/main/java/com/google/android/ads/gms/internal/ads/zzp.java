package com.google.android.ads.gms.internal.ads;

import java.util.Map;

/**
 * The network answer to an HTTP request of the ads engine (a failed request's zzae may carry it):
 * status, body, headers, whether the body was unchanged and when it was had.
 */
public final class zzp {
    public final int a;
    public final byte[] b;
    public final Map<String, String> c;
    public final boolean d;
    public final long e;

    public zzp(int statusCode, byte[] data, Map<String, String> headers, boolean notModified, long networkTimeMs) {
        this.a = statusCode;
        this.b = data;
        this.c = headers;
        this.d = notModified;
        this.e = networkTimeMs;
    }
}
