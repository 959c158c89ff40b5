/*
 * Implements ActivityRecognitionApi without declaring any members of its own.
 */
package com.google.android.ads.gms.internal.location;

import com.google.android.ads.gms.location.ActivityRecognitionApi;

public final class zze implements ActivityRecognitionApi {
}
