package com.google.android.ads.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.ads.gms.common.internal.ClientSettings;

/**
 * An API of the services package: its name, the builder of its client and the key the client is
 * found under.
 */
public final class Api<O extends Api.ApiOptions> {
    private final String name;
    private final AbstractClientBuilder<?, O> clientBuilder;
    private final ClientKey<?> clientKey;

    public <C extends Client> Api(String name, AbstractClientBuilder<C, O> clientBuilder, ClientKey<C> clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    /** The options an API's client is made with. */
    public interface ApiOptions {
        /** An API whose client takes no options. */
        interface NoOptions extends ApiOptions {
        }
    }

    /** The client of an API, connected to its service. */
    public interface Client {
    }

    /** The key a client of an API is found under. */
    public static final class ClientKey<C extends Client> {
    }

    /** Makes an API's client. */
    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public abstract T a(Context context, Looper looper, ClientSettings clientSettings, O apiOptions,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener);
    }
}
