/*
 * Declares a generic callback whose single method a takes a zzr<T>.
 */
package com.google.android.ads.gms.internal.ads;

public interface zzw<T> {
    void a(zzr<T> result);
}
