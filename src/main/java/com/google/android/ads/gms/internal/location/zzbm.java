/*
 * Final class that declares no fields, methods or constructors here.
 */
package com.google.android.ads.gms.internal.location;

public final class zzbm {
}
