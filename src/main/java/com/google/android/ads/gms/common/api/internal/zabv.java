/*
 * Holder with public final fields that pairs a zab task with an int and a GoogleApi.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.GoogleApi;

public final class zabv {
    public final zab a;
    public final int b;
    public final GoogleApi<?> c;

    public zabv(zab task, int clientId, GoogleApi<?> api) {
        this.a = task;
        this.b = clientId;
        this.c = api;
    }
}
