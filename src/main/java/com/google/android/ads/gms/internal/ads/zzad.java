/*
 * An empty final subclass of zzae that adds no fields or methods of its own.
 */
package com.google.android.ads.gms.internal.ads;

public final class zzad extends zzae {
}
