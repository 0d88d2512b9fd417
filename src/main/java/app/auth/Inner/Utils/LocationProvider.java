/*
 * Polls the location manager's stored fixes instead of requesting fresh ones: locate keeps calling
 * lastKnownLocation, sleeping between tries, and wraps the outcome in a LocationResult whose
 * coordinates are 0,0 whenever found is false.
 */
package app.auth.Inner.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

// Waits (blocking, off the main thread) for a device location fix from any enabled provider
public class LocationProvider {

    private final LocationManager locationManager;

    public LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Looks for a known fix every pollMs until timeoutMs has passed
    public LocationResult locate(long timeoutMs, long pollMs) {
        // The deadline is set once, so pollMs only spaces the tries; with timeoutMs 5000 and
        // pollMs 2000 it checks at about 0, 2000, 4000 and 5000 ms, then gives up.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Location location = lastKnownLocation();
            if (location != null)
                return new LocationResult(true, location.getLatitude(), location.getLongitude());
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                return new LocationResult(false, 0, 0);
            try {
                Thread.sleep(Math.min(pollMs, left));
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is reported the same way as a timeout.
                return new LocationResult(false, 0, 0);
            }
        }
    }

    private Location lastKnownLocation() {
        if (locationManager == null)
            return null;
        Location best = null;
        try {
            // Among the enabled providers the fix with the latest getTime wins; a
            // SecurityException, as when location permission is not granted, yields null, so
            // locate keeps polling until its deadline.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
