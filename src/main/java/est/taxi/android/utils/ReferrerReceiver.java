/*
 * Handles the install referrer broadcast and stores its utm_source value in the app preferences;
 * for other actions it only logs.
 */
package est.taxi.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.log.Logger;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // reading the extras unparcels them; a malformed bundle ends here
        try {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(null)) { }
        }catch (Exception ex) {
            return;
        }

        String referrerData = intent.getStringExtra("referrer");
        Logger.debug("ReferrerReceiver", "Referrer receiver started============================");
        Logger.debug("ReferrerReceiver", "Intent.getAction=" + intent.getAction());

        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            if (referrerData == null) referrerData = "";
            Logger.debug("ReferrerReceiver", "referrerData=" + referrerData);
            // Removes utm_source= wherever it occurs, then cuts at the first ampersand.
            // utm_source=abc&utm_medium=x gives abc, but utm_medium=x&utm_source=abc gives
            // utm_medium=x. A missing extra stores an empty string.
            String referrer = referrerData.replace("utm_source=", "");
            if (referrer.contains("&")) {
                referrer = referrer.substring(0,referrer.indexOf("&"));
            }
            Logger.debug("ReferrerReceiver", "referrer=" + referrer);
            Logger.debug("ReferrerReceiver", "Referrer receiver ended============================");

            App.instance.preferences.setReferrerLink(referrer);

        }
    }
}
