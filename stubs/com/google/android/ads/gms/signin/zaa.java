// Stand-in for the sign-in service's client (sign-in is not rebuilt here): the builder a makes a
// client that reaches no sign-in service, so it never connects; connecting tells its failure
// listener SERVICE_MISSING (1) on its looper, and no account is ever answered.
package com.google.android.ads.gms.signin;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApiClient;
import com.google.android.ads.gms.common.internal.BaseGmsClient;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.signin.internal.zac;

/**
 * The builder's client ignores the context, settings and options it is given. Both A() and the
 * progress-callback a(...) post the same failure result, while b() gives false and h() gives null.
 */
public final class zaa {
    public static final Api.AbstractClientBuilder<zad, SignInOptions> a =
            new Api.AbstractClientBuilder<zad, SignInOptions>() {
                @Override
                public zad a(Context context, Looper looper, ClientSettings clientSettings, SignInOptions options,
                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    return new NoSignInClient(new Handler(looper), connectionFailedListener);
                }
            };

    private zaa() {
    }

    private static final class NoSignInClient implements zad {
        private static final ConnectionResult SERVICE_MISSING = new ConnectionResult(1);
        private final Handler handler;
        private final GoogleApiClient.OnConnectionFailedListener failedListener;

        NoSignInClient(Handler handler, GoogleApiClient.OnConnectionFailedListener failedListener) {
            this.handler = handler;
            this.failedListener = failedListener;
        }

        @Override
        public void A() {
            handler.post(() -> failedListener.a(SERVICE_MISSING));
        }

        @Override
        public void a(zac callbacks) {
        }

        @Override
        public void a() {
        }

        @Override
        public boolean b() {
            return false;
        }

        @Override
        public void a(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(() -> callbacks.a(SERVICE_MISSING));
        }

        @Override
        public IBinder h() {
            return null;
        }
    }
}
