/*
 * Hands each refreshed Firebase messaging token to the app's auth client through App.instance,
 * after the base handler runs and the refresh is logged.
 */
package est.taxi.android.network;

import com.google.firebase.messaging.FirebaseMessagingService;

import est.taxi.android.App;
import est.taxi.android.log.Logger;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.debug("FirebaseInstanceService", "Refreshed token");
        App.instance.getAuthClient().setPushToken(token);
    }
}
