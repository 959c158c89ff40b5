/*
 * Tracks the device position by registering one listener each for the GPS and network providers
 * while active, keeping each provider's latest fix and whether it still counts as valid. setActive
 * starts or stops both registrations, and getLastLocation prefers a valid GPS fix over a network
 * one. The Listener is told about new fixes, whether GPS is currently delivering, and tracking
 * stopping. The tracker and its inner listeners share the active flag and the Listener reference.
 */
package com.pf.common.android.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import com.pf.common.utility.Log;

public final class LocationTracker {

    public interface Listener {
        void onLocationUnavailable();
        void onLocation(Location location);
        void onListeningChanged(boolean useGps);
    }

    private final Context appContext;
    private final Listener listener;
    private boolean active = false;
    /**
     * Order matters: getLastLocation walks this array, so index 0 (GPS) wins over index 1
     * (network), and startUpdates addresses each entry by index.
     */
    private final ProviderListener[] listeners = {new ProviderListener(LocationManager.GPS_PROVIDER), new ProviderListener(LocationManager.NETWORK_PROVIDER)};
    private LocationManager locationManager;

    public LocationTracker(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Returns null while inactive, even if fixes were received earlier.
     */
    public Location getLastLocation() {
        if (!active) {
            return null;
        }

        for (ProviderListener l : listeners) {
            Location loc = l.getValidLocation();
            if (loc != null) {
                return loc;
            }
        }
        Log.d("LocationManager", "No location received yet.");
        return null;
    }

    public void setActive(boolean active) {
        // Without fine location permission on Android 6.0 and later the call returns early,
        // leaving the active flag and registrations untouched, so a later call after the grant
        // still sees a state change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LocationManager", "Missing permission ACCESS_FINE_LOCATION.");
            return;
        }

        // Repeated calls with the same value do nothing, so listeners are not re-registered and
        // the unavailable callback is not sent again.
        if (this.active != active) {
            this.active = active;
            if (active) {
                startUpdates();
            } else {
                stopUpdates();
            }
        }
    }

    private void startUpdates() {
        if (locationManager == null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager != null) {
            try {
                // Each provider is asked for updates at most every 1000 ms with no minimum
                // distance; each request fails on its own, so a missing network provider does not
                // stop the GPS request.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listeners[1]);
            } catch (SecurityException se) {
                Log.i("LocationManager", "fail to request location update, ignore", se);
            } catch (IllegalArgumentException e) {
                Log.d("LocationManager", "provider does not exist", e);
            } catch (Throwable t) {
                Log.e("LocationManager", "unknown", t);
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listeners[0]);
                if (listener != null) {
                    // Reports GPS as not yet in use right after registering; it switches to true
                    // only once a GPS fix arrives in onLocationChanged.
                    listener.onListeningChanged(false);
                }
            } catch (SecurityException se) {
                Log.i("LocationManager", "fail to request location update, ignore", se);
            } catch (IllegalArgumentException e) {
                Log.d("LocationManager", "provider does not exist", e);
            } catch (Throwable t) {
                Log.e("LocationManager", "unknown", t);
            }
            Log.d("LocationManager", "startReceivingLocationUpdates");
        }
    }

    private void stopUpdates() {
        if (locationManager != null) {
            for (ProviderListener l : listeners) {
                try {
                    locationManager.removeUpdates(l);
                } catch (Exception e) {
                    Log.i("LocationManager", "fail to remove location listeners, ignore", e);
                }
            }
            Log.d("LocationManager", "stopReceivingLocationUpdates");
        }
        // The unavailable callback fires even when no LocationManager was ever obtained.
        if (listener != null) {
            listener.onLocationUnavailable();
        }
    }

    private class ProviderListener implements LocationListener {

        String provider;
        /**
         * One Location instance per provider that each fix is copied into, so callers of
         * getLastLocation get an object that later fixes overwrite.
         */
        Location lastLocation;

        boolean hasFix;

        ProviderListener(String provider) {
            this.provider = provider;
            this.lastLocation = new Location(this.provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            // A fix at exactly latitude 0 and longitude 0 is dropped and does not set hasFix.
            if ((location.getLatitude() == 0.0d) && (location.getLongitude() == 0.0d)) {
                return;
            }
            if (!hasFix) {
                Log.d("LocationManager", "Got first location.");
            }
            lastLocation.set(location);
            hasFix = true;
            if (listener != null) {
                listener.onLocation(location);
                if (active && LocationManager.GPS_PROVIDER.equals(provider)) {
                    listener.onListeningChanged(true);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Losing the provider invalidates the stored fix; it becomes valid again only with the
            // next accepted location, since onProviderEnabled does nothing.
            hasFix = false;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                case LocationProvider.OUT_OF_SERVICE:
                    hasFix = false;
                    if (listener != null && active && LocationManager.GPS_PROVIDER.equals(provider)) {
                        listener.onListeningChanged(false);
                    }
                    break;
            }
        }

        public Location getValidLocation() {
            return hasFix ? lastLocation : null;
        }
    }
}
