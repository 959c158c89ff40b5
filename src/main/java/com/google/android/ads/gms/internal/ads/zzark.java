package com.google.android.ads.gms.internal.ads;

import java.lang.annotation.Documented;

/**
 * Marks a class of the ads client.
 */
@Documented
public @interface zzark {
}
