/*
 * A class that cannot be instantiated, since its constructor is private. Its only member is an
 * empty nested PooledExecutorFactory interface.
 */
package com.google.android.ads.gms.common.providers;

import com.google.android.ads.gms.common.annotation.KeepForSdk;

@KeepForSdk
public class PooledExecutorsProvider {

    private PooledExecutorsProvider() {
    }

    public interface PooledExecutorFactory {
    }
}
