/*
 * A Handler that sends failures thrown during message dispatch to an UncaughtExceptionHandler
 * instead of letting them escape directly. The shared default rethrows them through
 * Exceptions.propagate, so they still surface on the looper's thread.
 */
package com.pf.common.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pf.common.utility.Exceptions;

/**
 * Safe Handler.
 * Exceptions will be thrown automatically.
 */
public class SafeHandler extends Handler {
    private static final Thread.UncaughtExceptionHandler defaultExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            throw Exceptions.propagate(e);
        }
    };

    private Thread.UncaughtExceptionHandler exceptionHandler = defaultExceptionHandler;

    /**
     * Binds to the calling thread's looper, as Handler's constructor with no arguments does.
     */
    public SafeHandler() {

    }

    /**
     * Constructor associates this handler with the queue for the specified looper.
     */
    public SafeHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Throwable e) {
            // The looper's thread is reported as the failing thread.
            exceptionHandler.uncaughtException(getLooper().getThread(), e);
        }
    }
}
