/*
 * Wraps a GoogleApi as a zaag: method submissions and the looper come from the wrapped API, and
 * zacm registration calls are ignored. The message passed to the superclass covers the other
 * methods.
 */
package com.google.android.ads.gms.common.api.internal;

import android.os.Looper;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApi;
import com.google.android.ads.gms.common.api.Result;

public final class zabp<O extends Api.ApiOptions> extends zaag {
    private final GoogleApi<O> a;

    public zabp(GoogleApi<O> api) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.a = api;
    }

    @Override
    public final <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T methodImpl) {
        return this.a.a(methodImpl);
    }

    @Override
    public final Looper a() {
        return this.a.d();
    }

    /**
     * Registering and unregistering zacm callbacks do nothing in this class.
     */
    @Override
    public final void a(zacm callback) {
    }

    @Override
    public final void b(zacm callback) {
    }
}
