package com.google.android.ads.gms.internal.ads;

/**
 * A message type of the ads engine. The code here only names it, as the type of a zzbrh.
 */
public final class zzbnq {
}
