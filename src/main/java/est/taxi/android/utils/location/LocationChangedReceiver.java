/*
 * Receives location broadcasts that carry a Location under the "est.location" extra and compares
 * each one with the last saved location. From that it decides whether to store it, notify the
 * current activity and request an address lookup.
 */
package est.taxi.android.utils.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;

public class LocationChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Location location = (Location) intent.getExtras().get("est.location");

        Location previousLocation = App.instance.preferences.getLastLocation();

        // If no last location is stored yet, the new fix is dropped without being saved.
        if (location != null && previousLocation != null) {
            // All three tests must pass. For example, a previous accuracy of 20 m and a new point
            // 30 m away with accuracy 40 m gives 30 + 20 > 40, so the fix counts as more accurate.
            // The previous fix must also be older than the configured interval and farther away
            // than the configured minimum distance.
            final boolean isMoreAccurate = previousLocation.distanceTo(location)
                    + previousLocation.getAccuracy() > location.getAccuracy();
            final boolean isSignificantlyNewer = previousLocation.getTime() < System.currentTimeMillis() - App.ServerConfig.locationIntervalMs;
            final boolean isFarEnough = previousLocation.distanceTo(location) > App.ServerConfig.locationMinDistanceMeters;

            if (isMoreAccurate && isSignificantlyNewer && isFarEnough) {
                App.instance.preferences.saveLastLocation(location);
                Act activity = App.instance.getCurrentActivity();
                if (activity != null) {
                    activity.handleEvent(new ArgsBuilder(36));
                }
                RequestSender.sendFindAddressByCurrentLocation(context);
            } else if (App.instance.config.getLocationUpdateMode() == 0) {
                RequestSender.sendFindAddressByCurrentLocation(context);
            }
        }

    }
}
