package com.google.android.ads.gms.common.api;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.ads.gms.common.internal.BaseGmsClient;
import com.google.android.ads.gms.common.internal.ClientSettings;
import com.google.android.ads.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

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

    /** The key the API's client is found under. */
    public final AnyClientKey<?> c() {
        return clientKey;
    }

    /** The API's name. */
    public final String d() {
        return name;
    }

    /** The options an API's client is made with. */
    public interface ApiOptions {
        /** An API whose client takes no options. */
        interface NoOptions extends ApiOptions {
        }
    }

    /** Any client of an API: what an API's calls are run on. */
    public interface AnyClient {
    }

    /** The key any client of an API is found under. */
    public static class AnyClientKey<C extends AnyClient> {
    }

    /** The client of an API, connected to its service. */
    public interface Client extends AnyClient {
        /** Disconnects from the service. */
        void a();

        /** True while connected. */
        boolean b();

        /** True when the client needs the user signed in before it connects. */
        default boolean e() {
            return false;
        }

        /** Connects; the callbacks hear how binding to the service went. */
        void a(BaseGmsClient.ConnectionProgressReportCallbacks callbacks);

        /** Writes the client's state for a dump. */
        default void a(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
        }

        /** The connected service's binder, or null. */
        IBinder h();

        /** Hands the service the signed-in account's accessor and the scopes granted. */
        default void a(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }
    }

    /** The key a client of an API is found under. */
    public static final class ClientKey<C extends Client> extends AnyClientKey<C> {
    }

    /** Makes an API's client. */
    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public abstract T a(Context context, Looper looper, ClientSettings clientSettings, O apiOptions,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener);
    }
}
