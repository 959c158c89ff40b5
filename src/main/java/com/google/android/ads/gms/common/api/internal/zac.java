package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.Feature;

/**
 * A call that names the features it needs of the connected client: b(connection) the features,
 * c(connection) whether it may run without them.
 */
public abstract class zac extends zab {
    public zac(int type) {
        super(type);
    }

    public abstract Feature[] b(GoogleApiManager.zaa<?> connection);

    public abstract boolean c(GoogleApiManager.zaa<?> connection);
}
