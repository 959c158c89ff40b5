package com.google.android.ads.gms.dynamic;

import android.os.IBinder;

/**
 * Wraps an object of this process as an IObjectWrapper binder, and unwraps it again.
 */
public final class ObjectWrapper<T> extends IObjectWrapper.Stub {
    private final T wrapped;

    private ObjectWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    public static <T> IObjectWrapper a(T object) {
        return new ObjectWrapper<>(object);
    }

    /**
     * The object that a wrapper of this process carries. A wrapper from another process carries
     * nothing that can be read here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T a(IObjectWrapper wrapper) {
        IBinder binder = wrapper.asBinder();
        if (binder instanceof ObjectWrapper) {
            return ((ObjectWrapper<T>) binder).wrapped;
        }
        throw new IllegalArgumentException("The wrapper does not come from this process");
    }
}
