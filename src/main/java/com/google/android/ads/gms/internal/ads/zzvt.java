/*
 * Declares a single no-argument callback e, which zzvu invokes.
 */
package com.google.android.ads.gms.internal.ads;

public interface zzvt {
    void e();
}
