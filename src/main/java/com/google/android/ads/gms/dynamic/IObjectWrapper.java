package com.google.android.ads.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * A binder that carries one object from the side that made it to the side that reads it back
 * (ObjectWrapper). The interface has no calls of its own.
 */
public interface IObjectWrapper extends IInterface {

    abstract class Stub extends Binder implements IObjectWrapper {
        static final String DESCRIPTOR = "com.google.android.ads.gms.dynamic.IObjectWrapper";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** A null binder gives null; an object of this process is used as it is, else a proxy. */
        public static IObjectWrapper a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IObjectWrapper ? (IObjectWrapper) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class Proxy implements IObjectWrapper {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
