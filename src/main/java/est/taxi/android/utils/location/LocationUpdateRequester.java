/*
 * Common base for the location sources, giving them a start/refresh/stop contract and one helper
 * that delivers a single fix to LocationChangedReceiver.
 */
package est.taxi.android.utils.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import est.taxi.android.log.Logger;

import java.lang.ref.WeakReference;

public abstract class LocationUpdateRequester {

    public abstract void start();

    public abstract void refresh();

    public abstract void stop();


    /**
     * Wraps the fix in an explicit intent for LocationChangedReceiver and fires it through a
     * PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so repeated calls reuse one
     * PendingIntent and replace its extras. A null fix is only logged at debug level, and a
     * cancelled PendingIntent is logged instead of rethrown.
     */
    protected void sendLocationBroadcast(WeakReference<Context> contextRef, Location location) {
        if (location != null) {
            Intent locationUpdatedIntent = new Intent(contextRef.get(), LocationChangedReceiver.class);
            locationUpdatedIntent.putExtra("est.location", location);
            PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(contextRef.get(), 0, locationUpdatedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingUpdateIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Logger.logExceptionDetails("AbstractLocationUpdateRequester", "", e);
            }
        } else {
            Logger.debug("AbstractLocationUpdateRequester", "Updating place list for: No Previous Location Found");
        }
    }
}
