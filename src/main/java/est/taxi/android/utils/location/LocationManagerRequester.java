/*
 * Location source built on the platform LocationManager, chosen by the factory when Play services
 * are not available. start picks the best enabled provider for fine accuracy and sends each fix as
 * an explicit broadcast to LocationChangedReceiver. refresh searches the cached fixes of all
 * providers on a background thread and sends the best one through the shared
 * sendLocationBroadcast. stop unregisters the listener, and the context is held only through a
 * WeakReference.
 */
package est.taxi.android.utils.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import est.taxi.android.App;

import java.lang.ref.WeakReference;
import java.util.List;

public class LocationManagerRequester extends LocationUpdateRequester {
    private LocationManager locationManager;
    /**
     * Asks only for fine accuracy and is used by start to choose the provider.
     */
    private Criteria criteria;
    private LocationListener locationListener;
    private WeakReference<Context> contextRef;
    private PendingIntent pendingIntent;

    public LocationManagerRequester(Context context, PendingIntent pendingIntent) {
        this.contextRef = new WeakReference<Context>(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.pendingIntent = pendingIntent;
        this.criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
    }


    @Override
    public void start() {
        // Only enabled providers are considered (second argument true). With none enabled, start
        // returns without registering anything, and stop then has nothing to remove.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }
        // Call stop before calling start again, because this field keeps only the newest listener
        // and stop removes only that one.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Sends the fix directly with sendBroadcast under the extra key that
                // LocationChangedReceiver reads, not through the PendingIntent route of
                // sendLocationBroadcast.
                Intent locationUpdatedIntent = new Intent(contextRef.get(), LocationChangedReceiver.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("est.location", location);
                locationUpdatedIntent.putExtras(bundle);

                contextRef.get().sendBroadcast(locationUpdatedIntent);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // The server-configured interval and minimum distance throttle updates at the platform
        // level, and the receiver then checks the same two thresholds again.
        locationManager.requestLocationUpdates(provider,
                App.ServerConfig.locationIntervalMs,
                App.ServerConfig.locationMinDistanceMeters,
                locationListener);
    }

    @Override
    public void stop() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void refresh() {
        // The provider scan runs off the main thread, and the broadcast is sent from that
        // background thread as well.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sendLocationBroadcast(contextRef, findLastKnownLocation(System.currentTimeMillis() - App.ServerConfig.locationIntervalMs));
                return null;
            }
        }.execute();
    }

    /**
     * Picks the most accurate fix newer than minTime, and falls back to the newest fix older than
     * minTime only if no recent one exists. Example with minTime 1000: a fix at 900 is first taken
     * as fallback, a fix at 1200 with accuracy 15 replaces it, and a later fix at 1300 with
     * accuracy 30 is skipped. A fix exactly at minTime matches neither branch, and the result is
     * null when no provider has a cached fix.
     */
    private Location findLastKnownLocation(long minTime) {
        long minFoundRecord = Long.MIN_VALUE;
        Location minFoundLocation = null;
        float minFoundAccuracy = Float.MAX_VALUE;

        List<String> locationProviders = locationManager.getAllProviders();
        for (String locationProvider : locationProviders) {
            Location loc = locationManager.getLastKnownLocation(locationProvider);
            if (loc == null) {
                continue;
            }

            float accuracy = loc.getAccuracy();
            long recordTime = loc.getTime();
            if (recordTime > minTime && accuracy < minFoundAccuracy) {
                minFoundAccuracy = accuracy;
                minFoundLocation = loc;
                minFoundRecord = recordTime;
            } else if (recordTime < minTime && minFoundAccuracy == Float.MAX_VALUE && recordTime > minFoundRecord) {
                minFoundRecord = recordTime;
                minFoundLocation = loc;
            }
        }
        return minFoundLocation;
    }
}
