/*
 * Location source backed by the Play services fused provider. start only begins connecting.
 * onConnected, called by the client once the connection succeeds, first sends the cached last
 * location through sendLocationBroadcast and then subscribes to high-accuracy updates that are
 * broadcast to LocationChangedReceiver. stop removes updates and disconnects, but only if the
 * client is connected.
 */
package est.taxi.android.utils.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import est.taxi.android.App;
import est.taxi.android.utils.ErrorReporter;

import java.lang.ref.WeakReference;

public class PlayServicesRequester extends LocationUpdateRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient;
    private PendingIntent pendingIntent;
    private WeakReference<Context> contextRef;

    public PlayServicesRequester(Context context, PendingIntent pendingIntent) {
        this.contextRef = new WeakReference<Context>(context);
        this.pendingIntent = pendingIntent;
        // Registers this object for both connection callbacks; nothing connects until start is
        // called.
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void start() {
        apiClient.connect();
    }

    @Override
    public void stop() {
        // If the client has not finished connecting, stop neither removes updates nor disconnects.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent);
            apiClient.disconnect();
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // getLastLocation can return null, and sendLocationBroadcast only logs that case.
            sendLocationBroadcast(contextRef, LocationServices.FusedLocationApi.getLastLocation(apiClient));
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Only the interval is set from server config; no minimum distance is set, so
            // LocationChangedReceiver alone applies that threshold on this path.
            request.setInterval(App.ServerConfig.locationIntervalMs);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                    request,
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Each fix goes out as a direct broadcast under the extra key that the
                            // receiver reads.
                            Intent locationUpdatedIntent = new Intent(contextRef.get(), LocationChangedReceiver.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("est.location", location);
                            locationUpdatedIntent.putExtras(bundle);

                            contextRef.get().sendBroadcast(locationUpdatedIntent);
                        }
                    });
        } catch (Exception e) {
            // Any exception from these setup steps, such as a missing permission, is passed to
            // ErrorReporter instead of propagating out of the connection callback.
            ErrorReporter.report(contextRef.get(), e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
