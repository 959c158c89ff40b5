package com.torletro.clrtc;

import android.os.Handler;
import android.util.Log;

/**
 * C is the success result type and E is the error type.
 */
public abstract class CallbackDispatcher<C, E> {
    private static final String TAG = "c";

    // When a handler is given, the callback is posted to its queue instead of being run on the
    // calling thread, so the caller does NOT wait for completion.
    protected final Handler handler;

    public CallbackDispatcher() {
        this(null);
    }

    public CallbackDispatcher(Handler h) {
        handler = h;
    }

    public abstract void onSuccess(final C result);

    public abstract void onError(final E error);

    /**
     * Reports a failure that has no error object, so onError receives null.
     */
    public final void reportNull() {
        dispatchError(null);
    }

    public final void dispatchError(final E error) {
        // Exceptions from a direct onError call or from post are logged here, not thrown to the
        // caller. A posted onError runs outside this try.
        try {
            if (handler == null) {
                onError(error);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onError(error);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "invoke onError failed", e);
        }
    }
}
