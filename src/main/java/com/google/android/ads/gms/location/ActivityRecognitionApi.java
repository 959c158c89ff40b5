package com.google.android.ads.gms.location;

/**
 * Reports what the user is doing (walking, driving ...).
 */
public interface ActivityRecognitionApi {
}
