/*
 * A base callback whose success and cleanup steps do nothing and whose failure step logs the
 * error. toFutureCallback wraps it so that cleanup runs after either outcome.
 */
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

public class DefaultFutureCallback<V> implements CleanupFutureCallback<V> {

    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e("DefaultFutureCallback", "onFailure", t);
    }

    @Override
    public void cleanup() {
    }

    public final FutureCallback<V> toFutureCallback() {
        return FutureUtils.wrapCleanup(this);
    }
}
