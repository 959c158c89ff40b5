package com.google.android.ads.gms.signin;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.signin.internal.zac;

/**
 * The sign-in client: A() connects it, a(callbacks) asks for the signed-in account, whose answer
 * the callbacks hear; a() disconnects.
 */
public interface zad extends Api.Client {
    void A();

    void a(zac callbacks);
}
