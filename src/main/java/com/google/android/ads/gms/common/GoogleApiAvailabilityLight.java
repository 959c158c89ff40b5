package com.google.android.ads.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the services package is on the device: a(context) gives 0 (ConnectionResult.a's
 * code) when it is, 1 when it is missing.
 */
public class GoogleApiAvailabilityLight {
    static final String SERVICES_PACKAGE = "com.google.android.ads.gms";
    private static final int SERVICE_MISSING = 1;

    public int a(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    /** Takes back the notifications that asked the user to install or update the package. */
    public void c(Context context) {
    }
}
