/*
 * An empty class marked @KeepForSdk; it declares no fields or methods.
 */
package com.google.android.ads.gms.common.logging;

import com.google.android.ads.gms.common.annotation.KeepForSdk;

@KeepForSdk
public class Logger {
}
