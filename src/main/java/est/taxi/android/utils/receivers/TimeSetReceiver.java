/*
 * A broadcast receiver registered at run time for clock and time-zone changes. On each change it
 * asks the current session parameters to recompute their time difference.
 */
package est.taxi.android.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import est.taxi.android.App;
import est.taxi.android.log.Logger;

// When the device's clock or time zone is changed, the server time is computed anew
public class TimeSetReceiver extends BroadcastReceiver {

    /**
     * Guards both calls: a second register is skipped, and unregister before register never
     * reaches unregisterReceiver, which throws for a receiver it doesn't know.
     */
    private boolean registered;

    public void register(Context context) {
        if (registered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister(Context context) {
        if (!registered) return;
        context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("TimeSetReceiver", "time changed: " + intent.getAction());
        // With no app object or no session yet, there is nothing to recompute.
        if (App.instance != null && App.instance.config.getSessionParam() != null) {
            App.instance.config.getSessionParam().recalculateTimeDifference();
        }
    }
}
