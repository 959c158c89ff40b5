/*
 * Generic over an IInterface type; a() declares DeadObjectException.
 */
package com.google.android.ads.gms.internal.location;

import android.os.DeadObjectException;
import android.os.IInterface;

public interface zzbj<T extends IInterface> {
    T a() throws DeadObjectException;

    void b();
}
