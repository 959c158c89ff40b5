package com.google.android.ads.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.ads.gms.common.api.internal.BaseImplementation;
import com.google.android.ads.gms.common.api.internal.zai;

/**
 * One API of the services package as an app uses it, with its options: b() its key, d() the
 * looper its callbacks are told on, a(call) runs one of its calls. The calls go to the API's
 * service, which is not rebuilt here: each fails with status 17 (the API is not connected).
 */
public class GoogleApi<O extends Api.ApiOptions> {
    private final Context context;
    private final zai<O> key;
    private final Looper looper;

    public GoogleApi(Context context, Api<O> api, O options, Looper looper) {
        this.context = context;
        this.key = new zai<>(api, options);
        this.looper = looper;
    }

    public final zai<O> b() {
        return key;
    }

    public final Looper d() {
        return looper;
    }

    public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T call) {
        call.c(new Status(17));
        return call;
    }
}
