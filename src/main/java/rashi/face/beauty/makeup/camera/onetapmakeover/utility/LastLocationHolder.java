/*
 * Keeps a process-wide best-known device location. updateLocation weighs the caller's new fix, the
 * stored one and a freshly queried last-known location using GpsUtils.pickBetter, then stores a
 * copy of the winner. getLastLocation returns a copy too, so callers never share the stored
 * object. queryLocation reads providers in a fixed order and falls back to the stored value when
 * no LocationManager exists.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pf.common.android.location.GpsUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public final class LastLocationHolder {
    /**
     * Volatile, so a reference written by updateLocation on one thread is visible to
     * getLastLocation on others.
     */
    private volatile Location lastLocation;

    private LastLocationHolder() {
    }

    /**
     * The holder-class idiom creates the single instance on the first call, made thread-safe by
     * class initialisation.
     */
    public static LastLocationHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void updateLocation(Location loc) {
        Location oldLoc = this.lastLocation;
        if (loc == null) {
            if (oldLoc == null) {
                // no update and no old values
                Location fl = queryLocation(Globals.getInstance());
                // This is the only branch that can leave the stored location null: no update,
                // nothing stored and no provider result.
                this.lastLocation = fl != null ? new Location(fl) : null;
            } else {
                // no update, pick better over old values.
                Location fl = queryLocation(Globals.getInstance());
                this.lastLocation = new Location(GpsUtils.pickBetter(oldLoc, fl));
            }
        } else {
            if (oldLoc == null) {
                // update the new one and pick better over fallback
                Location fl = queryLocation(Globals.getInstance());
                this.lastLocation = new Location(GpsUtils.pickBetter(loc, fl));
            } else {
                // update the new one and pick better over old values and fallback
                Location fl = queryLocation(Globals.getInstance());

                // The new fix is compared against the better of the stored location and the
                // queried one, so all three candidates are weighed.
                this.lastLocation = new Location(GpsUtils.pickBetter(loc, GpsUtils.pickBetter(oldLoc, fl)));
            }
        }
    }

    public Location getLastLocation() {
        if (this.lastLocation == null) {
            return null;
        }
        return new Location(this.lastLocation);
    }

    /**
     * Returns the first location found among the GPS, network and passive providers.
     */
    private Location queryLocation(Context context) {
        LocationManager locationManager = (LocationManager) (context.getSystemService("location"));
        if (locationManager == null) {
            // Without a LocationManager, a copy of the stored location acts as the queried value.
            return getLastLocation();
        }

        // Providers are tried in priority order, and the first non-null location wins: GPS, then
        // network, then passive.
        for (final String p : new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        }) {
            Location loc = GpsUtils.lastKnownOrFallback(locationManager, p, (Location) null);
            if (loc != null) {
                return loc;
            }
        }

        return null;
    }

    private static class InstanceHolder {
        private static final LastLocationHolder INSTANCE = new LastLocationHolder();
    }
}
