/*
 * Callback with one no-argument method, called by zabq on a matching broadcast.
 */
package com.google.android.ads.gms.common.api.internal;

public abstract class zabr {
    public abstract void a();
}
