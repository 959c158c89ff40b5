package com.google.android.ads.gms.ads.identifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising ID from the services package's advertising ID service. It binds to the
 * service, asks it once and unbinds, so it must not run on the main thread (the binding is
 * reported there).
 */
public final class AdvertisingIdClient {
    static final String SERVICE_ACTION = "com.google.android.ads.gms.ads.identifier.service.START";
    static final String SERVICES_PACKAGE = "com.google.android.ads.gms";
    static final String DESCRIPTOR = "com.google.android.ads.gms.ads.identifier.internal.IAdvertisingIdService";
    /** The service's call that answers the ID as a string. */
    static final int GET_ID = 1;
    private static final long BIND_TIMEOUT_SECONDS = 10;

    private AdvertisingIdClient() {
    }

    /**
     * @throws IOException when the service is not there or its call fails
     * @throws TimeoutException when the service does not connect in time
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, InterruptedException, TimeoutException {
        Connection connection = new Connection();
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICES_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            context.unbindService(connection);
            throw new IOException("The advertising ID service is not available");
        }
        try {
            Connection.Bound bound = connection.binders.poll(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (bound == null) {
                throw new TimeoutException("The advertising ID service did not connect");
            }
            if (bound.binder == null) {
                throw new IOException("The advertising ID service gave no binder");
            }
            return new Info(readId(bound.binder));
        } finally {
            context.unbindService(connection);
        }
    }

    private static String readId(IBinder service) throws IOException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            service.transact(GET_ID, data, reply, 0);
            reply.readException();
            return reply.readString();
        } catch (RemoteException | RuntimeException e) {
            throw new IOException("The advertising ID service call failed", e);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** Hands the service's binder from the main thread to the waiting caller. */
    private static final class Connection implements ServiceConnection {
        final BlockingQueue<Bound> binders = new LinkedBlockingQueue<>();

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binders.offer(new Bound(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        static final class Bound {
            final IBinder binder;

            Bound(IBinder binder) {
                this.binder = binder;
            }
        }
    }
}
