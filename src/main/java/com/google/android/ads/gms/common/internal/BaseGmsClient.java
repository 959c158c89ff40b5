/*
 * connect checks the installed version, puts a new Connection in place and binds to it. The
 * binding's callbacks are posted to the looper, where connected turns a matching binder into the
 * service and suspended drops it. Each outcome goes to progress first, then to the connection
 * callbacks or the failure listener. connection and service change only under lock, and callbacks
 * from any Connection but the current one are dropped.
 */
package com.google.android.ads.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.ads.gms.common.ConnectionResult;
import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.GoogleApiClient;

/**
 * A client of one service of the services package. connect() binds to the service's start action
 * in that package; the bound binder, checked against the service's descriptor, becomes the service
 * interface. The callbacks hear the outcome on the client's looper: connected, suspended when the
 * service goes away, or failed with a ConnectionResult (1 the package or service is missing, 2 the
 * package is older than the client needs, 10 the service answers to another descriptor).
 */
public abstract class BaseGmsClient<T extends IInterface> implements Api.Client {
    /**
     * Both the version check and the start intent aim at this package, so a service with the same
     * action in another package is never bound.
     */
    static final String SERVICES_PACKAGE = "com.google.android.ads.gms";
    static final int SERVICE_MISSING = 1;
    static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    static final int DEVELOPER_ERROR = 10;

    private final Context context;
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
    /**
     * Guards connection and service together, so a reader never pairs a service with a connection
     * that has already been replaced.
     */
    private final Object lock = new Object();
    private Connection connection;
    private T service;
    /**
     * Set by a(callbacks) and read when each outcome is reported; while it is null, outcomes go
     * only to the other listeners.
     */
    private ConnectionProgressReportCallbacks progress;

    /** Hears how binding to the service went: ConnectionResult.a when bound, else the failure. */
    public interface ConnectionProgressReportCallbacks {
        void a(ConnectionResult result);
    }

    /** Hears that the user was signed out of the client. */
    public interface SignOutCallbacks {
        void a();
    }

    protected BaseGmsClient(Context context, Looper looper,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.handler = new Handler(looper);
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    protected abstract T createServiceInterface(IBinder binder);

    protected abstract String getStartServiceAction();

    protected abstract String getServiceDescriptor();

    /** The lowest version of the services package that the client works with. */
    public int getMinApkVersion() {
        // With 0, any installed version passes the check in connect, because installedVersion
        // gives -1 only when the package is missing.
        return 0;
    }

    /** Extras that the start intent carries to the service. */
    protected Bundle getGetServiceRequestExtraArgs() {
        return new Bundle();
    }

    public final void connect() {
        // Example: with no package installed this is -1 and the call fails with 1; with version 5
        // installed and a minimum of 7, it fails with 2.
        int installed = installedVersion();
        if (installed < 0) {
            fail(SERVICE_MISSING);
            return;
        }
        if (installed < getMinApkVersion()) {
            fail(SERVICE_VERSION_UPDATE_REQUIRED);
            return;
        }
        Connection newConnection = new Connection();
        Connection old;
        // Swapping under the lock and clearing service makes isConnected false until the new
        // binding connects, and makes the old binding's late callbacks stale.
        synchronized (lock) {
            old = connection;
            connection = newConnection;
            service = null;
        }
        if (old != null) {
            // The old binding is unbound outside the lock, once it can no longer be matched.
            context.unbindService(old);
        }
        Intent intent = new Intent(getStartServiceAction()).setPackage(SERVICES_PACKAGE)
                .putExtras(getGetServiceRequestExtraArgs());
        // When the bind is refused, disconnect takes back the new Connection before the failure is
        // posted.
        if (!context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE)) {
            disconnect();
            fail(SERVICE_MISSING);
        }
    }

    public final void disconnect() {
        Connection old;
        synchronized (lock) {
            old = connection;
            connection = null;
            service = null;
        }
        if (old != null) {
            context.unbindService(old);
        }
    }

    @Override
    public final void a(ConnectionProgressReportCallbacks callbacks) {
        progress = callbacks;
        // progress is set before connecting, so every outcome this attempt posts reaches it.
        connect();
    }

    @Override
    public final void a() {
        disconnect();
    }

    @Override
    public final boolean b() {
        return isConnected();
    }

    @Override
    public final IBinder h() {
        synchronized (lock) {
            return service == null ? null : service.asBinder();
        }
    }

    public final boolean isConnected() {
        synchronized (lock) {
            return service != null;
        }
    }

    public final void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for the connected callback.");
        }
    }

    /** The service interface; DeadObjectException when its process has gone. */
    public final T getService() throws DeadObjectException {
        T current;
        synchronized (lock) {
            checkConnected();
            current = service;
        }
        // A binder whose process has died is turned into DeadObjectException instead of being
        // handed out.
        if (!current.asBinder().isBinderAlive()) {
            throw new DeadObjectException();
        }
        return current;
    }

    private int installedVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    private void fail(int code) {
        ConnectionResult result = new ConnectionResult(code);
        // Posting makes failures reach progress and the failure listener on the looper after
        // connect has returned, as the other outcomes do.
        handler.post(() -> {
            report(result);
            connectionFailedListener.a(result);
        });
    }

    private final class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both binding callbacks go through the handler, tagged with this Connection, so every
            // state change and callback runs on the looper.
            handler.post(() -> connected(this, binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.post(() -> suspended(this));
        }
    }

    private void connected(Connection from, IBinder binder) {
        boolean matches;
        synchronized (lock) {
            // A binding replaced by a newer connect or cleared by disconnect is ignored here.
            if (connection != from) {
                return;
            }
            // The binder must be non-null and name exactly the service's descriptor; a
            // RemoteException while asking counts as no match.
            matches = binder != null && getServiceDescriptor().equals(descriptorOf(binder));
            if (matches) {
                service = createServiceInterface(binder);
            }
        }
        if (matches) {
            report(ConnectionResult.a);
            connectionCallbacks.a((Bundle) null);
        } else {
            disconnect();
            // Example: a null binder fails with 1, and a binder naming another descriptor fails
            // with 10; disconnect has already dropped the binding.
            ConnectionResult result = new ConnectionResult(binder == null ? SERVICE_MISSING : DEVELOPER_ERROR);
            report(result);
            connectionFailedListener.a(result);
        }
    }

    private void report(ConnectionResult result) {
        if (progress != null) {
            progress.a(result);
        }
    }

    private static String descriptorOf(IBinder binder) {
        try {
            return binder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            return null;
        }
    }

    private void suspended(Connection from) {
        synchronized (lock) {
            // Only the current, connected binding suspends, so a(1) fires once per connection;
            // connection stays set, so a later onServiceConnected for it can connect again.
            if (connection != from || service == null) {
                return;
            }
            service = null;
        }
        connectionCallbacks.a(1);
    }
}
