/*
 * Chooses the location source: the fused Play services requester when Play services report SUCCESS
 * on this device, and the platform LocationManager requester otherwise.
 */
package est.taxi.android.utils.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class LocationRequesterFactory {
    public static LocationUpdateRequester create(Context context, PendingIntent pendingIntent) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any other status falls back to LocationManager, including statuses that updating Play
        // services would resolve.
        if (apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            return new PlayServicesRequester(context, pendingIntent);
        } else {
            return new LocationManagerRequester(context, pendingIntent);
        }
    }
}
