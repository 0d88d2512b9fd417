/*
 * Keeps the stored last location current by listening to the GPS, network and passive providers at
 * once, separately from the LocationUpdateRequester classes. The constructor seeds a comparison
 * point from cached fixes and registers one shared listener on every enabled provider. The
 * listener applies the same three-part test as LocationChangedReceiver before it saves the fix and
 * notifies the current activity. stop unregisters the listener from all providers in one call.
 */
package est.taxi.android.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;

public class MultiLocationManager {
    private String tag = "MultiLocationManager";
    private LocationManager locationManager;
    /**
     * Comparison point for the next fix; every fix the listener receives replaces it, whether or
     * not that fix was saved.
     */
    private Location lastLocation;

    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null && lastLocation!= null) {
                final boolean isMoreAccurate = lastLocation.distanceTo(location)
                        + lastLocation.getAccuracy() > location.getAccuracy();
                final boolean isSignificantlyNewer = lastLocation.getTime() < System.currentTimeMillis() - App.ServerConfig.locationIntervalMs;
                final boolean isFarEnough = lastLocation.distanceTo(location) > App.ServerConfig.locationMinDistanceMeters;

                // Unlike LocationChangedReceiver, a passing fix is saved and the activity
                // notified, but no address lookup is sent.
                if (isMoreAccurate && isSignificantlyNewer && isFarEnough) {
                    App.instance.preferences.saveLastLocation(location);
                    Act activity = App.instance.getCurrentActivity();
                    if (activity != null) {
                        activity.handleEvent(new ArgsBuilder(36));
                    }
                }
            }
            // Updated even for rejected fixes, so each fix is compared with the one received just
            // before it, not with the last saved one.
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    public MultiLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A missing location permission surfaces as SecurityException, which is logged, and the
        // remaining setup steps are skipped.
        try {
            if (locationManager != null) {
                // Seeds lastLocation from cached fixes in the order GPS, network, passive,
                // stopping at the first non-null one. If all three are null, the first incoming
                // fix is only stored, not tested.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastLocation == null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (lastLocation == null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Each enabled provider reports at most every 10000 ms and after 10 m of
                    // movement. These values are fixed here rather than taken from the server
                    // config, and the same listener serves every provider.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, listener);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, listener);
                }
                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 10, listener);
                }
            }
        } catch (SecurityException e) {
            Logger.error(tag, "location err " + e.getMessage());
        }
    }

    public void stop() {
        // removeUpdates with this listener removes it from every provider it was registered on.
        if (locationManager != null)
            locationManager.removeUpdates(listener);
    }
}
