/*
 * Chooses between Android location fixes by recency first and accuracy second: fixes more than two
 * minutes apart go to the newer one, and closer fixes are decided by accuracy, recency and
 * provider. lastKnownOrFallback and pickBetter both go through isBetterLocation, where a null
 * current best always loses.
 */
package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;

import com.pf.common.utility.Log;

import java.util.concurrent.TimeUnit;

public enum GpsUtils {;

    private static final long staleThresholdMillis = TimeUnit.MINUTES.toMillis(2);

    public static Location lastKnownOrFallback(LocationManager locationManager,
                                               String provider,
                                               Location fallbackAOnly) {
        Location lastKnownLocation = null;
        // Any exception from the provider lookup is logged at debug level and treated as no fix,
        // so the fallback is returned.
        try {
            lastKnownLocation = locationManager.getLastKnownLocation(provider);
        } catch (Exception e) {
            Log.d("GpsUtils", provider, e);
        }
        if (lastKnownLocation != null && isBetterLocation(lastKnownLocation, fallbackAOnly)) {
            return lastKnownLocation;
        }
        return fallbackAOnly;
    }

    public static Location pickBetter(Location a, Location b) {
        return isBetterLocation(a, b) ? a : b;
    }

    /**
     * Example: a new fix 30 s newer with accuracy 50 against 20 gives accuracyDelta 30, which is
     * less accurate but not by more than 200, so it wins only when both fixes share a provider; at
     * accuracy 250 the delta of 230 makes it lose.
     */
    private static boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        } else {
            long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > staleThresholdMillis;
            boolean isSignificantlyOlder = timeDelta < -staleThresholdMillis;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            } else {
                // Accuracy is a radius in metres, so a positive delta means the new fix is less
                // precise; the int cast drops the fraction.
                int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                boolean isFromSameProvider = sameProvider(newLocation.getProvider(), currentBestLocation.getProvider());
                if (isMoreAccurate) {
                    return true;
                } else if (isNewer && !isLessAccurate) {
                    return true;
                } else {
                    return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
                }
            }
        }
    }

    private static boolean sameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        } else {
            return provider1.equals(provider2);
        }
    }
}
