/*
 * Coordinates a sign-in client for one ClientSettings. a(zach) builds a new zad through the client
 * builder, passing this object as both connection callbacks and failure listener. It then calls
 * A() when the settings carry scopes, or posts an ab task to the handler otherwise. Responses that
 * arrive through a(zaj) are posted to the handler as ac tasks, and b(zaj) can be reached through
 * the static access$2900. The zach callbacks receive either the account accessor with scopes or a
 * ConnectionResult, and the client's a() is called once a response has been handled.
 */
package com.google.android.ads.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.api.Scope;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.common.internal.Preconditions;
import com.google.android.ads.gms.common.internal.ResolveAccountResponse;
import com.google.android.ads.gms.signin.SignInOptions;
import com.google.android.ads.gms.signin.zad;

import java.util.Set;

public final class zace extends com.google.android.ads.gms.signin.internal.zac
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Default builder used by the three-argument constructor.
     */
    private static Api.AbstractClientBuilder<? extends zad, SignInOptions> a = com.google.android.ads.gms.signin.zaa.a;

    private final Context b;
    private final Handler c;
    private final Api.AbstractClientBuilder<? extends zad, SignInOptions> d;
    private ClientSettings f;
    private zad g;
    zach h;
    private Set<Scope> e;

    public zace(Context context, Handler handler, ClientSettings settings) {
        this(context, handler, settings, a);
    }

    public zace(Context context, Handler handler, ClientSettings settings, Api.AbstractClientBuilder<? extends zad, SignInOptions> clientBuilder) {
        this.b = context;
        this.c = handler;
        // Null settings fail here. e keeps the settings' c() value, which may be null or empty,
        // and in that case a(zach) takes the posting path.
        this.f = Preconditions.a(settings, "ClientSettings must not be null");
        this.e = settings.c();
        this.d = clientBuilder;
    }

    public final void a(zach callbacks) {
        // Any earlier client has a() called before the field is overwritten.
        if (this.g != null) {
            this.g.a();
        }

        // The identity hash of this coordinator is stored in the settings before the client is
        // built from them.
        this.f.a(Integer.valueOf(System.identityHashCode(this)));
        Api.AbstractClientBuilder<? extends zad, SignInOptions> clientBuilder =
                this.d;
        Context context = this.b;
        Looper looper = this.c.getLooper();
        ClientSettings settings = this.f;
        this.g = clientBuilder.a(context, looper, settings, settings.h(), this, this);
        this.h = callbacks;
        // With null or empty scopes, A() is skipped and an ab task is posted to the handler
        // instead.
        if (this.e != null && !this.e.isEmpty()) {
            this.g.A();
        } else {
            this.c.post(new ab(this));
        }
    }

    public final zad a() {
        return this.g;
    }

    public final void b() {
        if (this.g != null) {
            this.g.a();
        }
    }

    @Override
    public final void a(Bundle bundle) {
        this.g.a(this);
    }

    @Override
    public final void a(int arg) {
        this.g.a();
    }

    @Override
    public final void a(ConnectionResult result) {
        this.h.b(result);
    }

    @Override
    public final void a(com.google.android.ads.gms.signin.internal.zaj signInResponse) {
        // The response is not handled on the calling thread; an ac task on the handler takes it.
        this.c.post(new ac(this, signInResponse));
    }

    private final void b(com.google.android.ads.gms.signin.internal.zaj signInResponse) {
        ConnectionResult result = signInResponse.a();
        // Both the sign-in result and the resolve-account result must pass; only then does h
        // receive the accessor and scope set e.
        if (result.b()) {
            ResolveAccountResponse resolveResponse
                    = signInResponse.b();
            result = resolveResponse.b();
            if (result.b()) {
                this.h.a(resolveResponse.a(), this.e);
            } else {
                String resultMessage = String.valueOf(result);
                // A successful sign-in with a failed account resolution is logged through Log.wtf
                // with a new exception for its stack trace, then reported to h as a failure.
                Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: " + resultMessage, new Exception());
                this.h.b(result);
                this.g.a();
                return;
            }
        } else {
            this.h.b(result);
        }

        // The success path and the sign-in failure path both end here, while the resolve-failure
        // branch calls a() itself before returning.
        this.g.a();
    }

    static void access$2900(zace coordinator, com.google.android.ads.gms.signin.internal.zaj signInResponse) {
        coordinator.b(signInResponse);
    }
}
