/*
 * Immutable pair of register and unregister listener methods; zaf builds one when it records a
 * registration in a connection's map.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.Api;

public final class zabw {
    public final RegisterListenerMethod<Api.AnyClient, ?> a;
    public final UnregisterListenerMethod<Api.AnyClient, ?> b;

    public zabw(RegisterListenerMethod<Api.AnyClient, ?> register, UnregisterListenerMethod<Api.AnyClient, ?> unregister) {
        this.a = register;
        this.b = unregister;
    }
}
